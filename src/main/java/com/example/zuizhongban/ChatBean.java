/*
 * Serializable data holder for one conversation between a user and another party: the two ids,
 * both nicknames and picture fields, and the full message history kept as one JSON string. Each
 * field has a plain getter and setter, and no validation or defaults are applied.
 */
package com.example.zuizhongban;

import java.io.Serializable;

/**
 * 聊天
 */
public class ChatBean implements Serializable {


       /**
        * id : 4
        * user_id : 2
        * other_id : 4
        * content : [{"sendId":2,"receiveId":4,"type":0,"content":"测试发信息","createTime":1734521970619},{"sendId":4,"receiveId":2,"type":0,"content":"大家都快点！","createTime":1734521996023}]
        * user_nick :
        * user_pic :
        * other_nick : 我是ai
        * other_pic :
        */

       private int id;
       /**
        * The field names match the snake_case JSON keys exactly, so Gson's default name mapping
        * fills them without annotations.
        */
       private int user_id;
       private int other_id;
       /**
        * Holds the whole message list as a raw JSON array string, not parsed objects.
        * DocChatAdapter turns it into a List<ChatContentBean> on every bind and shows only the
        * last element, so null or an empty string means no preview.
        */
       private String content;
       private String user_nick;
       private String user_pic;
       private String other_nick;
       private String other_pic;

       public int getId() {
              return id;
       }

       public void setId(int id) {
              this.id = id;
       }

       public int getUser_id() {
              return user_id;
       }

       public void setUser_id(int user_id) {
              this.user_id = user_id;
       }

       public int getOther_id() {
              return other_id;
       }

       public void setOther_id(int other_id) {
              this.other_id = other_id;
       }

       public String getContent() {
              return content;
       }

       public void setContent(String content) {
              this.content = content;
       }

       public String getUser_nick() {
              return user_nick;
       }

       public void setUser_nick(String user_nick) {
              this.user_nick = user_nick;
       }

       public String getUser_pic() {
              return user_pic;
       }

       public void setUser_pic(String user_pic) {
              this.user_pic = user_pic;
       }

       public String getOther_nick() {
              return other_nick;
       }

       public void setOther_nick(String other_nick) {
              this.other_nick = other_nick;
       }

       public String getOther_pic() {
              return other_pic;
       }

       public void setOther_pic(String other_pic) {
              this.other_pic = other_pic;
       }
}
