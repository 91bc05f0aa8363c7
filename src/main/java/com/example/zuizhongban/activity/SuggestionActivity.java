/*
 * Feedback screen: the button handler trims the text, rejects empty input with a prompt, and POSTs
 * it to /feedback through EasyHttp, adding the user id only when a user is logged in. On success
 * it thanks the user and finishes; on error it shows the message and keeps the screen and the
 * typed text.
 */
package com.example.zuizhongban.activity;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;
import com.zhouyou.http.request.PostRequest;

/**
 * 意见反馈: 把填写的内容 (登录时连同用户 id) 提交到服务器, 成功后致谢并关闭, 失败时保留内容
 */
public class SuggestionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sug);

        EditText et = findViewById(R.id.et);
        findViewById(R.id.btn).setOnClickListener(v -> {
            // Trimming makes whitespace-only input count as empty, so "   " shows the prompt and
            // sends no request.
            String content = et.getText().toString().trim();
            if (content.isEmpty()) {
                Toast.makeText(this, "请输入您的意见或建议", Toast.LENGTH_SHORT).show();
                return;
            }
            PostRequest request = EasyHttp.post("/feedback")
                    .params("content", content)
                    .timeStamp(false);
            if (MyApplication.mUserData != null) {
                // Concatenating with an empty string turns the id into the string value the
                // parameter needs.
                request.params("userId", "" + MyApplication.mUserData.id);
            }
            request.execute(new SimpleCallBack<String>() {
                @Override
                public void onError(ApiException e) {
                    Toast.makeText(SuggestionActivity.this, "提交失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(String res) {
                    Toast.makeText(SuggestionActivity.this, "感谢您的反馈", Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        });
    }
}
