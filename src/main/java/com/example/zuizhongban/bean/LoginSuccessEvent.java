/*
 * Event object carrying a message, which defaults to a fixed login-success text when built with no
 * argument.
 */
package com.example.zuizhongban.bean;

/**
 * 登录成功事件
 */
public class LoginSuccessEvent {
    public String message;
    
    public LoginSuccessEvent() {
        this.message = "登录成功";
    }
    
    public LoginSuccessEvent(String message) {
        this.message = message;
    }
}
