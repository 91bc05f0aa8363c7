/*
 * Renders the account tab: login state, membership status and the entry points for login, sign-in,
 * feedback, privacy, logout, account deletion, update checks and customer contact. onCreateView
 * inflates the layout and initView binds every view field and click listener, so it must run
 * before onResume or any callback touches those fields. Each onResume reads the process-wide
 * MyApplication.mUserData and, when a user is present, getVipDetail picks a fetch path (WeChat
 * server or main server) whose callbacks rewrite the shared user data and redraw the membership
 * views. Membership is decided the same way in each path: isAdmin first, then vip == 1 with
 * vip_date checked against the current time. Logout and account deletion both null the shared
 * user, remove the "user" preference and start MainActivity.
 */
package com.example.zuizhongban;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.example.zuizhongban.activity.AccountInfoActivity;
import com.example.zuizhongban.activity.BecomeMemberActivity;
import com.example.zuizhongban.activity.SmsLoginActivity;
import com.example.zuizhongban.activity.SuggestionActivity;
import com.example.zuizhongban.activity.XyActivity;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.signin.SignInVipActivity;
import com.example.zuizhongban.update.ApkDownloadManager;
import com.example.zuizhongban.update.AppUpdateManager;
import com.example.zuizhongban.util.DialogCooldownManager;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.example.zuizhongban.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zhouyou.http.EasyHttp;
import com.zhouyou.http.callback.SimpleCallBack;
import com.zhouyou.http.exception.ApiException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MsgFragment extends Fragment {

    /**
     * View references assigned once in initView from fragment_msg; they stay null until
     * onCreateView has run, and onResume, the dialogs and the network callbacks all dereference
     * them without checks.
     */
    private TextView tv_name, tv_vip;
    /**
     * layout_logout and layout_cancellation are shown only while a user is present, while
     * layout_vip_info is shown together with iv_vip_crown only for admins and active members.
     */
    private View layout_vip_info, layout_vip, layout_signin_vip, layout_feedback,
            layout_privacy, layout_logout, layout_cancellation;
    /**
     * iv_login_status switches between the platform online icon tinted green and the offline icon
     * tinted red, following the login state.
     */
    private ImageView iv_vip_crown, iv_login_status;
    
    // 其他控件
    private View layout_contact_service;
    /**
     * Row that starts a manual update check through AppUpdateManager.
     */
    private View layout_check_update;
    /**
     * Holds the fixed version label set in initView.
     */
    private TextView tv_current_version;
    /**
     * Header area whose click leads to the account page or the login page depending on the login
     * state.
     */
    private LinearLayout layout_user_info;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the Fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_msg, container, false);
        // Binding happens before the view is returned so every field is non-null by the time
        // onResume runs.
        initView(view);
        return view;
    }



    @Override
    public void onResume() {
        // onResume runs on every return to this page, so changes other screens make to the shared
        // user data are picked up here rather than only at creation.
        super.onResume();
        
        // 每次返回页面时重新检查用户数据和状态
        if (MyApplication.mUserData != null) {
            tv_name.setText(MyApplication.mUserData.getProfileDisplayName());
            layout_cancellation.setVisibility(View.VISIBLE);
            layout_logout.setVisibility(View.VISIBLE);
            // 已登录状态
            iv_login_status.setImageResource(android.R.drawable.presence_online);
            // Resources.getColor(int) is used without a theme, so the tint comes straight from the
            // platform color resource.
            iv_login_status.setColorFilter(getResources().getColor(android.R.color.holo_green_light));
            // 已登录但不一定是会员，需要调用getVipDetail()获取准确状态
            
            Log.e("VipStatus", "onResume: 用户数据不为空，开始获取会员详情");
            Log.e("VipStatus", "当前用户信息: isAdmin=" + MyApplication.mUserData.isAdmin +
                  ", vip=" + MyApplication.mUserData.vip +
                  ", vip_date=" + MyApplication.mUserData.vip_date);
            
            // The membership views are updated asynchronously by the callbacks started here; until
            // one of them runs, tv_vip keeps whatever text it showed last.
            getVipDetail();
        } else {
            // Logged-out branch: hides the account actions and shows the non-member state; tv_name
            // is not touched here and keeps its current text.
            Log.e("VipStatus", "onResume: 用户数据为空");
            layout_cancellation.setVisibility(View.GONE);
            layout_logout.setVisibility(View.GONE);
            // 未登录状态
            iv_login_status.setImageResource(android.R.drawable.presence_offline);
            iv_login_status.setColorFilter(getResources().getColor(android.R.color.holo_red_light));
            setNonMemberStatus(); // 默认非会员状态
        }
    }

    /**
     * 设置非会员状态显示
     */
    private void setNonMemberStatus() {
        // Hides the membership block and crown and writes the non-member label; this is the only
        // place the logged-out state resets tv_vip.
        layout_vip_info.setVisibility(View.GONE);
        iv_vip_crown.setVisibility(View.GONE);
        tv_vip.setText("非会员");
        Log.d("VipStatus", "设置非会员状态显示");
    }

    /**
     * 获取当前用户方案描述
     */
    private String getCurrentUserPlan() {
        // Builds the plan label handed to BecomeMemberActivity, with precedence null user, then
        // admin, then vip == 1, then non-member. For example, isAdmin true gives the permanent
        // label whatever vip holds, and vip 0 with a future vip_date still gives the non-member
        // label because vip_date is only read when vip is 1.
        if (MyApplication.mUserData == null) {
            return "非会员";
        }
        
        if (MyApplication.mUserData.isAdmin) {
            return "永久会员";
        } else if (MyApplication.mUserData.vip == 1) {
            if (!StringUtil.isEmpty(MyApplication.mUserData.vip_date)) {
                // 检查是否过期
                SimpleDateFormat[] formats = {
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
                    new SimpleDateFormat("yyyy-MM-dd HH:mm"),
                    new SimpleDateFormat("yyyy-MM-dd")
                };
                
                for (SimpleDateFormat sdf : formats) {
                    try {
                        // A value with hours and minutes but no seconds throws on the first
                        // pattern and parses with the second; a date-only value parses with the
                        // third and means midnight at the start of that day.
                        Date endDate = sdf.parse(MyApplication.mUserData.vip_date);
                        Date now = new Date();
                        // after() is strict, so an expiry equal to the current instant already
                        // counts as expired.
                        if (endDate != null && endDate.after(now)) {
                            // 格式化日期显示为 yyyy-MM-dd
                            String formattedDate = MyApplication.mUserData.vip_date.length() > 10 ? 
                                MyApplication.mUserData.vip_date.substring(0, 10) : 
                                MyApplication.mUserData.vip_date;
                            return "VIP会员 (至" + formattedDate + ")";
                        } else if (endDate != null) {
                            return "非会员 (VIP已过期)";
                        }
                        // Reached only when parse returns null without throwing; the loop then
                        // ends and the plain VIP label below is returned.
                        break;
                    } catch (ParseException e) {
                        // A ParseException moves on to the next, shorter pattern.
                        continue;
                    }
                }
                // All three patterns failed, yet vip is 1, so the user is still labelled a member
                // rather than downgraded, the same lenient rule the display methods follow.
                Log.e("VipStatus", "解析VIP日期失败: " + MyApplication.mUserData.vip_date);
                return "VIP会员";
            } else {
                return "VIP会员";
            }
        }
        
        return "非会员";
    }

    /**
     * Precondition: mUserData is non-null, since login_type and openid are read without a check;
     * onResume calls this only from its non-null branch. A login_type of "wechat" or any non-empty
     * openid selects the WeChat server, otherwise the main server.
     */
    private void getVipDetail() {
        Log.e("VipStatus", "getVipDetail: 开始获取用户支付状态");
        
        // 检查用户类型，选择对应的服务器
        if ("wechat".equals(MyApplication.mUserData.login_type) || 
            (MyApplication.mUserData.openid != null && !MyApplication.mUserData.openid.isEmpty())) {
            // 微信用户，从微信服务器获取VIP状态
            Log.d("VipStatus", "微信用户，从微信服务器获取VIP状态");
            getWechatUserVipDetail();
        } else {
            // 普通用户，从主服务器获取VIP状态
            Log.d("VipStatus", "非微信用户，从主服务器获取VIP状态");
            getMainServerUserVipDetail();
        }
    }

    /**
     * 获取微信用户VIP状态（从微信服务器）
     */
    private void getWechatUserVipDetail() {
        // Absolute URL built through Constants.host with timeStamp(false) and userId as the only
        // parameter; both callbacks end in updateWechatUserUI, so the page is redrawn from the
        // cached user data even when the request fails.
        EasyHttp.get(Constants.host("http://203.0.113.10:9081/getUserPayStatus"))
                .params("userId", MyApplication.mUserData.id + "")
                .timeStamp(false)
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        Log.e("VipStatus", "微信用户VIP状态获取失败: " + e.getMessage());
                        // 使用本地已有数据更新UI
                        updateWechatUserUI();
                    }

                    @Override
                    public void onSuccess(String response) {
                        Log.d("VipStatus", "微信用户VIP状态响应: " + response);
                        try {
                            // 解析服务器返回的VIP状态
                            Gson gson = new Gson();
                            // Parses into a generic JsonObject, so each key is applied only if
                            // present: an absent vip or isAdmin key and an absent or JSON-null
                            // vip_date leave the current values untouched.
                            JsonObject jsonObject = gson.fromJson(response, JsonObject.class);
                            
                            if (jsonObject != null) {
                                // 更新用户VIP状态
                                if (jsonObject.has("vip")) {
                                    // Fields are written one by one, so if getAsInt throws on a
                                    // non-numeric value the catch below leaves the earlier fields
                                    // already changed and the rest unchanged.
                                    MyApplication.mUserData.vip = jsonObject.get("vip").getAsInt();
                                }
                                if (jsonObject.has("vip_date") && !jsonObject.get("vip_date").isJsonNull()) {
                                    MyApplication.mUserData.vip_date = jsonObject.get("vip_date").getAsString();
                                }
                                if (jsonObject.has("isAdmin")) {
                                    // isAdmin arrives as an integer where only 1 means true, so 0
                                    // clears admin status on this path, unlike getDetail, which
                                    // never clears it.
                                    MyApplication.mUserData.isAdmin = jsonObject.get("isAdmin").getAsInt() == 1;
                                }
                                
                                // 保存更新后的用户数据
                                MyApplication.saveUserDataToLocal(getContext());
                                Log.d("VipStatus", "微信用户VIP状态更新完成: vip=" + MyApplication.mUserData.vip + 
                                      ", vip_date=" + MyApplication.mUserData.vip_date + 
                                      ", isAdmin=" + MyApplication.mUserData.isAdmin);
                            }
                        } catch (Exception e) {
                            Log.e("VipStatus", "解析微信用户VIP状态失败: " + e.getMessage());
                        }
                        
                        // 更新UI显示
                        updateWechatUserUI();
                    }
                });
    }

    /**
     * 更新微信用户UI显示
     */
    private void updateWechatUserUI() {
        // Returns when the fragment is no longer attached to an activity or the user has logged
        // out while the request was in flight.
        if (getActivity() == null || MyApplication.mUserData == null) return;
        
        // Posting to the activity keeps every view change on the main thread, whichever thread
        // delivered the callback.
        getActivity().runOnUiThread(() -> {
            try {
                Log.d("VipStatus", "开始更新微信用户UI，当前数据: isAdmin=" + MyApplication.mUserData.isAdmin + 
                      ", vip=" + MyApplication.mUserData.vip + 
                      ", vip_date=" + MyApplication.mUserData.vip_date);
                
                // Admin status wins over vip and vip_date, so an admin is shown as a permanent
                // member even with vip 0 or an old date.
                if (MyApplication.mUserData.isAdmin) {
                    // 微信管理员用户，显示永久会员状态
                    Log.d("VipStatus", "显示管理员状态（永久会员）");
                    layout_vip_info.setVisibility(View.VISIBLE);
                    iv_vip_crown.setVisibility(View.VISIBLE);
                    tv_vip.setText("永久会员（管理员）");
                } else if (MyApplication.mUserData.vip == 1) {
                    // 普通微信VIP用户显示VIP会员状态
                    Log.d("VipStatus", "处理普通微信VIP用户状态: vip=" + MyApplication.mUserData.vip + 
                          ", vip_date=" + MyApplication.mUserData.vip_date);
                    
                    // 验证会员是否过期
                    if (!StringUtil.isEmpty(MyApplication.mUserData.vip_date)) {
                        SimpleDateFormat[] formats = {
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
                            new SimpleDateFormat("yyyy-MM-dd HH:mm"),
                            new SimpleDateFormat("yyyy-MM-dd")
                        };
                        
                        // endDate stays null only when every pattern throws, which is what the
                        // check below relies on.
                        Date endDate = null;
                        for (SimpleDateFormat sdf : formats) {
                            try {
                                endDate = sdf.parse(MyApplication.mUserData.vip_date);
                                Log.d("VipStatus", "成功解析微信用户会员有效期: " + endDate + 
                                      ", 使用格式: " + sdf.toPattern());
                                break;
                            } catch (ParseException e) {
                                Log.w("VipStatus", "格式 " + sdf.toPattern() + " 解析失败: " + e.getMessage());
                                continue;
                            }
                        }
                        
                        // An unreadable date keeps the user shown as a member and leaves vip
                        // unchanged rather than treating the membership as lapsed.
                        if (endDate == null) {
                            Log.e("VipStatus", "所有日期格式解析失败，VIP日期: " + MyApplication.mUserData.vip_date);
                            // 不立即设置为非会员，先显示VIP状态，避免误判
                            Log.d("VipStatus", "显示微信VIP会员状态（日期解析失败但VIP=1）");
                            layout_vip_info.setVisibility(View.VISIBLE);
                            iv_vip_crown.setVisibility(View.VISIBLE);
                            tv_vip.setText("VIP会员");
                            return;
                        }
                        
                        Date now = new Date();
                        Log.d("VipStatus", "微信用户会员有效期: " + endDate + ", 当前时间: " + now);
                        
                        // before() is strict, so an expiry exactly equal to now still counts as
                        // active here, while getCurrentUserPlan treats the same instant as
                        // expired.
                        if (endDate.before(now)) {
                            Log.e("VipStatus", "微信用户会员已过期");
                            // The downgrade is written into the shared user data and persisted, so
                            // later reads such as getCurrentUserPlan see a non-member until a
                            // fetch sets vip to 1 again.
                            MyApplication.mUserData.vip = 0;
                            layout_vip_info.setVisibility(View.GONE);
                            iv_vip_crown.setVisibility(View.GONE);
                            tv_vip.setText("非会员（已过期）");
                            MyApplication.saveUserDataToLocal(getContext());
                            return;
                        }
                        
                        Log.d("VipStatus", "微信用户会员未过期，显示VIP状态");
                    } else {
                        // 如果vip=1但vip_date为空，可能是无期限VIP，不应该设置为过期
                        Log.d("VipStatus", "微信用户会员有效期为空，显示无期限VIP");
                    }
                    
                    // 显示VIP状态
                    Log.d("VipStatus", "显示微信用户会员状态");
                    layout_vip_info.setVisibility(View.VISIBLE);
                    iv_vip_crown.setVisibility(View.VISIBLE);
                    
                    // 设置VIP显示文本
                    String vipText = "VIP会员";
                    // Same 10-character cut as in getCurrentUserPlan; Math.min keeps shorter
                    // values from throwing in substring.
                    if (MyApplication.mUserData.vip_date != null && !MyApplication.mUserData.vip_date.isEmpty()) {
                        // 显示到期日期
                        String dateStr = MyApplication.mUserData.vip_date.substring(0, Math.min(10, MyApplication.mUserData.vip_date.length()));
                        vipText = "VIP会员 (至" + dateStr + ")";
                    }
                    tv_vip.setText(vipText);
                    Log.d("VipStatus", "微信用户VIP文本设置为: " + vipText);
                    
                } else {
                    // 非会员用户
                    Log.d("VipStatus", "微信用户非会员，隐藏VIP状态区域");
                    layout_vip_info.setVisibility(View.GONE);
                    iv_vip_crown.setVisibility(View.GONE);
                    tv_vip.setText("非会员");
                }
            } catch (Exception e) {
                Log.e("VipStatus", "更新微信用户UI失败: " + e.getMessage());
            }
        });
    }

    /**
     * 获取普通用户VIP状态（从主服务器）
     */
    private void getMainServerUserVipDetail() {
        // 直接从主服务器获取VIP状态，而不是从微信服务器
        EasyHttp.get("/getUserPayStatus")
                .params("userId", MyApplication.mUserData.id + "")
                .timeStamp(true)
                .execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        Log.e("VipStatus", "主服务器VIP状态获取失败: " + e.getMessage());
                        // 如果主服务器获取失败，则从主服务器获取用户详情
                        getDetail();
                    }

                    @Override
                    public void onSuccess(String response) {
                        Log.d("VipStatus", "主服务器VIP状态响应: " + response);
                        // 从主服务器获取完整的用户详情
                        getDetail();
                    }
                });
    }

    /**
     * 从主服务器获取用户详情（包含VIP状态）
     */
    private void getDetail() {
        Log.e("VipStatus", "getDetail: 开始获取用户详情");
        // 请求期间退出登录（或换了账号）时，不用这个应答恢复用户
        if (MyApplication.mUserData == null) {
            return;
        }
        // The id is captured before the request so the reply can be matched against whoever is
        // logged in when it arrives.
        final int requestedId = MyApplication.mUserData.id;
        EasyHttp.get("/getUserDetail")
                .params("id", requestedId + "")
                .timeStamp(true).execute(new SimpleCallBack<String>() {
                    @Override
                    public void onError(ApiException e) {
                        // A failed detail request only logs, so the membership views keep their
                        // previous content.
                        Log.e("VipStatus", "getDetail onError: " + e.getMessage());
                    }

                    @Override
                    public void onSuccess(String response) {
                        Log.e("VipStatus", "getDetail onSuccess: " + response);
                        try {
                            // An empty body returns before any parsing or view change.
                            if (StringUtil.isEmpty(response)) {
                                Log.e("VipStatus", "getDetail: response为空");
                                return;
                            }
                            // Gson maps the whole body onto UserDetaiBean, so fields absent from
                            // the reply come back as null, 0 or false, which is why the values
                            // below are merged back in.
                            UserDetaiBean userBean = new Gson().fromJson(response, UserDetaiBean.class);
                            if (userBean == null) {
                                Log.e("VipStatus", "getDetail: userBean为空");
                                return;
                            }
                            // A reply for another account is dropped: a request sent for user A
                            // that returns after A logged out, or after user B logged in, finds a
                            // null user or a different id and changes nothing.
                            if (MyApplication.mUserData == null || MyApplication.mUserData.id != requestedId) {
                                Log.e("VipStatus", "getDetail: 用户已退出或已更换，忽略应答");
                                return;
                            }
                            
                            Log.e("VipStatus", "getDetail: 服务器返回的用户信息: isAdmin=" + userBean.isAdmin + 
                                  ", vip=" + userBean.vip + ", vip_date=" + userBean.vip_date);
                            
                            // 保留原来的isAdmin值，如果服务器返回的是false但原来的是true
                            boolean originalIsAdmin = MyApplication.mUserData != null && MyApplication.mUserData.isAdmin;
                            String originalPhone = MyApplication.mUserData != null ? MyApplication.mUserData.name : null;
                            String originalLoginType = MyApplication.mUserData != null ? MyApplication.mUserData.login_type : null;
                            String originalOpenid = MyApplication.mUserData != null ? MyApplication.mUserData.openid : null;  
                            String originalWechatNickname = MyApplication.mUserData != null ? MyApplication.mUserData.wechat_nickname : null; // 保存原始微信昵称
                            // The admin phone check runs on the stored name, which this class also
                            // treats as the phone number in the deletion request.
                            boolean isAdminPhone = originalPhone != null && MyApplication.isAdminPhoneNumber(originalPhone);
                            
                            Log.e("VipStatus", "覆盖用户数据前的状态: isAdmin=" + originalIsAdmin + 
                                  ", 手机号=" + originalPhone + ", 是否管理员手机号=" + isAdminPhone);
                            Log.d("LoginType", "[登录方式] getDetail覆盖前: login_type=" + originalLoginType + ", openid=" + originalOpenid);
                            
                            // 服务器返回的数据中没有手机号时，保留原来的手机号
                            if (originalPhone != null && (userBean.name == null || userBean.name.isEmpty())) {
                                Log.e("VipStatus", "服务器返回的数据中没有手机号，保留原来的手机号");
                                userBean.name = originalPhone;
                            }
                            
                            // 保留原来的登录方式信息，避免被服务器返回的数据覆盖
                            if (originalLoginType != null && (userBean.login_type == null || userBean.login_type.isEmpty())) {
                                Log.d("LoginType", "[登录方式] 服务器返回的数据中没有login_type，保留原来的值: " + originalLoginType);
                                userBean.login_type = originalLoginType;
                            }
                            
                            if (originalOpenid != null && (userBean.openid == null || userBean.openid.isEmpty())) {
                                Log.d("LoginType", "[登录方式] 服务器返回的数据中没有openid，保留原来的值");
                                userBean.openid = originalOpenid;
                            }
                            
                            // 保留原来的微信昵称，避免被服务器返回的数据覆盖
                            if (originalWechatNickname != null && (userBean.wechat_nickname == null || userBean.wechat_nickname.isEmpty())) {
                                userBean.wechat_nickname = originalWechatNickname;
                            }
                            
                            // 如果原来的用户是管理员，保持管理员状态
                            if ((originalIsAdmin || isAdminPhone) && !userBean.isAdmin) {
                                Log.e("VipStatus", "服务器返回的数据中没有管理员标识，但应该是管理员，设置管理员标识");
                                userBean.isAdmin = true;
                            }
                            
                            // 更新用户数据
                            MyApplication.mUserData = userBean;
                            Log.e("VipStatus", "覆盖后的用户数据: isAdmin=" + MyApplication.mUserData.isAdmin + 
                                  ", vip=" + MyApplication.mUserData.vip + 
                                  ", vip_date=" + MyApplication.mUserData.vip_date);
                            
                            // 如果是管理员手机号，确保管理员权限正确
                            if (MyApplication.mUserData.isAdmin || MyApplication.isAdminPhoneNumber(MyApplication.mUserData.name)) {
                                Log.e("VipStatus", "检测到管理员身份，调用ensureAdminPrivileges确保管理员权限");
                                MyApplication.ensureAdminPrivileges();
                                
                                layout_vip_info.setVisibility(View.VISIBLE);
                                iv_vip_crown.setVisibility(View.VISIBLE);
                                tv_vip.setText("永久会员");
                                
                                // 保存用户数据到本地
                                MyApplication.saveUserDataToLocal(getContext());
                                Log.e("VipStatus", "已将更新后的管理员数据保存到本地");
                                return;
                            }
                            
                            Log.e("VipStatus", "处理普通会员状态: vip=" + MyApplication.mUserData.vip + 
                                  ", vip_date=" + MyApplication.mUserData.vip_date);
                            
                            // Same membership rules as the WeChat path: an unreadable date keeps
                            // the member display, a past date downgrades, and a null or empty date
                            // shows an open-ended membership.
                            if (MyApplication.mUserData.vip == 1) {
                                // VIP状态为1时，直接显示VIP会员状态
                                // 验证会员是否过期（只有当vip_date不为空时）
                                if (!StringUtil.isEmpty(MyApplication.mUserData.vip_date)) {
                                    SimpleDateFormat[] formats = {
                                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
                                        new SimpleDateFormat("yyyy-MM-dd HH:mm"),
                                        new SimpleDateFormat("yyyy-MM-dd")
                                    };
                                    
                                    Date endDate = null;
                                    for (SimpleDateFormat sdf : formats) {
                                        try {
                                            endDate = sdf.parse(MyApplication.mUserData.vip_date);
                                            Log.d("VipStatus", "成功解析会员有效期: " + endDate + ", 使用格式: " + sdf.toPattern());
                                            break;
                                        } catch (ParseException e) {
                                            Log.w("VipStatus", "格式 " + sdf.toPattern() + " 解析失败: " + e.getMessage());
                                            continue;
                                        }
                                    }
                                    
                                    // Every pattern threw, so the member label is shown without a
                                    // date and vip is left as 1.
                                    if (endDate == null) {
                                        Log.e("VipStatus", "所有日期格式解析失败，VIP日期: " + MyApplication.mUserData.vip_date);
                                        // 不立即设置为非会员，显示VIP状态避免误判
                                        Log.e("VipStatus", "显示会员状态（日期解析失败但VIP=1）");
                                        layout_vip_info.setVisibility(View.VISIBLE);
                                        iv_vip_crown.setVisibility(View.VISIBLE);
                                        tv_vip.setText("VIP会员");
                                        return;
                                    }
                                    
                                    Date now = new Date();
                                    Log.d("VipStatus", "会员有效期: " + endDate + ", 当前时间: " + now);
                                    
                                    if (endDate.before(now)) {
                                        Log.e("VipStatus", "会员已过期");
                                        // The downgrade is stored as JSON under the "user" key,
                                        // the same key that logout and clearUserDataAndExit
                                        // remove.
                                        MyApplication.mUserData.vip = 0;
                                        layout_vip_info.setVisibility(View.GONE);
                                        iv_vip_crown.setVisibility(View.GONE);
                                        tv_vip.setText("非会员（已过期）");
                                        
                                        // 保存用户数据到本地实现持久保存
                                        SharePreferenceUtils.put(getContext(), "user", new Gson().toJson(MyApplication.mUserData));
                                        return;
                                    }
                                    
                                    Log.d("VipStatus", "会员未过期，显示VIP状态");
                                } else {
                                    // 如果vip=1但vip_date为空，可能是无期限VIP
                                    Log.d("VipStatus", "会员有效期为空，显示无期限VIP");
                                }
                                
                                // 显示VIP状态
                                Log.d("VipStatus", "显示会员状态");
                                layout_vip_info.setVisibility(View.VISIBLE);
                                iv_vip_crown.setVisibility(View.VISIBLE);
                                
                                // 设置VIP显示文本
                                String vipText = "VIP会员";
                                // Cuts the label to the yyyy-MM-dd part, with Math.min covering
                                // values shorter than 10 characters.
                                if (MyApplication.mUserData.vip_date != null && !MyApplication.mUserData.vip_date.isEmpty()) {
                                    // 显示到期日期
                                    String dateStr = MyApplication.mUserData.vip_date.substring(0, Math.min(10, MyApplication.mUserData.vip_date.length()));
                                    vipText = "VIP会员 (至" + dateStr + ")";
                                }
                                tv_vip.setText(vipText);
                                Log.d("VipStatus", "VIP文本设置为: " + vipText);
                            } else {
                                // VIP状态不为1，显示为非会员
                                Log.e("VipStatus", "用户非会员，隐藏VIP状态区域");
                                layout_vip_info.setVisibility(View.GONE);
                                iv_vip_crown.setVisibility(View.GONE);
                                tv_vip.setText("非会员");
                            }
                        } catch (Exception e) {
                            // Malformed JSON or any other exception in this callback is logged
                            // under the "http" tag and leaves the views as they were.
                            Log.e("http", e.toString());
                        }
                    }
                });
    }

    /**
     * Binds every view field from the inflated layout and attaches all click listeners; everything
     * else in the class relies on these fields being set.
     */
    private void initView(View view) {
        tv_name = view.findViewById(R.id.tv_name);
        tv_vip = view.findViewById(R.id.tv_vip);
        layout_vip_info = view.findViewById(R.id.layout_vip_info);
        layout_vip = view.findViewById(R.id.layout_vip);
        layout_signin_vip = view.findViewById(R.id.layout_signin_vip);
        layout_feedback = view.findViewById(R.id.layout_feedback);
        layout_privacy = view.findViewById(R.id.layout_privacy);
        layout_logout = view.findViewById(R.id.layout_logout);
        layout_cancellation = view.findViewById(R.id.layout_cancellation);
        iv_vip_crown = view.findViewById(R.id.iv_vip_crown);
        iv_login_status = view.findViewById(R.id.iv_login_status);
        
        // 初始化其他控件
        layout_contact_service = view.findViewById(R.id.layout_contact_service);
        layout_check_update = view.findViewById(R.id.layout_check_update);
        tv_current_version = view.findViewById(R.id.tv_current_version);
        
        // 设置当前版本号
        tv_current_version.setText("当前版本: v1.5.5");
        layout_user_info = view.findViewById(R.id.layout_user_info);

        layout_feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getContext(), SuggestionActivity.class));
            }
        });

        // 优化用户信息点击区域
        tv_name.setOnClickListener(v -> {
            // The decision rests on the displayed text; in this class tv_name is set to "请登录" only
            // by logout and clearUserDataAndExit, so if the text differs while mUserData is null,
            // a tap does nothing.
            if ("请登录".equals(tv_name.getText().toString())) {
                startActivity(new Intent(getContext(), SmsLoginActivity.class));
            } else {
                if (MyApplication.mUserData != null) {
                    startActivity(new Intent(getContext(), AccountInfoActivity.class));
                }
            }
        });
        
        // 为整个用户信息区域设置点击事件
        layout_user_info.setOnClickListener(v -> {
            // Requires both a user and a name other than "请登录" to open the account page; any other
            // combination opens SMS login.
            if (MyApplication.mUserData != null && !"请登录".equals(tv_name.getText().toString())) {
                startActivity(new Intent(getContext(), AccountInfoActivity.class));
            } else {
                startActivity(new Intent(getContext(), SmsLoginActivity.class));
            }
        });

        layout_signin_vip.setOnClickListener(v -> {
            // Without a user, a throttled hint is shown and the login page opens; the sign-in page
            // is reached only with a user present.
            if (MyApplication.mUserData == null) {
                showLoginHintWithCooldown();
                startActivity(new Intent(getContext(), SmsLoginActivity.class));
                return;
            }
            startActivity(new Intent(getContext(), SignInVipActivity.class));
        });

        // Builds a bottom sheet from the shared dialog_out layout and retitles it for logout;
        // outside touches do not close it, so an explicit button choice is needed.
        layout_logout.setOnClickListener(v -> {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View sheetView = layoutInflater.inflate(R.layout.dialog_out, null);
            TextView tv_cancel = sheetView.findViewById(R.id.tv_cancel);
            TextView tv_confirm = sheetView.findViewById(R.id.tv_confirm);
            TextView dialogTitle = sheetView.findViewById(R.id.tv_dialog_ident_name);
            
            // 设置对话框标题
            if (dialogTitle != null) {
                dialogTitle.setText("确定要退出登录吗？\n数据将保留，下次可重新登录");
            }
            
            final Dialog mDialog = new Dialog(getContext(), R.style.ActionSheetDialogStyle);
            Window dialogWindow = mDialog.getWindow();
            dialogWindow.setContentView(sheetView);
            dialogWindow.setGravity(Gravity.BOTTOM);
            dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialogWindow.setWindowAnimations(R.style.dialogAnim);
            mDialog.setCanceledOnTouchOutside(false);
            
            tv_cancel.setOnClickListener(button -> mDialog.dismiss());
            // Logout is local only: no server call is made, and the steps match
            // clearUserDataAndExit apart from the toast shown first.
            tv_confirm.setOnClickListener(button -> {
                Toast.makeText(getContext(), "退出登录成功", Toast.LENGTH_SHORT).show();
                mDialog.dismiss();
                MyApplication.mUserData = null;
                tv_name.setText("请登录");
                layout_vip_info.setVisibility(View.GONE);
                layout_logout.setVisibility(View.GONE);
                layout_cancellation.setVisibility(View.GONE);
                iv_vip_crown.setVisibility(View.GONE);
                // 更新登录状态图标 - 未登录
                iv_login_status.setImageResource(android.R.drawable.presence_offline);
                iv_login_status.setColorFilter(getResources().getColor(android.R.color.holo_red_light));
                // Removing the stored "user" entry keeps the persisted copy from outliving the
                // cleared in-memory user.
                SharePreferenceUtils.remove(getContext(), "user");
                startActivity(new Intent(getContext(), MainActivity.class));
            });
            mDialog.show();
        });

        layout_cancellation.setOnClickListener(v -> {
            // 显示注销确认对话框
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View sheetView = layoutInflater.inflate(R.layout.dialog_out, null);
            TextView tv_cancel = sheetView.findViewById(R.id.tv_cancel);
            TextView tv_confirm = sheetView.findViewById(R.id.tv_confirm);
            TextView dialogTitle = sheetView.findViewById(R.id.tv_dialog_ident_name);
            
            // 设置对话框标题
            if (dialogTitle != null) {
                // The same dialog_out layout is reused with a deletion title; the confirm handler
                // below decides whether a server request is made.
                dialogTitle.setText("确定要注销账号吗？\n⚠️ 此操作将永久删除您的所有数据");
            }
            
            final Dialog mDialog = new Dialog(getContext(), R.style.ActionSheetDialogStyle);
            Window dialogWindow = mDialog.getWindow();
            dialogWindow.setContentView(sheetView);
            dialogWindow.setGravity(Gravity.BOTTOM);
            dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            dialogWindow.setWindowAnimations(R.style.dialogAnim);
            mDialog.setCanceledOnTouchOutside(false);
            
            tv_cancel.setOnClickListener(button -> mDialog.dismiss());
            tv_confirm.setOnClickListener(button -> {
                Log.e("Cancellation", "用户点击确认注销按钮");
                
                // With no user or an empty name there is nothing to send, so local data is cleared
                // immediately without a request.
                if (MyApplication.mUserData == null) {
                    Log.e("Cancellation", "用户数据为空，直接清除本地数据");
                    // 用户数据为空，直接清除本地数据
                    Toast.makeText(getContext(), "用户数据异常，已清除本地数据", Toast.LENGTH_SHORT).show();
                    mDialog.dismiss();
                    clearUserDataAndExit();
                    return;
                }
                
                // 获取用户手机号
                String phoneNumber = MyApplication.mUserData.name;
                Log.e("Cancellation", "准备注销手机号: " + phoneNumber);
                
                if (phoneNumber == null || phoneNumber.isEmpty()) {
                    Log.e("Cancellation", "手机号为空，直接清除本地数据");
                    // 手机号为空，直接清除本地数据
                    Toast.makeText(getContext(), "手机号信息异常，已清除本地数据", Toast.LENGTH_SHORT).show();
                    mDialog.dismiss();
                    clearUserDataAndExit();
                    return;
                }
                
                Toast.makeText(getContext(), "正在注销账号...", Toast.LENGTH_SHORT).show();
                
                // 调用服务器注销接口
                EasyHttp.get("/zx")
                        .params("mobile", phoneNumber)
                        .timeStamp(true)
                        .execute(new SimpleCallBack<String>() {
                            @Override
                            public void onError(ApiException e) {
                                Log.e("Cancellation", "注销请求失败: " + e.toString());
                                // 请求失败时让用户选择重试或强制清除本地数据
                                getActivity().runOnUiThread(() -> {
                                    mDialog.dismiss();
                                    showNetworkErrorDialog();
                                });
                            }

                            @Override
                            public void onSuccess(String response) {
                                try {
                                    Log.e("Cancellation", "注销请求成功，服务器响应: " + response);
                                    
                                    // Every reply that reaches onSuccess is treated as a completed
                                    // deletion; the body is only logged before local data is
                                    // cleared.
                                    getActivity().runOnUiThread(() -> {
                                        Toast.makeText(getContext(), "账号注销成功", Toast.LENGTH_SHORT).show();
                                        mDialog.dismiss();
                                        clearUserDataAndExit();
                                    });
                                } catch (Exception e) {
                                    Log.e("Cancellation", "处理注销响应时出错: " + e.toString());
                                    getActivity().runOnUiThread(() -> {
                                        Toast.makeText(getContext(), "注销处理异常，已清除本地数据", Toast.LENGTH_LONG).show();
                                        mDialog.dismiss();
                                        clearUserDataAndExit();
                                    });
                                }
                            }
                        });
            });
            mDialog.show();
        });

        layout_privacy.setOnClickListener(v -> {
            startActivity(new Intent(getContext(), XyActivity.class));
        });



        // 联系客服功能
        layout_contact_service.setOnClickListener(v -> {
            showContactServiceDialog();
        });

        // 检查更新功能
        layout_check_update.setOnClickListener(v -> {
            Toast.makeText(getContext(), "正在检查更新...", Toast.LENGTH_SHORT).show();
            AppUpdateManager.checkUpdateManually(getContext(), new AppUpdateManager.UpdateCheckCallback() {
                @Override
                public void onResult(boolean hasUpdate, @Nullable AppUpdateManager.VersionInfo versionInfo) {
                    // The result can arrive after the fragment has left its activity, in which
                    // case nothing is shown.
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(() -> {
                        // The dialog needs both a true hasUpdate and non-null info; hasUpdate true
                        // with null info falls through to the "latest version" toast.
                        if (hasUpdate && versionInfo != null) {
                            // 有更新，显示更新对话框
                            showUpdateDialog(versionInfo);
                        } else {
                            // 已是最新版本
                            Toast.makeText(getContext(), "当前已是最新版本", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        });

        // 申请VIP会员
        layout_vip.setOnClickListener(v -> {
            // The gate uses the displayed name rather than mUserData, which is why the user extras
            // below are still guarded by a null check.
            if ("请登录".equals(tv_name.getText().toString())) {
                showLoginHintWithCooldown();
                startActivity(new Intent(getContext(), SmsLoginActivity.class));
                return;
            }

            
            // 传递当前用户方案信息到升级页面
            Intent intent = new Intent(getContext(), BecomeMemberActivity.class);
            // current_plan carries the label computed by getCurrentUserPlan, while the extras
            // below pass the raw vip, vip_date and isAdmin values; without a user only the plan
            // label is sent.
            String currentPlan = getCurrentUserPlan();
            intent.putExtra("current_plan", currentPlan);
            
            // 传递VIP状态信息
            if (MyApplication.mUserData != null) {
                intent.putExtra("user_vip", MyApplication.mUserData.vip);
                intent.putExtra("user_vip_date", MyApplication.mUserData.vip_date);
                intent.putExtra("user_is_admin", MyApplication.mUserData.isAdmin);
            }
            
            Log.d("VipUpgrade", "启动VIP升级页面，当前计划: " + currentPlan);
            startActivity(intent);
        });
    }
    
    /**
     * 清除用户数据并返回主页
     */
    private void clearUserDataAndExit() {
        // The shared user is cleared first, so any onResume that runs after this takes the
        // logged-out branch; the view resets match the logout handler, and the stored "user" entry
        // is removed before MainActivity starts.
        MyApplication.mUserData = null;
        tv_name.setText("请登录");
        layout_vip_info.setVisibility(View.GONE);
        layout_logout.setVisibility(View.GONE);
        layout_cancellation.setVisibility(View.GONE);
        iv_vip_crown.setVisibility(View.GONE);
        // 更新登录状态图标 - 未登录
        iv_login_status.setImageResource(android.R.drawable.presence_offline);
        iv_login_status.setColorFilter(getResources().getColor(android.R.color.holo_red_light));
        SharePreferenceUtils.remove(getContext(), "user");
        startActivity(new Intent(getContext(), MainActivity.class));
    }
    
    /**
     * 显示网络错误对话框
     */
    private void showNetworkErrorDialog() {
        // Offered after a failed deletion request, with the two dialog_out buttons relabelled: the
        // cancel button becomes retry and the confirm button forces local clearing.
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View sheetView = layoutInflater.inflate(R.layout.dialog_out, null);
        TextView tv_cancel = sheetView.findViewById(R.id.tv_cancel);
        TextView tv_confirm = sheetView.findViewById(R.id.tv_confirm);
        TextView dialogTitle = sheetView.findViewById(R.id.tv_dialog_ident_name);
        
        // 设置对话框标题
        if (dialogTitle != null) {
            dialogTitle.setText("注销请求失败\n是否强制清除本地数据？");
        }
        if (tv_cancel != null) {
            tv_cancel.setText("重试");
        }
        if (tv_confirm != null) {
            tv_confirm.setText("强制清除");
        }
        
        final Dialog mDialog = new Dialog(getContext(), R.style.ActionSheetDialogStyle);
        Window dialogWindow = mDialog.getWindow();
        dialogWindow.setContentView(sheetView);
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialogWindow.setWindowAnimations(R.style.dialogAnim);
        mDialog.setCanceledOnTouchOutside(false);
        
        // Retry does not resend the request directly; performClick on the deletion row opens a
        // fresh confirmation dialog that the user must confirm again.
        tv_cancel.setOnClickListener(view -> {
            mDialog.dismiss();
            // 重新执行注销操作
            layout_cancellation.performClick();
        });
        // Forced clearing removes only local data, so the account still exists on the server after
        // this path.
        tv_confirm.setOnClickListener(view -> {
            Toast.makeText(getContext(), "已强制清除本地数据", Toast.LENGTH_SHORT).show();
            mDialog.dismiss();
            clearUserDataAndExit();
        });
        mDialog.show();
    }
    
    /**
     * 显示更新对话框
     */
    private void showUpdateDialog(@NonNull AppUpdateManager.VersionInfo versionInfo) {
        // Update prompt for a manual check: the title reflects getForceUpdate(), and the "no more
        // today" checkbox is hidden in both branches, while the "later" button disappears only for
        // forced updates.
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View sheetView = layoutInflater.inflate(R.layout.dialog_app_update, null);
        
        TextView tvUpdateTitle = sheetView.findViewById(R.id.tvUpdateTitle);
        TextView tvVersionInfo = sheetView.findViewById(R.id.tvVersionInfo);
        TextView tvUpdateLog = sheetView.findViewById(R.id.tvUpdateLog);
        CheckBox cbNoMoreToday = sheetView.findViewById(R.id.cbNoMoreToday);
        Button btnLater = sheetView.findViewById(R.id.btnLater);
        Button btnUpdate = sheetView.findViewById(R.id.btnUpdate);
        
        // 设置标题和版本信息
        tvUpdateTitle.setText(versionInfo.getForceUpdate() ? "重要更新" : "发现新版本");
        tvVersionInfo.setText("v" + versionInfo.getVersionName() + " 可用 (当前: v1.5.5)");
        tvUpdateLog.setText(versionInfo.getUpdateLog());
        
        // 主动检查时不显示复选框，强制更新时再隐藏"稍后"按钮
        if (versionInfo.getForceUpdate()) {
            cbNoMoreToday.setVisibility(View.GONE);
            btnLater.setVisibility(View.GONE);
        } else {
            cbNoMoreToday.setVisibility(View.GONE);
        }
        
        final Dialog mDialog = new Dialog(getContext(), R.style.ActionSheetDialogStyle);
        Window dialogWindow = mDialog.getWindow();
        dialogWindow.setContentView(sheetView);
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        
        // A forced update cannot be closed by outside touch or the back key, and with "later"
        // hidden, only starting the download remains.
        mDialog.setCanceledOnTouchOutside(!versionInfo.getForceUpdate());
        mDialog.setCancelable(!versionInfo.getForceUpdate());
        
        // 设置按钮事件
        btnLater.setOnClickListener(v -> mDialog.dismiss());
        
        btnUpdate.setOnClickListener(v -> {
            // 检查安装权限（Android 8.0+）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!requireActivity().getPackageManager().canRequestPackageInstalls()) {
                    // 没有安装权限，引导用户开启
                    Toast.makeText(getContext(), "请允许安装未知来源应用", Toast.LENGTH_SHORT).show();
                    
                    // 跳转到设置页面
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                            .setData(Uri.parse("package:" + requireActivity().getPackageName()));
                    startActivity(intent);
                    return;
                }
            }
            
            // 使用内置的APK下载管理器进行下载
            Toast.makeText(getContext(), "开始下载更新...", Toast.LENGTH_SHORT).show();
            // Download goes through ApkDownloadManager.INSTANCE with the URL and version name from
            // the check result and null as the last argument.
            ApkDownloadManager.INSTANCE.downloadApk(requireActivity(), 
                versionInfo.getDownloadUrl(), 
                versionInfo.getVersionName(), 
                null);
            
            // An optional update closes the dialog once the download starts, while a forced one
            // keeps it on screen.
            if (!versionInfo.getForceUpdate()) {
                mDialog.dismiss();
            }
        });
        
        mDialog.show();
    }
    
    /**
     * 显示联系客服对话框
     */
    private void showContactServiceDialog() {
        // Contact sheet offering to copy the QQ number or to open a chat through the mqqwpa
        // scheme; touching outside closes it, unlike the logout and deletion sheets.
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View sheetView = layoutInflater.inflate(R.layout.dialog_contact_service, null);
        TextView tvQqNumber = sheetView.findViewById(R.id.tv_qq_number);
        TextView btnCopyQq = sheetView.findViewById(R.id.btn_copy_qq);
        TextView btnOpenQq = sheetView.findViewById(R.id.btn_open_qq);
        TextView btnCancel = sheetView.findViewById(R.id.btn_cancel);
        
        // 设置QQ号码
        String qqNumber = "123456789";
        tvQqNumber.setText("QQ: " + qqNumber);
        
        final Dialog mDialog = new Dialog(getContext(), R.style.ActionSheetDialogStyle);
        Window dialogWindow = mDialog.getWindow();
        dialogWindow.setContentView(sheetView);
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialogWindow.setWindowAnimations(R.style.dialogAnim);
        mDialog.setCanceledOnTouchOutside(true);
        
        // 复制QQ号码
        btnCopyQq.setOnClickListener(v -> {
            // The number is placed on the system clipboard as plain text labelled "QQ号", and the
            // sheet closes.
            ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("QQ号", qqNumber);
            clipboardManager.setPrimaryClip(clipData);
            Toast.makeText(getContext(), "QQ号已复制到剪贴板", Toast.LENGTH_SHORT).show();
            mDialog.dismiss();
        });
        
        // 打开QQ
        btnOpenQq.setOnClickListener(v -> {
            // startActivity throws ActivityNotFoundException when no installed app handles the
            // URI; the catch shows a toast and leaves the sheet open so the number can still be
            // copied.
            try {
                // 跳转到QQ客服聊天
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=" + qqNumber));
                startActivity(intent);
                mDialog.dismiss();
            } catch (Exception e) {
                Toast.makeText(getContext(), "未安装QQ，请复制QQ号手动添加", Toast.LENGTH_LONG).show();
            }
        });
        
        // 取消
        btnCancel.setOnClickListener(v -> mDialog.dismiss());
        
        mDialog.show();
    }
    
    /**
     * 带冷却机制的登录提示
     */
    private void showLoginHintWithCooldown() {
        // Returns at once when the fragment has no context.
        if (getContext() == null) return;
        
        // checkAndMark with the "login_hint" key decides whether the toast may show now; when it
        // returns false the hint is skipped, but callers still open the login page, so only the
        // toast is throttled.
        if (DialogCooldownManager.checkAndMark(getContext(), "login_hint")) {
            Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
        } else {
            Log.d("MsgFragment", "登录提示在冷却中，跳过显示");
        }
    }
}
