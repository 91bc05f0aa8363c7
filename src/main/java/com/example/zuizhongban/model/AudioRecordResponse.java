/*
 * Read-only response holding a success flag, an audio record id and error text, exposed only
 * through getters.
 */
package com.example.zuizhongban.model;

/**
 * 音频记录响应
 */
public class AudioRecordResponse {
    
    private boolean success;
    
    // 音频记录ID
    private int id;
    
    private String error;
    
    public boolean isSuccess() {
        return success;
    }
    
    public int getId() {
        return id;
    }
    
    public String getError() {
        return error;
    }
}
