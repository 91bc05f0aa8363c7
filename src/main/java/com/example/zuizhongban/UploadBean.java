package com.example.zuizhongban;

/**
 * 上传接口 /api/generate 的返回, message 不为空即上传成功
 */
public class UploadBean {
    private String message;

    public String getMessage() {
        return message;
    }
}
