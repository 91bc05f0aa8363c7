/*
 * User profile record whose public fields are filled directly, plus read-only helpers that derive
 * labels from them. A login_type of exactly "wechat" switches the name, avatar and unique-id logic
 * to the WeChat fields. The isAdmin flag and vip == 1 decide privilege checks and status labels,
 * and isAdmin is always tested first. The device fields are joined into short or full device
 * strings. No method changes any field.
 */
package com.example.zuizhongban.bean;

/**
 * 用户详细信息数据模型类
 * 
 * 功能说明：
 * - 存储用户的详细信息数据
 * - 支持普通用户和微信用户两种类型
 * - 支持VIP状态和管理员状态显示
 */
public class UserDetaiBean {

    /**
     * 用户ID - 用户的唯一标识符
     */
    public int id;
    
    /**
     * 普通用户用户名
     */
    public String name;
    
    /**
     * 普通用户密码
     */
    public String pwd;
    
    /**
     * 普通用户昵称
     */
    public String nick;
    
    /**
     * 性别
     */
    public int sex;
    
    /**
     * VIP状态 - 1:VIP用户
     */
    public int vip;
    
    /**
     * VIP到期日期
     */
    public String vip_date;
    
    /**
     * 权限标识
     */
    public String authon;
    
    /**
     * 是否为管理员
     */
    public boolean isAdmin;
    
    // 微信用户相关字段
    
    /**
     * 登录类型 - "wechat"表示微信登录
     * 用于区分微信用户和普通用户
     */
    public String login_type;
    
    /**
     * 微信用户唯一标识 - 微信用户的OpenID
     */
    public String openid;
    
    /**
     * 微信平台唯一标识 - 微信用户的UnionID
     */
    public String unionid;
    
    /**
     * 微信昵称 - 微信用户的显示名称
     */
    public String wechat_nickname;
    
    /**
     * 微信头像URL - 微信用户的头像地址
     */
    public String wechat_avatar;
    
    /**
     * 用户所在国家
     */
    public String country;
    
    /**
     * 用户所在省份
     */
    public String province;
    
    /**
     * 用户所在城市
     */
    public String city;
    
    /**
     * 创建时间 - 用户账号创建的时间戳
     */
    public long created_time;
    
    /**
     * 更新时间 - 用户信息最后更新的时间戳
     */
    public long updated_time;
    
    // 登录设备信息相关字段
    
    /**
     * 登录设备品牌
     */
    public String device_brand;
    
    /**
     * 登录设备型号
     */
    public String device_model;
    
    /**
     * Android版本
     */
    public String device_android_version;
    
    /**
     * API级别
     */
    public int device_api_level;
    
    /**
     * 设备指纹
     */
    public String device_fingerprint;
    
    /**
     * 获取显示用的用户名
     * 根据用户类型返回合适的显示名称
     * 
     * @return 用户显示名称
     */
    public String getDisplayName() {
        // 微信用户优先使用微信昵称
        if ("wechat".equals(login_type) && wechat_nickname != null && !wechat_nickname.isEmpty()) {
            // The check is case-sensitive, so any other login_type falls through to nick and then
            // to name, and name itself may be null.
            return wechat_nickname;
        }
        // 普通用户使用昵称或用户名
        if (nick != null && !nick.isEmpty()) {
            return nick;
        }
        // 默认使用用户名
        return name;
    }
    
    /**
     * 获取完整的显示名称（用于用户个人资料显示）
     * 
     * @return 完整显示名称
     */
    public String getProfileDisplayName() {
        if ("wechat".equals(login_type)) {
            // WeChat users show id plus nick, not wechat_nickname: id 5 with nick null gives "ID:5
            // (微信用户)", and an empty nick gives "ID:5 ()" because only null falls back.
            return "ID:" + id + " (" + (nick != null ? nick : "微信用户") + ")";
        } else {
            return nick != null && !nick.isEmpty() ? nick : name;
        }
    }
    
    /**
     * 获取头像URL
     * 
     * @return 头像URL，如果没有则返回null
     */
    public String getAvatarUrl() {
        // Non-WeChat users get null even when wechat_avatar is set, so callers must handle null.
        if ("wechat".equals(login_type) && wechat_avatar != null && !wechat_avatar.isEmpty()) {
            return wechat_avatar;
        }
        return null;
    }
    
