/*
 * Checks VoiceHistoryManager's ordering, its size cap and its file size. saved() writes a
 * three-byte file, wraps it in a bean with id "id-"+name and adds it.
 */
package com.example.zuizhongban.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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
        // 51 entries with times 1000 to 1050. The newest, v50, comes first and the cap keeps 50,
        // so the oldest, v0, is no longer found. The size 3 matches the bytes written.
        for (int i = 0; i < 51; i++) {
            saved("v" + i + ".mp3", 1000L + i);
        }
        List<VoiceHistoryBean> list = manager.getHistoryList();
        assertEquals(50, list.size());
        assertEquals("id-v50.mp3", list.get(0).getId());
        assertNull(manager.findHistoryById("id-v0.mp3"));
        assertEquals(3, list.get(0).getFileSize());
    }
}
