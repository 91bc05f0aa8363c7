/*
 * Shows the signed-in user's account details, read once from the shared MyApplication.mUserData
 * when the screen is created. onCreate binds every view first and then fills them, so the screen
 * is not refreshed if that data changes later. The login_type value chooses both the account label
 * and which identifier is shown, with phone numbers and OpenIDs masked. The WeChat nickname, VIP
 * expiry and admin rows are only ever switched to visible here, never hidden, so they keep
 * whatever visibility the layout gives them unless their condition holds.
 */
package com.example.zuizhongban.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.zuizhongban.MyApplication;
import com.example.zuizhongban.R;
import com.example.zuizhongban.bean.UserDetaiBean;

public class AccountInfoActivity extends AppCompatActivity {

    private ImageView ivBack;
    private ImageView ivAvatar;
    private TextView tvUserName;
    private TextView tvMemberStatus;
    private TextView tvUserId;
    private TextView tvLoginType;
    private TextView tvAccountLabel;
    private TextView tvAccount;
    private LinearLayout layoutAccount;
    private LinearLayout layoutWechatNickname;
    private View dividerWechat;
    private TextView tvWechatNickname;
    private TextView tvVipStatus;
    private LinearLayout layoutVipExpire;
    private TextView tvVipExpire;
    private LinearLayout layoutAdmin;
    private View dividerAdmin;
    private TextView tvAdminStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info);

        // initViews must run before loadUserInfo, because loadUserInfo writes to the view fields
        // that initViews assigns; in the other order those fields would still be null.
        initViews();
        loadUserInfo();
    }

    private void initViews() {
        ivBack = findViewById(R.id.iv_back);
        ivAvatar = findViewById(R.id.iv_avatar);
        tvUserName = findViewById(R.id.tv_user_name);
        tvMemberStatus = findViewById(R.id.tv_member_status);
        tvUserId = findViewById(R.id.tv_user_id);
        tvLoginType = findViewById(R.id.tv_login_type);
        tvAccountLabel = findViewById(R.id.tv_account_label);
        tvAccount = findViewById(R.id.tv_account);
        layoutAccount = findViewById(R.id.layout_account);
        layoutWechatNickname = findViewById(R.id.layout_wechat_nickname);
        dividerWechat = findViewById(R.id.divider_wechat);
        tvWechatNickname = findViewById(R.id.tv_wechat_nickname);
        tvVipStatus = findViewById(R.id.tv_vip_status);
        layoutVipExpire = findViewById(R.id.layout_vip_expire);
        tvVipExpire = findViewById(R.id.tv_vip_expire);
        layoutAdmin = findViewById(R.id.layout_admin);
        dividerAdmin = findViewById(R.id.divider_admin);
        tvAdminStatus = findViewById(R.id.tv_admin_status);

        ivBack.setOnClickListener(v -> finish());
    }

    private void loadUserInfo() {
        UserDetaiBean userData = MyApplication.mUserData;
        // With no user data, only the core fields get placeholders and the method returns early;
        // the account label and the VIP text keep the layout's defaults.
        if (userData == null) {
            Log.d("LoginType", "[登录方式] 用户数据为空，无法获取登录方式");
            tvUserName.setText("未登录");
            tvMemberStatus.setText("请先登录");
            tvUserId.setText("--");
            tvLoginType.setText("--");
            tvAccount.setText("--");
            return;
        }

        // User ID
        tvUserId.setText(String.valueOf(userData.id));

        // User Name / Display Name
        tvUserName.setText(userData.getDisplayName());

        // User Type / Member Status
        tvMemberStatus.setText(userData.getUserTypeDescription());

        // Login Type - display text derived from the login_type field
        String loginTypeRaw = userData.login_type;
        // The display text comes from the switch in getLoginTypeDisplay, so any value other than
        // the three known ones reads as "未知".
        String loginTypeDisplay = getLoginTypeDisplay(loginTypeRaw);
        Log.d("LoginType", "[登录方式] 用户ID=" + userData.id + ", login_type字段值=" + loginTypeRaw + ", 显示文本=" + loginTypeDisplay);
        Log.d("LoginType", "[登录方式] 完整用户数据: name=" + userData.name + ", openid=" + userData.openid + ", wechat_nickname=" + userData.wechat_nickname);
        tvLoginType.setText(loginTypeDisplay);

        // Account field - display based on login_type
        if ("wechat".equals(loginTypeRaw)) {
            // WeChat login - show OpenID
            tvAccountLabel.setText("微信OpenID");
            // An OpenID of 8 or more characters shows its first and last 4, e.g. "oAbCdEfGh123"
            // becomes "oAbC****h123".
            if (userData.openid != null && !userData.openid.isEmpty()) {
                // Mask the OpenID
                String maskedOpenId = maskOpenId(userData.openid);
                tvAccount.setText(maskedOpenId);
            } else {
                tvAccount.setText("--");
            }

            // Show WeChat nickname if available
            if (userData.wechat_nickname != null && !userData.wechat_nickname.isEmpty()) {
                dividerWechat.setVisibility(View.VISIBLE);
                layoutWechatNickname.setVisibility(View.VISIBLE);
                tvWechatNickname.setText(userData.wechat_nickname);
            }
        } else if ("mobile".equals(loginTypeRaw)) {
            // Mobile login - show phone number
            tvAccountLabel.setText("手机号");
            // For mobile logins the phone number is read from the name field; "13812345678" is
            // shown as "138****5678".
            if (userData.name != null && !userData.name.isEmpty()) {
                String maskedPhone = maskPhoneNumber(userData.name);
                tvAccount.setText(maskedPhone);
            } else {
                tvAccount.setText("--");
            }
        } else if ("account".equals(loginTypeRaw)) {
            // Account/password login - show username
            tvAccountLabel.setText("账号");
            if (userData.name != null && !userData.name.isEmpty()) {
                tvAccount.setText(userData.name);
            } else {
                tvAccount.setText("--");
            }
        } else {
            // Fallback: detect by name (phone number or username)
            if (userData.name != null && !userData.name.isEmpty()) {
                // The pattern accepts exactly 11 digits that start with 1 followed by 3–9, so
                // "13812345678" is treated as a phone number, while "12345678901" fails on its
                // second digit and is shown unmasked as a plain account.
                if (userData.name.matches("^1[3-9]\\d{9}$")) {
                    tvAccountLabel.setText("手机号");
                    tvAccount.setText(maskPhoneNumber(userData.name));
                } else {
                    tvAccountLabel.setText("账号");
                    tvAccount.setText(userData.name);
                }
            } else {
                tvAccountLabel.setText("账号");
                tvAccount.setText("--");
            }
        }

        // VIP Status
        if (userData.isAdmin) {
            tvVipStatus.setText("永久会员");
            // Show admin section
            dividerAdmin.setVisibility(View.VISIBLE);
            layoutAdmin.setVisibility(View.VISIBLE);
            tvAdminStatus.setText("是");
        } else if (userData.vip == 1) {
            tvVipStatus.setText("VIP会员");
            // Show VIP expiration
            if (userData.vip_date != null && !userData.vip_date.isEmpty()) {
                layoutVipExpire.setVisibility(View.VISIBLE);
                // Keep only the first 10 characters of the date
                String formattedDate = userData.vip_date;
                // Only the first 10 characters are kept, so a longer timestamp is cut to its
                // leading date part; a string of 10 characters or fewer is shown unchanged.
                if (formattedDate.length() > 10) {
                    formattedDate = formattedDate.substring(0, 10);
                }
                tvVipExpire.setText(formattedDate);
            }
        } else {
            tvVipStatus.setText("非会员");
        }
    }

    /**
     * Get display text for login type based on login_type field value
     *
     * Known login_type values:
     * - "wechat": WeChat login
     * - "mobile": Mobile login
     * - "account": Account/password login
     */
    private String getLoginTypeDisplay(String loginType) {
        // Null and empty values are handled before the switch, since switching on a null String
        // would throw a NullPointerException.
        if (loginType == null || loginType.isEmpty()) {
            Log.w("LoginType", "[登录方式] login_type为空或null，返回'未知'");
            return "未知";
        }
        // Matching is exact and case-sensitive, so a value such as "WeChat" goes to the default
        // branch and returns "未知".
        switch (loginType) {
            case "wechat": {
                Log.d("LoginType", "[登录方式] 匹配到wechat，返回'微信登录'");
                return "微信登录";
            }
            case "mobile": {
                Log.d("LoginType", "[登录方式] 匹配到mobile，返回'手机号登录'");
                return "手机号登录";
            }
            case "account": {
                Log.d("LoginType", "[登录方式] 匹配到account，返回'账号密码登录'");
                return "账号密码登录";
            }
            default: {
                Log.w("LoginType", "[登录方式] login_type值未知: '" + loginType + "'，返回'未知'");
                return "未知";
            }
        }
    }

    private String maskPhoneNumber(String phone) {
        // Input shorter than 7 characters is returned as is; at exactly 7 characters every digit
        // stays visible, with "****" inserted after the first 3, so "1234567" becomes
        // "123****4567".
        if (phone == null || phone.length() < 7) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    private String maskOpenId(String openId) {
        // Input shorter than 8 characters is returned unmasked; at exactly 8 characters all 8
        // remain visible, with "****" placed between the two halves.
        if (openId == null || openId.length() < 8) {
            return openId;
        }
        // Show first 4 and last 4 characters
        return openId.substring(0, 4) + "****" + openId.substring(openId.length() - 4);
    }
}