    /**
     * 判断是否为微信用户
     * 
     * @return true表示微信用户，false表示普通用户
     */
    public boolean isWechatUser() {
        // A "wechat" login_type with a null or empty openid still counts as an ordinary user.
        return "wechat".equals(login_type) && openid != null && !openid.isEmpty();
    }
    
    /**
     * 获取用户唯一标识
     * 
     * @return 用户的唯一标识符
     */
    public String getUniqueId() {
        // Ordinary users fall back to the numeric id as text, for example id 42 gives "42".
        return isWechatUser() ? openid : String.valueOf(id);
    }
    
    /**
     * 判断是否为管理员用户
     * 
     * @return true表示管理员，false表示普通用户
     */
    public boolean isAdminUser() {
        return isAdmin;
    }
    
    /**
     * 判断是否为纯VIP用户（非管理员）
     * 
     * @return true表示纯VIP用户，false表示其他用户
     */
    public boolean isPureVipUser() {
        // Only the exact value 1 counts as VIP; any other number is treated as non-VIP.
        return vip == 1 && !isAdmin;
    }
    
    /**
     * 判断是否有VIP权限（包括管理员）
     * 
     * @return true表示有VIP权限，false表示普通用户
     */
    public boolean hasVipPrivileges() {
        // An admin passes even with vip 0.
        return isAdmin || vip == 1;
    }
    
    /**
     * 获取登录设备信息字符串
     * 
     * @return 设备品牌和型号信息，如果都为空则返回"未知设备"
     */
    public String getDeviceInfo() {
        // Only null is tested, so an empty brand or model still goes into the result; brand set
        // with model null returns just the brand.
        if (device_brand != null && device_model != null) {
            return device_brand + " " + device_model;
        } else if (device_model != null) {
            return device_model;
        } else if (device_brand != null) {
            return device_brand;
        }
        return "未知设备";
    }
    
    /**
     * 获取完整的设备信息字符串
     * 
     * @return 包含所有设备信息的完整字符串
     */
    public String getFullDeviceInfo() {
        StringBuilder info = new StringBuilder();
        
        // 设备品牌和型号
        if (device_brand != null && device_model != null) {
            // Unlike getDeviceInfo, a brand with no model is left out here. With model null,
            // version "13" and level 33, the result is "Android 13 | API 33".
            info.append(device_brand).append(" ").append(device_model);
        } else if (device_model != null) {
            info.append(device_model);
        }
        
        // Android版本
        if (device_android_version != null) {
            // The separator goes in only when text already precedes it, so the output never starts
            // with " | ".
            if (info.length() > 0) info.append(" | ");
            info.append("Android ").append(device_android_version);
        }
        
        // API级别
        if (device_api_level > 0) {
            if (info.length() > 0) info.append(" | ");
            info.append("API ").append(device_api_level);
        }
        
        return info.length() > 0 ? info.toString() : "未知设备";
    }
    
    /**
     * 是否有设备信息
     * 
     * @return true表示包含设备信息，false表示无设备信息
     */
    public boolean hasDeviceInfo() {
        // Any one of the four fields is enough, and a brand alone also counts.
        return device_brand != null || device_model != null || 
               device_android_version != null || device_api_level > 0;
    }
    
    /**
     * 获取用户类型描述
     * 
     * @return 用户类型描述字符串
     */
    public String getUserTypeDescription() {
        // Admin is checked before vip, so an admin with vip 1 is labelled 管理员.
        if (isAdmin) {
            return "管理员";
        } else if (vip == 1) {
            return "VIP会员";
        } else {
            return "普通用户";
        }
    }
    
    /**
     * 获取详细的用户状态文字描述
     * 
     * @return 详细的用户状态和权限描述
     */
    public String getDetailedUserStatus() {
        if (isAdmin) {
            return "管理员(永久会员)";
        } else if (vip == 1) {
            // vip_date is inserted exactly as stored and is not parsed; null and empty both give
            // the no-expiry text.
            String expireInfo = (vip_date != null && !vip_date.isEmpty()) ? 
                              "到期时间: " + vip_date : "无到期时间";
            return "VIP会员(" + expireInfo + ")";
        } else {
            return "普通用户";
        }
    }
}
