/*
 * Binds each ChatBean to a list row, setting the user's nickname and, when there is history, the
 * text of the last stored message. The history is parsed from the bean's JSON content string with
 * Gson each time a row is bound.
 */
package com.example.zuizhongban;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.example.zuizhongban.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class DocChatAdapter extends BaseQuickAdapter<ChatBean, BaseViewHolder> {
       public DocChatAdapter(int layoutResId, List<ChatBean> data) {
              super(layoutResId, data);

       }

       @Override
       protected void convert(BaseViewHolder helper, ChatBean chatBean) {
              // 先获取content字段，确保不为空
              String content = chatBean.getContent();
              // Empty content skips parsing entirely, and only the nickname is set.
              if (!StringUtil.isEmpty(content)) {
                     // An anonymous TypeToken subclass keeps the generic type
                     // List<ChatContentBean>, which a plain class literal cannot express to Gson.
                     Type type = new TypeToken<List<ChatContentBean>>() {}.getType();
                     List<ChatContentBean> ContentList = new Gson().fromJson(content, type);

                     if (ContentList != null && ContentList.size() != 0) {
                            // 如果有聊天记录，显示最新的一条
                            ChatContentBean chatContentBean = ContentList.get(ContentList.size() - 1);
                            helper.setText(R.id.txt_chat, chatContentBean.getContent());
                     }
              }

              // 设置用户昵称
              helper.setText(R.id.txt_pation_name, chatBean.getUser_nick());


       }

}
