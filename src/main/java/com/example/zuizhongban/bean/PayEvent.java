package com.example.zuizhongban.bean;

/**
 * 微信支付成功事件
 */
public class PayEvent {
}
