/*
 * Keeps a list of voice recording history entries as one Gson JSON string in private
 * SharedPreferences, capped at 50 entries. Each public operation first loads the whole list
 * through getHistoryList, which refreshes every entry's exists flag and size from disk and sorts
 * by save time, newest first. The operation then changes that list in memory and writes all of it
 * back through saveHistoryList. Deleting one entry or clearing the list also removes the audio
 * files at the entries' paths. Failures are logged and turn into an empty list, false or no
 * change, rather than being thrown to the caller.
 */
package com.example.zuizhongban.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.example.zuizhongban.bean.VoiceHistoryBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * 语音历史记录管理器
 * 负责语音历史记录的CRUD操作
 * 
 * 功能：
 * 1. 添加历史记录
 * 2. 获取历史记录列表
 * 3. 删除历史记录
 * 4. 清空历史记录
 * 5. 数据持久化
 * 6. 数据验证
 * 7. 错误处理
 */
public class VoiceHistoryManager {
    private static final String TAG = "VoiceHistoryManager";
    private static final String PREFS_NAME = "voice_history_prefs";
    private static final String KEY_HISTORY_LIST = "history_list";
    /**
     * Enforced only in addHistory, after the new entry has been put at the front, so the entries
     * at the tail are the ones dropped.
     */
    private static final int MAX_HISTORY_COUNT = 50; // 最大历史记录数量
    
    private Context context;
    private SharedPreferences prefs;
    private Gson gson;
    
    /**
     * 构造函数
     * 
     * @param context 上下文
     */
    public VoiceHistoryManager(Context context) {
        // Holding the application context keeps the manager from tying a shorter-lived context,
        // such as an Activity, to its own lifetime.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.gson = new Gson();
    }
    
    /**
     * 添加历史记录
     * 
     * @param historyBean 历史记录Bean
     */
    public void addHistory(VoiceHistoryBean historyBean) {
        // If any step throws, the error is logged and nothing is saved, so the stored list stays
        // as it was.
        try {
            // 获取现有列表
            List<VoiceHistoryBean> historyList = getHistoryList();
            
            // 更新文件信息
            updateFileInfo(historyBean);
            
            // 添加到列表开头
            historyList.add(0, historyBean);
            
            // 限制列表大小
            if (historyList.size() > MAX_HISTORY_COUNT) {
                // With 50 stored entries plus the new one, the size is 51 and indices 0 to 49 are
                // kept, dropping the oldest saved entry. The new entry sits at index 0 whatever
                // its save time, and the next read sorts it into place.
                historyList = historyList.subList(0, MAX_HISTORY_COUNT);
            }
            
            // 保存列表
            saveHistoryList(historyList);
            
            Log.d(TAG, "添加历史记录成功: " + historyBean.getDisplayName());
            
        } catch (Exception e) {
            Log.e(TAG, "添加历史记录失败", e);
        }
    }
    
    /**
     * 获取历史记录列表
     * 
     * @return 历史记录列表
     */
    public List<VoiceHistoryBean> getHistoryList() {
        try {
            // A missing key falls back to the empty default, which is the normal state before the
            // first add and after clearAllHistory.
            String json = prefs.getString(KEY_HISTORY_LIST, "");
            if (json.isEmpty()) {
                return new ArrayList<>();
            }
            
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // VoiceHistoryBean objects rather than untyped maps.
            Type type = new TypeToken<List<VoiceHistoryBean>>(){}.getType();
            // Gson returns null for a stored "null" document, which is handled next. Malformed
            // JSON throws and ends in the catch, which returns an empty list.
            List<VoiceHistoryBean> historyList = gson.fromJson(json, type);
            
            if (historyList == null) {
                return new ArrayList<>();
            }
            
            // 验证文件是否存在，更新状态
            for (VoiceHistoryBean history : historyList) {
                // These refreshed flags and sizes live only in the returned objects. They reach
                // storage only when a later call saves the list.
                updateFileExistsStatus(history);
            }
            
            // 按时间降序排序
            Collections.sort(historyList, new Comparator<VoiceHistoryBean>() {
                @Override
                public int compare(VoiceHistoryBean o1, VoiceHistoryBean o2) {
                    // Putting o2 first gives descending order, so a saveTime of 200 sorts ahead of
                    // 100. Long.compare also avoids the overflow that subtracting two longs could
                    // cause.
                    return Long.compare(o2.getSaveTime(), o1.getSaveTime());
                }
            });
            
            return historyList;
            
        } catch (Exception e) {
            Log.e(TAG, "获取历史记录失败", e);
            return new ArrayList<>();
        }
    }
    
    /**
     * 删除历史记录
     * 
     * @param historyId 历史记录ID
     * @return 是否删除成功
     */
    public boolean deleteHistory(String historyId) {
        try {
            List<VoiceHistoryBean> historyList = getHistoryList();
            
            // 查找并删除记录
            VoiceHistoryBean toDelete = null;
            for (VoiceHistoryBean history : historyList) {
                // The first entry whose id equals historyId is chosen. A stored entry with a null
                // id throws here, and the catch returns false.
                if (history.getId().equals(historyId)) {
                    toDelete = history;
                    break;
                }
            }
            
            if (toDelete != null) {
                // The list is saved before the file is touched, so a failure while deleting the
                // file cannot bring the record back.
                historyList.remove(toDelete);
                
                // 保存列表
                saveHistoryList(historyList);
                
                // 删除物理文件
                try {
                    File voiceFile = new File(toDelete.getFilePath());
                    if (voiceFile.exists()) {
                        voiceFile.delete();
                        Log.d(TAG, "删除物理文件: " + toDelete.getFilePath());
                    }
                } catch (Exception e) {
                    Log.w(TAG, "删除物理文件失败: " + toDelete.getFilePath(), e);
                }
                
                Log.d(TAG, "删除历史记录成功: " + toDelete.getDisplayName());
                // True means the record left the stored list, whether or not an audio file was
                // found or removed.
                return true;
            }
            
            return false;
            
        } catch (Exception e) {
            Log.e(TAG, "删除历史记录失败", e);
            return false;
        }
    }
    
