/*
 * Data for one voice character from the voice list, with server fields read through getters and
 * one local select flag that the list toggles.
 */
package com.example.zuizhongban.bean;

/**
 * 变声角色（/getVoiceList 返回的列表项）
 */
public class MainBean {
    private String name;         // 角色名称
    private String nick;         // 变声代号，提交变声时作为 name 参数
    private String pic;          // 头像地址
    private String voice_listen; // 试听音频地址
    private boolean select;      // 本地选中状态

    public String getName() {
        return name;
    }

    public String getNick() {
        return nick;
    }

    public String getPic() {
        return pic;
    }

    public String getVoice_listen() {
        return voice_listen;
    }

    public boolean isSelect() {
        return select;
    }

    /**
     * The only mutable field; MainAdapter reads it through isSelect to show or hide the check
     * mark.
     */
    public void setSelect(boolean select) {
        this.select = select;
    }
}
