package com.example.zuizhongban.bean;

/**
 * 支付宝下单接口 /getAliPay 的返回
 */
public class AliPayBean {
    // 支付宝订单信息, 交给 PayTask.payV2
    public String data;
}
