/*
 * Binds each voice character in the floating-window list to its row: name text, avatar loaded by
 * Glide through ImageUtil, and a check mark shown only when the item's local select flag is set.
 */
package com.example.zuizhongban.adapter;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.example.zuizhongban.R;
import com.example.zuizhongban.bean.MainBean;
import com.example.zuizhongban.util.ImageUtil;

import java.util.List;

/**
 * 悬浮窗角色列表适配器
 */
public class MainAdapter extends BaseQuickAdapter<MainBean, BaseViewHolder> {
    public MainAdapter(int layoutResId, List<MainBean> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, MainBean item) {
        // 角色名称
        helper.setText(R.id.tv_item_name, item.getName());

        // 角色头像
        ImageView iv = helper.getView(R.id.iv);
        // ImageUtil returns without loading when the view is null, so a row layout lacking iv just
        // shows no avatar.
        ImageUtil.setImage(item.getPic(), iv);

        // 选中标记
        helper.getView(R.id.iv_select).setVisibility(item.isSelect() ? View.VISIBLE : View.GONE);
    }
}