    /**
     * 清空所有历史记录
     */
    public void clearAllHistory() {
        try {
            List<VoiceHistoryBean> historyList = getHistoryList();
            
            // 删除所有物理文件
            for (VoiceHistoryBean history : historyList) {
                try {
                    File voiceFile = new File(history.getFilePath());
                    if (voiceFile.exists()) {
                        voiceFile.delete();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "删除物理文件失败: " + history.getFilePath(), e);
                }
            }
            
            // 清空SharedPreferences中的列表
            prefs.edit().remove(KEY_HISTORY_LIST).apply();
            
            Log.d(TAG, "清空所有历史记录成功");
            
        } catch (Exception e) {
            Log.e(TAG, "清空历史记录失败", e);
        }
    }
    
    /**
     * 获取历史记录数量
     * 
     * @return 历史记录数量
     */
    public int getHistoryCount() {
        // Each call runs a full read: parse, a file check per entry, and a sort.
        return getHistoryList().size();
    }
    
    /**
     * 根据ID查找历史记录
     * 
     * @param historyId 历史记录ID
     * @return 历史记录，未找到返回null
     */
    public VoiceHistoryBean findHistoryById(String historyId) {
        // The result is parsed fresh from JSON, so changing it alters nothing stored unless it is
        // passed to updateHistory.
        List<VoiceHistoryBean> historyList = getHistoryList();
        for (VoiceHistoryBean history : historyList) {
            if (history.getId().equals(historyId)) {
                return history;
            }
        }
        return null;
    }
    
    /**
     * 保存历史记录
     */
    public void saveHistory() {
        try {
            List<VoiceHistoryBean> historyList = getHistoryList();
            // Writing back the list just read stores the exists flags and sizes refreshed by
            // getHistoryList.
            saveHistoryList(historyList);
            Log.d(TAG, "保存历史记录成功");
        } catch (Exception e) {
            Log.e(TAG, "保存历史记录失败", e);
        }
    }
    
    /**
     * 更新历史记录
     * 
     * @param updatedHistory 更新后的历史记录
     * @return 是否更新成功
     */
    public boolean updateHistory(VoiceHistoryBean updatedHistory) {
            try {
                List<VoiceHistoryBean> historyList = getHistoryList();
                
                // 查找并更新记录
                for (int i = 0; i < historyList.size(); i++) {
                    // Only the first entry with a matching id is replaced, and it keeps its
                    // position. The next read sorts it again by save time. updateFileInfo is not
                    // run on the new object.
                    if (historyList.get(i).getId().equals(updatedHistory.getId())) {
                        historyList.set(i, updatedHistory);
                        saveHistoryList(historyList);
                        Log.d(TAG, "更新历史记录成功: " + updatedHistory.getDisplayName());
                        return true;
                    }
                }
                
                return false;
            } catch (Exception e) {
                Log.e(TAG, "更新历史记录失败", e);
                return false;
            }
        }
    
    /**
     * 保存历史记录列表
     * 
     * @param historyList 历史记录列表
     */
    private void saveHistoryList(List<VoiceHistoryBean> historyList) {
        try {
            String json = gson.toJson(historyList);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a getHistoryList call that follows already sees the new JSON.
            prefs.edit().putString(KEY_HISTORY_LIST, json).apply();
        } catch (Exception e) {
            Log.e(TAG, "保存历史记录列表失败", e);
        }
    }
    
    /**
     * 更新文件信息
     * 
     * @param historyBean 历史记录Bean
     */
    private void updateFileInfo(VoiceHistoryBean historyBean) {
        try {
            File voiceFile = new File(historyBean.getFilePath());
            if (voiceFile.exists()) {
                // The size is the file length in bytes, taken at the moment the entry is added.
                historyBean.setFileSize(voiceFile.length());
                historyBean.setExists(true);
                
                // 如果时长未设置，使用默认值
                if (historyBean.getDuration() == 0) {
                    // A zero duration becomes 5, but only when the file exists; a missing file
                    // leaves the duration as given.
                    historyBean.setDuration(5);
                }
            } else {
                historyBean.setExists(false);
                historyBean.setFileSize(0);
            }
        } catch (Exception e) {
            Log.w(TAG, "更新文件信息失败: " + historyBean.getFilePath(), e);
            historyBean.setExists(false);
        }
    }
    
    /**
     * 更新文件存在状态
     * 
     * @param historyBean 历史记录Bean
     */
    private void updateFileExistsStatus(VoiceHistoryBean historyBean) {
        try {
            File voiceFile = new File(historyBean.getFilePath());
            historyBean.setExists(voiceFile.exists());
            
            // 更新文件大小
            if (voiceFile.exists() && historyBean.getFileSize() == 0) {
                historyBean.setFileSize(voiceFile.length());
            }
        } catch (Exception e) {
            Log.w(TAG, "更新文件存在状态失败: " + historyBean.getFilePath(), e);
            historyBean.setExists(false);
        }
    }
}
