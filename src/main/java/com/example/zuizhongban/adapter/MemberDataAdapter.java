/*
 * Binds each VIP plan to a row with its name, a yen-prefixed price and its date text, and sets the
 * row's selected state from the plan's select flag.
 */
package com.example.zuizhongban.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.example.zuizhongban.R;
import com.example.zuizhongban.bean.VipBean;

import java.util.List;

/**
 * 会员套餐列表
 */
public class MemberDataAdapter extends BaseQuickAdapter<VipBean, BaseViewHolder> {

    public MemberDataAdapter(int layoutResId, List<VipBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, VipBean item) {
        helper.setText(R.id.tv_item_name, item.name);
        helper.setText(R.id.tv_price, "￥" + formatPrice(item.price));
        helper.setText(R.id.tv_data, item.date);
        // 选中的套餐高亮
        helper.itemView.setSelected(item.select);
    }

    /**
     * Whole-number prices drop the decimal part: 30.0 shows as "30", while 29.9 fails the cast
     * check and falls back to Double's own text, "29.9".
     */
    private String formatPrice(double price) {
        if (price == (long) price) {
            return String.valueOf((long) price);
        }
        return String.valueOf(price);
    }
}
