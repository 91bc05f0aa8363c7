/*
 * Carries the fields of one audio record sent to the backend: the original audio URL, the
 * processed URL, and an audit status and reason. The one-argument constructor fills a new record
 * with the in-review status. The empty constructor lets an update set only the fields it changes
 * and leaves the rest null.
 */
package com.example.zuizhongban.model;

/**
 * 音频记录请求
 */
public class AudioRecordRequest {
    
    private String originalUrl;
    
    private String processedUrl;
    
    private String auditStatus;
    
    private String auditReason;
    
    // 空构造函数（更新记录时按需设置字段）
    public AudioRecordRequest() {
    }
    
    // 构造函数（创建记录时）
    public AudioRecordRequest(String originalUrl) {
        this.originalUrl = originalUrl;
        // New records start with this in-review status string, and createAudioRecord in the
        // backend manager relies on it rather than setting a status itself.
        this.auditStatus = "审核中";
    }
    
    // 构造函数（包含全部字段）
    public AudioRecordRequest(String originalUrl, String processedUrl, String auditStatus, String auditReason) {
        this.originalUrl = originalUrl;
        this.processedUrl = processedUrl;
        this.auditStatus = auditStatus;
        this.auditReason = auditReason;
    }
    
    // Getters and Setters
    public String getOriginalUrl() {
        return originalUrl;
    }
    
    public void setOriginalUrl(String originalUrl) {
        this.originalUrl = originalUrl;
    }
    
    public String getProcessedUrl() {
        return processedUrl;
    }
    
    public void setProcessedUrl(String processedUrl) {
        this.processedUrl = processedUrl;
    }
    
    public String getAuditStatus() {
        return auditStatus;
    }
    
    public void setAuditStatus(String auditStatus) {
        this.auditStatus = auditStatus;
    }
    
    public String getAuditReason() {
        return auditReason;
    }
    
    public void setAuditReason(String auditReason) {
        this.auditReason = auditReason;
    }
}
