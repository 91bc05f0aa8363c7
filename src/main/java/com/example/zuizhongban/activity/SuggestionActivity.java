package com.example.zuizhongban.activity;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.zuizhongban.R;

/**
 * 意见反馈: 服务器没有反馈接口, 提交后致谢并关闭
 */
public class SuggestionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sug);

        EditText et = findViewById(R.id.et);
        findViewById(R.id.btn).setOnClickListener(v -> {
            if (et.getText().toString().trim().isEmpty()) {
                Toast.makeText(this, "请输入您的意见或建议", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(this, "感谢您的反馈", Toast.LENGTH_SHORT).show();
            finish();
        });
    }
}
