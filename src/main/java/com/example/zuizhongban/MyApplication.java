/*
 * Application class that holds the logged-in user as static state and prepares app-wide services.
 * attachBaseContext installs MultiDex and tries to load a native library. onCreate then sets the
 * EasyHttp base URL and restores the saved user from shared preferences under "user". An account
 * whose name is in a fixed admin list, or that is flagged isAdmin, has admin and permanent-VIP
 * values forced onto mUserData. The ad SDK starts only on request, and only after the privacy flag
 * "fi" is true.
 */
package com.example.zuizhongban;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.example.zuizhongban.ad.TTAdManagerHolder;
import com.example.zuizhongban.bean.UserDetaiBean;
import com.example.zuizhongban.signin.SignInVipManager;
import com.example.zuizhongban.util.AppActivityManager;
import com.example.zuizhongban.util.SharePreferenceUtils;
import com.google.gson.Gson;
import com.zhouyou.http.EasyHttp;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class MyApplication extends Application {
    /**
     * The current user for the whole process. It is null until a login or a successful restore,
     * and screens such as MainActivity assign it directly.
     */
    public static UserDetaiBean mUserData;
    public static UserBean mUserBean;

    /**
     * The same key that MainActivity's privacy dialog sets to true on confirm.
     */
    private static final String KEY_PRIVACY_AGREED = "fi";

    private static final String PANGLE_APP_ID = "YOUR_PANGLE_APP_ID";
    private static final String PANGLE_SPLASH_SLOT_ID = "YOUR_PANGLE_SPLASH_SLOT_ID";
    private static final String PANGLE_REWARD_SLOT_ID = "YOUR_PANGLE_REWARD_SLOT_ID";
    
    // 管理员手机号列表
    private static final java.util.List<String> ADMIN_PHONE_NUMBERS = java.util.Arrays.asList(
        "13800000001",
        "13800000002",
        "13800000003",
        "13800000004",
        "13800000005",
        "13800000006"
    );
    
    /**
     * 检查是否是管理员手机号
     * @param phoneNumber 手机号
     * @return 是否是管理员
     */
    public static boolean isAdminPhoneNumber(String phoneNumber) {
        // An exact string match through List.contains. null returns false, because the list holds
        // no null entry.
        return ADMIN_PHONE_NUMBERS.contains(phoneNumber);
    }
    
    /**
     * 确保管理员权限 - 对于管理员账号，确保所有权限都正确设置
     */
    public static void ensureAdminPrivileges() {
        // Either an admin name or an existing isAdmin flag qualifies, so once the flag is set, the
        // account keeps admin values whatever its name.
        if (mUserData != null && (isAdminPhoneNumber(mUserData.name) || mUserData.isAdmin)) {
            Log.e("AdminCheck", "确保管理员权限: 设置前 isAdmin=" + mUserData.isAdmin + 
                ", vip=" + mUserData.vip + ", vip_date=" + mUserData.vip_date);
            
            // 设置管理员标识
            mUserData.isAdmin = true;
            
            // 强制设置为永久VIP - 无论后端返回什么
            mUserData.vip = 1;
            mUserData.vip_date = "2099-12-31 23:59:59";
            
            Log.e("AdminCheck", "管理员权限确认(自动永久会员): 设置后 isAdmin=" + mUserData.isAdmin + 
                ", vip=" + mUserData.vip + ", vip_date=" + mUserData.vip_date);
        }
    }
    
    /**
     * 保存用户数据到本地缓存
     * @param context 上下文
     */
    public static void saveUserDataToLocal(Context context) {
        // Does nothing when no user is held.
        if (mUserData != null) {
            // 确保保存前管理员权限正确
            if (mUserData.isAdmin || isAdminPhoneNumber(mUserData.name)) {
                ensureAdminPrivileges();
            }

            // 保存用户数据
            String userData = new Gson().toJson(mUserData);
            Log.e("AdminCheck", "保存到本地的用户数据: " + userData);
            // Overwrites the same "user" entry that MainActivity writes on login, now with admin
            // values applied, so a restart restores them.
            SharePreferenceUtils.put(context, "user", userData);
            
            // 更新签到会员信息
            SignInVipManager.onUserLogin(mUserData);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before any class from a secondary dex is loaded.
        MultiDex.install(this);
        
        // 在attachBaseContext中加载本地SDK库
        try {
            android.util.Log.i("MyApplication", "尝试加载穿山甲SDK本地库");
            // A load failure is only logged, and startup continues.
            System.loadLibrary("pangleflipped");
            android.util.Log.i("MyApplication", "成功加载libpangleflipped.so");
        } catch (UnsatisfiedLinkError e) {
            android.util.Log.e("MyApplication", "加载libpangleflipped.so失败: " + e.getMessage(), e);
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        // 只初始化EasyHttp，暂不初始化微信API和穿山甲SDK
        EasyHttp.init(this);
        // Relative request paths resolve against this base URL. Debug logging follows
        // BuildConfig.DEBUG, which is false in this build.
        EasyHttp.getInstance()
                          .setBaseUrl(Constants.host("http://203.0.113.20:9081/"))
                .debug("EasyHttp", BuildConfig.DEBUG);

        // 尝试从本地加载用户数据，不进行SDK初始化
        loadUserDataFromLocal();
        // Runs last in onCreate, after HTTP setup and the user restore.
        com.example.zuizhongban.voice.VoicePackCacheInitializer.INSTANCE.initialize(this);
}
    
    /**
     * 从本地加载用户数据
     */
    private void loadUserDataFromLocal() {
        // Defaults to an empty string, so a first launch with nothing saved skips parsing.
        String userDataJson = (String) SharePreferenceUtils.get(this, "user", "");
        if (userDataJson != null && !userDataJson.isEmpty()) {
            try {
                // Corrupt saved JSON throws here. The catch only logs it, so mUserData stays
                // unset.
                mUserData = new Gson().fromJson(userDataJson, UserDetaiBean.class);
                Log.e("AdminCheck", "从本地加载的用户数据: " + userDataJson);
                
                // 确认管理员权限
                if (mUserData != null && mUserData.name != null && isAdminPhoneNumber(mUserData.name)) {
                    // At load time only the name is checked, so an account flagged isAdmin but
                    // absent from the list keeps its saved values.
                    Log.e("AdminCheck", "检测到管理员手机号: " + mUserData.name);
                    // 确保管理员权限 - 强制设为永久VIP
                    ensureAdminPrivileges();
                }
            } catch (Exception e) {
                Log.e("AdminCheck", "加载用户数据失败: " + e.getMessage());
            }
        }
    }
    
    /**
     * 检查用户是否已同意隐私政策
     * @return true表示用户已同意隐私政策，false表示未同意
     */
    public boolean isPrivacyAgreed() {
        Object agreedObj = SharePreferenceUtils.get(this, KEY_PRIVACY_AGREED, false);
        // Anything other than a stored Boolean counts as not agreed, including a missing key,
        // which returns the false default.
        return agreedObj instanceof Boolean ? (Boolean) agreedObj : false;
    }
    
    /**
     * 按需初始化穿山甲SDK
     * 只有在需要显示广告时才调用此方法
     */
    public void initPangleSdkIfNeeded() {
        // 检查用户是否已同意隐私政策
        if (!isPrivacyAgreed()) {
            android.util.Log.w("MyApplication", "用户未同意隐私政策，暂不初始化穿山甲SDK");
            return;
        }
        
        // ensureInit takes a Kotlin Function1, so the Java callback implements invoke and must
        // return Unit.INSTANCE. The init result is only logged.
        TTAdManagerHolder.INSTANCE.ensureInit(getApplicationContext(), new Function1<Boolean, Unit>() {
            @Override
            public Unit invoke(Boolean success) {
                android.util.Log.i("MyApplication", "穿山甲SDK初始化结果: " + success);
                return Unit.INSTANCE;
            }
        });
    }
    
    /**
     * 获取穿山甲SDK的App ID
     * @return 应用ID
     */
    public String getPangleAppId() {
        return PANGLE_APP_ID;
    }
    
    /**
     * 获取穿山甲SDK的开屏广告slot ID
     * @return 开屏广告slot ID
     */
    public String getPangleSplashSlotId() {
        return PANGLE_SPLASH_SLOT_ID;
    }
    
    /**
     * 获取穿山甲SDK的激励视频广告slot ID
     * @return 激励视频广告slot ID
     */
    public String getPangleRewardSlotId() {
        return PANGLE_REWARD_SLOT_ID;
    }
    
    /**
     * 获取穿山甲SDK的应用名称
     * @return 应用名称
     */
    public String getPangleAppName() {
        // Reads the app_name string resource, so it follows the current locale.
        return getString(R.string.app_name);
    }

    /**
     * Delegates closing every tracked activity to AppActivityManager. The three log lines only
     * mark the call.
     */
    public static void exitApp() {
        android.util.Log.d("MyApplication", "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        android.util.Log.d("MyApplication", "\u2551          \u8c03\u7528 MyApplication.exitApp()      \u2551");
        android.util.Log.d("MyApplication", "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");
        
        try {
            // 使用AppActivityManager关闭所有Activity
            AppActivityManager.getInstance().exitApp();
        } catch (Exception e) {
            android.util.Log.e("MyApplication", "exitApp异常: " + e.getMessage(), e);
            
            // 关闭失败时直接结束进程
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    // 获取当前Activity数量
    public static int getActivityCount() {
        // The count is kept by AppActivityManager, not by this class.
        return AppActivityManager.getInstance().getActivityCount();
    }

    public static int authon;

    public static boolean isCe;
}
