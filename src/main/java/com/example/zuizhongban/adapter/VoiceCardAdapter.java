/*
 * Binds each MainBean to one voice card: the name, a fixed hint text, the avatar loaded through
 * ImageUtil, and a selection border and indicator that follow isSelect(). The sample button does
 * not play audio itself. It posts a PlaySoundEvent on the default EventBus, which SoundService
 * receives and plays on the main thread. Selection is only read here, so the list owner must
 * change isSelect() and refresh the row to move the highlight.
 */
package com.example.zuizhongban.adapter;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.example.zuizhongban.R;
import com.example.zuizhongban.bean.MainBean;
import com.example.zuizhongban.flow.PlaySoundEvent;
import com.example.zuizhongban.util.ImageUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 角色卡片适配器
 */
public class VoiceCardAdapter extends BaseQuickAdapter<MainBean, BaseViewHolder> {
    public VoiceCardAdapter(int layoutResId, List<MainBean> data) {
        super(layoutResId, data);
    }

    /**
     * Rows are recycled, so both the visible and the gone branch must run on every bind; otherwise
     * a reused view would keep the border of the item it showed before.
     */
    @Override
    protected void convert(BaseViewHolder helper, MainBean item) {
        // 设置角色名称
        helper.setText(R.id.tv_voice_name, item.getName());

        // 设置描述文字，提示用户角色卡片的功能
        helper.setText(R.id.tv_voice_desc, "点击选择此声音");

        // 使用ImageUtil加载角色头像
        ImageView ivAvatar = helper.getView(R.id.iv_avatar);
        // Called on every bind, so a recycled ImageView is given the new item's picture each time.
        ImageUtil.setImage(item.getPic(), ivAvatar);

        // 选中状态处理
        if (item.isSelect()) {
            // 只有状态发生变化时才更新UI
            if (helper.getView(R.id.view_selected_border).getVisibility() != View.VISIBLE) {
                helper.getView(R.id.view_selected_border).setVisibility(View.VISIBLE);
            }
            if (helper.getView(R.id.iv_selected_indicator).getVisibility() != View.VISIBLE) {
                helper.getView(R.id.iv_selected_indicator).setVisibility(View.VISIBLE);
            }
        } else {
            // 只有状态发生变化时才更新UI
            if (helper.getView(R.id.view_selected_border).getVisibility() != View.GONE) {
                helper.getView(R.id.view_selected_border).setVisibility(View.GONE);
            }
            if (helper.getView(R.id.iv_selected_indicator).getVisibility() != View.GONE) {
                helper.getView(R.id.iv_selected_indicator).setVisibility(View.GONE);
            }
        }

        // 音效试听按钮点击事件
        helper.getView(R.id.iv_play_sample).setOnClickListener(v -> {
            // A null or empty sample URL posts nothing; posting a null URL would instead make
            // SoundService release its current player rather than play.
            if (item.getVoice_listen() != null && !item.getVoice_listen().isEmpty()) {
                EventBus.getDefault().post(new PlaySoundEvent(item.getVoice_listen()));
            }
        });
    }
}
