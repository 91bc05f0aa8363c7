/*
 * Holds one chat message's text, read only through its getter.
 */
package com.example.zuizhongban;

/**
 * ChatBean.content 里的一条聊天消息
 */
public class ChatContentBean {
    private String content;

    public String getContent() {
        return content;
    }
}
