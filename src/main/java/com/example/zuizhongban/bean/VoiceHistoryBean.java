/*
 * Serializable record of one saved voice-change file, with helpers that format its size, duration
 * and time. The four-argument constructor creates an id and a display name from the voice type and
 * save time, and marks the file as existing. The voice-type and save-time setters rebuild the
 * display name, so a name set by hand lasts only until one of them is called. The no-argument
 * constructor leaves every field null, zero or false.
 */
package com.example.zuizhongban.bean;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 变声历史记录数据模型
 * 用于存储和管理变声操作过程中生成的文件信息
 */
public class VoiceHistoryBean implements Serializable {
    
    /** 记录ID */
    private String id;
    
    /** 文件名 */
    private String fileName;
    
    /** 文件完整路径 */
    private String filePath;
    
    /** 音效类型名称 */
    private String voiceType;
    
    /** 保存时间（时间戳） */
    private long saveTime;
    
    /** 显示名称（用于界面展示） */
    private String displayName;
    
    /** 文件大小（字节） */
    private long fileSize;
    
    /** 音频时长（秒） */
    private int duration;
    
    /** 是否仍然存在 */
    private boolean isExists;
    
    /** 识别出的文字内容 */
    private String recognizedText;
    
    /** 是否已进行语音识别 */
    private boolean hasRecognizedText;
    
    /**
     * 构造函数
     */
    public VoiceHistoryBean() {
    }
    
    /**
     * 构造函数
     */
    public VoiceHistoryBean(String fileName, String filePath, String voiceType, long saveTime) {
        // The id comes from the clock at construction, not from fileName or filePath.
        this.id = generateId();
        this.fileName = fileName;
        this.filePath = filePath;
        this.voiceType = voiceType;
        this.saveTime = saveTime;
        // This must run after voiceType and saveTime are assigned, because generateDisplayName
        // reads both; run earlier, it would format a null type and time 0.
        this.displayName = generateDisplayName();
        this.isExists = true;
    }
    
    /**
     * 生成唯一ID
     */
    private String generateId() {
        // The id is "voice_" followed by the current milliseconds, an underscore, and a random
        // number from 0 to 999.
        return "voice_" + System.currentTimeMillis() + "_" + (int)(Math.random() * 1000);
    }
    
    /**
     * 生成标准显示名称（音效类型 + 时间）
     */
    private String generateDisplayName() {
        // The year and seconds are omitted and the default locale and time zone are used, so the
        // same saveTime can show differently on another device.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
        String timeStr = sdf.format(new Date(saveTime));
        return voiceType + " " + timeStr;
    }
    
    /**
     * 当voiceType改变时，自动更新displayName
     */
    public void setVoiceType(String voiceType) {
        this.voiceType = voiceType;
        // This overwrites any name given earlier through setDisplayName.
        this.displayName = generateDisplayName();
    }
    
    /**
     * 当saveTime改变时，自动更新displayName
     */
    public void setSaveTime(long saveTime) {
        this.saveTime = saveTime;
        this.displayName = generateDisplayName();
    }
    
    /**
     * 获取格式化的文件大小
     */
    public String getFormattedFileSize() {
        // Binary units are used: 1536 gives "1.5 KB" and 3145728 gives "3.0 MB". String.format
        // uses the default locale, so the decimal mark may be a comma.
        if (fileSize < 1024) {
            return fileSize + " B";
        } else if (fileSize < 1024 * 1024) {
            return String.format("%.1f KB", fileSize / 1024.0);
        } else {
            return String.format("%.1f MB", fileSize / (1024.0 * 1024.0));
        }
    }
    
    /**
     * 获取格式化的音频时长
     */
    public String getFormattedDuration() {
        // For example 125 gives "2分5秒". Seconds are not zero-padded, and negative values take the
        // first branch.
        if (duration < 60) {
            return duration + "秒";
        } else {
            int minutes = duration / 60;
            int seconds = duration % 60;
            return minutes + "分" + seconds + "秒";
        }
    }
    
    /**
     * 获取格式化的保存时间
     */
    public String getFormattedSaveTime() {
        // Unlike the display name, this includes the year and seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date(saveTime));
    }
    
    // Getter and Setter methods
    
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public String getFileName() {
        return fileName;
    }
    
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    
    public String getFilePath() {
        return filePath;
    }
    
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
    
    public String getVoiceType() {
        return voiceType;
    }
    
    public long getSaveTime() {
        return saveTime;
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    /**
     * This name stays only until setVoiceType or setSaveTime rebuilds it.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
    public long getFileSize() {
        return fileSize;
    }
    
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }
    
    public int getDuration() {
        return duration;
    }
    
    public void setDuration(int duration) {
        this.duration = duration;
    }
    
    public boolean isExists() {
        return isExists;
    }
    
    public void setExists(boolean exists) {
        isExists = exists;
    }
    
    public String getRecognizedText() {
        return recognizedText;
    }
    
    public void setRecognizedText(String recognizedText) {
        this.recognizedText = recognizedText;
    }
    
    /**
     * This flag is stored on its own and is not derived from recognizedText, so callers must keep
     * the two in step.
     */
    public boolean hasRecognizedText() {
        return hasRecognizedText;
    }
    
    public void setHasRecognizedText(boolean hasRecognizedText) {
        this.hasRecognizedText = hasRecognizedText;
    }
    
    @Override
    public String toString() {
        return "VoiceHistoryBean{" +
                "id='" + id + '\'' +
                ", fileName='" + fileName + '\'' +
                ", filePath='" + filePath + '\'' +
                ", voiceType='" + voiceType + '\'' +
                ", saveTime=" + saveTime +
                ", displayName='" + displayName + '\'' +
                ", fileSize=" + fileSize +
                ", duration=" + duration +
                ", isExists=" + isExists +
                ", recognizedText='" + recognizedText + '\'' +
                ", hasRecognizedText=" + hasRecognizedText +
                '}';
    }
}
