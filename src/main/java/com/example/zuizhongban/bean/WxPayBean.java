/*
 * Public string fields parsed from the WeChat Pay order response.
 */
package com.example.zuizhongban.bean;

/**
 * 微信下单接口 /getWxPay 的返回
 */
public class WxPayBean {
    public String appid;
    public String partnerId;
    public String prepayId;
    public String packageVal;
    public String nonceStr;
    public String timestamp;
    public String sign;
}
