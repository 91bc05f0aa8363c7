/*
 * Carries the access token returned after login; the nested data class has no members.
 */
package com.example.zuizhongban;

/**
 * 登录后返回的带令牌用户
 */
public class UserBean {
    private String access_token;

    public String getAccess_token() {
        return access_token;
    }

    public static class UserDataBean {
    }
}
