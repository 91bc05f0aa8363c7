package com.example.zuizhongban.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.example.zuizhongban.bean.VoiceHistoryBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceHistoryManagerTest {
    private final VoiceHistoryManager manager = new VoiceHistoryManager(RuntimeEnvironment.getApplication());

    private VoiceHistoryBean saved(String name, long time) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        VoiceHistoryBean bean = new VoiceHistoryBean(name, file.getPath(), "萝莉", time);
        bean.setId("id-" + name);
        manager.addHistory(bean);
        return bean;
    }

    @Test
    public void keepsNewestFirstAndCapsAtFifty() throws Exception {
        for (int i = 0; i < 51; i++) {
            saved("v" + i + ".mp3", 1000L + i);
        }
        List<VoiceHistoryBean> list = manager.getHistoryList();
        assertEquals(50, list.size());
        assertEquals("id-v50.mp3", list.get(0).getId());
        assertNull(manager.findHistoryById("id-v0.mp3"));
        assertEquals(3, list.get(0).getFileSize());
    }

    @Test
    public void renamesDeletesAndClears() throws Exception {
        VoiceHistoryBean a = saved("a.mp3", 1000);
        saved("b.mp3", 2000);

        a.setDisplayName("我的录音");
        assertTrue(manager.updateHistory(a));
        assertEquals("我的录音", manager.findHistoryById("id-a.mp3").getDisplayName());

        assertTrue(manager.deleteHistory("id-a.mp3"));
        assertFalse(new File(a.getFilePath()).exists());
        assertFalse(manager.deleteHistory("id-a.mp3"));
        assertEquals(1, manager.getHistoryCount());

        manager.clearAllHistory();
        assertEquals(0, manager.getHistoryCount());
    }
}
