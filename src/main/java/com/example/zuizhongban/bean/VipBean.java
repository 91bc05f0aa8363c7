package com.example.zuizhongban.bean;

/**
 * 会员套餐数据
 */
public class VipBean {

    /**
     * Plain public fields with no validation; price and duration are 0 when unset.
     */
    public int id;
    public boolean select;
    public String name;
    public String date;
    // 套餐描述
    public String description;
    // 价格
    public double price;
    // 有效期时长（单位由 unit 决定）
    public int duration;
    // 单位
    public String unit;
}
