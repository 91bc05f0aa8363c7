/*
 * Checks that DocChatAdapter, bound inside a real RecyclerView under Robolectric, shows each
 * chat's user_nick and, as the chat text, the content of the second and later-timed of the two
 * messages in the first chat's JSON message list. A chat with an empty content string gets empty
 * chat text. The chats come from JSON through Gson. The list is measured and laid out by hand so
 * its rows exist as children, and text() reads one view of one laid-out row.
 */
package com.example.zuizhongban;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DocChatAdapterTest {
    @Test
    public void bindsNickAndLatestMessageOfEachChat() {
        // The first chat's content is a JSON array serialized into a string, so its quotes are
        // escaped twice. The second chat has only an id, a nick and an empty content string.
        String json = "[{\"id\":4,\"user_id\":2,\"other_id\":4,\"user_nick\":\"小明\",\"other_nick\":\"我是ai\",\"content\":"
                + "\"[{\\\"sendId\\\":2,\\\"receiveId\\\":4,\\\"type\\\":0,\\\"content\\\":\\\"测试发信息\\\",\\\"createTime\\\":1734521970619},"
                + "{\\\"sendId\\\":4,\\\"receiveId\\\":2,\\\"type\\\":0,\\\"content\\\":\\\"大家都快点！\\\",\\\"createTime\\\":1734521996023}]\"},"
                + "{\"id\":5,\"user_nick\":\"小红\",\"content\":\"\"}]";
        List<ChatBean> chats = new Gson().fromJson(json, new TypeToken<List<ChatBean>>() {}.getType());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new DocChatAdapter(R.layout.item_chat_list, chats));
        activity.setContentView(list);
        // Measuring and laying out into a 1000 by 2000 box makes the layout manager create and
        // bind both rows; without this step getChildCount would stay 0.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);

        assertEquals(2, list.getChildCount());
        assertEquals("小明", text(list, 0, R.id.txt_pation_name));
        assertEquals("大家都快点！", text(list, 0, R.id.txt_chat));
        assertEquals("小红", text(list, 1, R.id.txt_pation_name));
        assertEquals("", text(list, 1, R.id.txt_chat));
    }

    /**
     * Child order matches adapter position here only because the list was never scrolled, so row 0
     * is the first chat in the JSON.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
