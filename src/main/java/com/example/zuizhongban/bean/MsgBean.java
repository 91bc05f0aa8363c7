package com.example.zuizhongban.bean;

/**
 * 短信验证码接口 /mobileCode 的返回
 */
public class MsgBean {
    // 服务器下发的验证码
    public String code;
}
