/*
 * Drives a RecyclerView list of saved voice recordings. Each VoiceHistoryBean is bound to a row
 * showing its name, duration, size, save time, file status and any recognized text, and audio
 * plays through one MediaPlayer shared by all rows. On a row tap, the handler reads the item's
 * current adapter position, then either acts in place (inline rename, text expand/collapse,
 * play/pause) or calls an OnItemActionListener set by the host. Two pieces of position-keyed
 * state, currentPlayingPosition and expandedPositions, are kept in step by updateData and
 * removeItem and read back on every bind. release frees the player and sets the field to null.
 */
package com.example.zuizhongban.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.example.zuizhongban.R;
import com.example.zuizhongban.bean.VoiceHistoryBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One MediaPlayer, created in the constructor, serves the whole adapter, so at most one recording
 * plays at a time; starting a row stops whichever row was playing.
 */
public class VoiceHistoryAdapter extends RecyclerView.Adapter<VoiceHistoryAdapter.ViewHolder> {

    /**
     * Used to inflate rows, show toasts, read colors and reach the input method service.
     */
    private Context context;
    /**
     * The constructor stores the list it is given as is, while updateData replaces it with a new
     * ArrayList; removeItem mutates whichever list is current.
     */
    private List<VoiceHistoryBean> historyList;
    private MediaPlayer mediaPlayer;
    /**
     * Adapter index of the row whose audio is playing, or -1 when none; setPlayButtonState shows
     * the pause icon only when this matches and the player reports it is playing.
     */
    private int currentPlayingPosition = -1;
    private OnItemActionListener actionListener;
    /**
     * Indexes of rows whose recognized text is fully shown. It is keyed by position rather than by
     * item, so it is cleared when the data is replaced and shifted by removeItem.
     */
    private Set<Integer> expandedPositions = new HashSet<>(); // 用于跟踪展开状态

    // 接口定义
    public interface OnItemActionListener {
        /**
         * Callbacks are fired from the row handlers below with the item and the adapter position
         * looked up at click time.
         */
        void onItemClick(VoiceHistoryBean history, int position);
        void onPlayClick(VoiceHistoryBean history, int position);
        void onRenameClick(VoiceHistoryBean history, int position);
        void onDeleteClick(VoiceHistoryBean history, int position);
        /**
         * The two sending callbacks fire only when the item's exists flag is true; otherwise a
         * toast is shown instead.
         */
        void onSendToWechatClick(VoiceHistoryBean history, int position);
        void onSendToQQClick(VoiceHistoryBean history, int position);
        void onRecognizeTextClick(VoiceHistoryBean history, int position);
    }

    public VoiceHistoryAdapter(Context context, List<VoiceHistoryBean> historyList) {
        this.context = context;
        this.historyList = historyList;
        // Listeners are attached right after creation, so completion and error callbacks reset the
        // play state for every later playback.
        this.mediaPlayer = new MediaPlayer();
        setupMediaPlayer();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets the RecyclerView add the row itself while the
        // parent's layout params still apply.
        View view = LayoutInflater.from(context).inflate(R.layout.item_voice_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // bind receives the position because play state and expansion state are both looked up by
        // position.
        VoiceHistoryBean item = historyList.get(position);
        holder.bind(item, position);
    }

    @Override
    public int getItemCount() {
        return historyList.size();
    }

    /**
     * 更新数据
     */
    public void updateData(List<VoiceHistoryBean> newHistoryList) {
        // Any exception while swapping data is logged and swallowed, leaving whatever state had
        // been reached by then.
        try {
            // The playing row is looked up again by id in the new list; if it is gone, it stops.
            String playingId = currentPlayingPosition >= 0 && currentPlayingPosition < historyList.size()
                    ? historyList.get(currentPlayingPosition).getId() : null;
            // Null input becomes an empty list; a non-null list is copied, so later edits to the
            // caller's list do not reach the adapter until updateData runs again.
            if (newHistoryList != null) {
                this.historyList = new ArrayList<>(newHistoryList);
            } else {
                this.historyList = new ArrayList<>();
            }

            // The loop has no break, so if several items share the id the last match wins.
            // Example: old row 2 had id "a" and the new list has "a" at index 5, so playback
            // continues and row 5 shows the pause icon.
            currentPlayingPosition = -1;
            for (int i = 0; playingId != null && i < historyList.size(); i++) {
                if (playingId.equals(historyList.get(i).getId())) {
                    currentPlayingPosition = i;
                }
            }
            // The player is stopped and reset only when a row was playing and its id no longer
            // appears; when nothing was playing the player is left untouched.
            if (playingId != null && currentPlayingPosition == -1 && mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }

            // 清除展开状态
            expandedPositions.clear();

            // A full rebind is used because every row may have moved; rows are redrawn collapsed
            // and with the play icon matching the new index.
            notifyDataSetChanged();

            android.util.Log.d("VoiceHistoryAdapter", "更新数据成功，当前记录数: " + historyList.size());
        } catch (Exception e) {
            android.util.Log.e("VoiceHistoryAdapter", "更新数据失败", e);
        }
    }

    /**
     * 移除指定位置的项目
     */
    public void removeItem(int position) {
        try {
            // Out-of-range positions, including -1 and the list size itself, only log a warning
            // and leave the list unchanged.
            if (position >= 0 && position < historyList.size()) {
                VoiceHistoryBean removedItem = historyList.get(position);
                // The playing row's own audio stops with it; a playing row below moves up by one.
                if (position == currentPlayingPosition) {
                    // stopPlaying clears the index and rebinds all rows, but only if the player is
                    // actually playing at this moment.
                    stopPlaying();
                } else if (position < currentPlayingPosition) {
                    currentPlayingPosition--;
                }
                historyList.remove(position);

                // 移除并调整展开状态
                expandedPositions.remove(position);
                // Entries above the removed row keep their index and those below move up by one.
                // Example: expanded {1, 4}, removing position 2 leaves {1, 3}.
                Set<Integer> newExpandedPositions = new HashSet<>();
                for (Integer expandedPos : expandedPositions) {
                    if (expandedPos > position) {
                        newExpandedPositions.add(expandedPos - 1);
                    } else {
                        newExpandedPositions.add(expandedPos);
                    }
                }
                expandedPositions = newExpandedPositions;

                // notifyItemRemoved animates the removal. The range change rebinds rows from the
                // removed position on, so the positions they were bound with, used by
                // setPlayButtonState and setupRecognitionUI, match the shifted list.
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, historyList.size());

                android.util.Log.d("VoiceHistoryAdapter", "移除项目成功: " + removedItem.getDisplayName());
            } else {
                android.util.Log.w("VoiceHistoryAdapter", "无效的删除位置: " + position + ", 列表大小: " + historyList.size());
            }
        } catch (Exception e) {
            android.util.Log.e("VoiceHistoryAdapter", "移除项目失败", e);
        }
    }

    /**
     * 停止播放
     */
    public void stopPlaying() {
        // Acts only while playing; a paused or idle player leaves currentPlayingPosition and the
        // rows as they are.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            currentPlayingPosition = -1;
            // A full rebind is used because the old index has just been cleared, so no single row
            // can be targeted.
            notifyDataSetChanged();
        }
    }

    /**
     * 设置媒体播放器
     */
    private void setupMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    android.util.Log.d("VoiceHistoryAdapter", "播放完成");
                    // Completion rebinds every row so the pause icon returns to play; the index
                    // must be cleared first because setPlayButtonState reads it.
                    currentPlayingPosition = -1;
                    notifyDataSetChanged();
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    android.util.Log.e("VoiceHistoryAdapter", "播放出错: what=" + what + ", extra=" + extra);
                    Toast.makeText(context, "播放出错", Toast.LENGTH_SHORT).show();
                    currentPlayingPosition = -1;
                    notifyDataSetChanged();
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener for it.
                    return true;
                }
            });
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // After this the field is null. setPlayButtonState, stopPlaying and updateData check for
        // null, so rebinding or refreshing rows afterwards still works.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * 设置动作监听器
     */
    public void setOnItemActionListener(OnItemActionListener listener) {
        // Only one listener is kept; a later call replaces the earlier one, and null turns off
        // every callback-driven action.
        this.actionListener = listener;
    }

    /**
     * ViewHolder类
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once in initViews and reused across binds, so each bind must set
         * every view's state explicitly, or a recycled row keeps the previous item's look.
         */
        private TextView tvDisplayName;
        private TextView tvDuration;
        private TextView tvFileSize;
        private TextView tvSaveTime;
        private TextView tvAiGenerated;
        private ImageView ivFileStatus;
        private TextView tvFileStatus;
        private ImageButton btnPlay;
        private ImageButton btnDelete;
        private ImageButton btnSendWechat;
        private ImageButton btnSendQQ;

        // 标题编辑相关
        private LinearLayout llEditTitle;
        private EditText etDisplayName;
        private ImageButton btnConfirmEdit;
        private ImageButton btnCancelEdit;
        private ImageButton btnEditTitle;

        // 识别文字相关
        private LinearLayout llRecognizedText;
        private TextView tvRecognizedText;
        private ImageButton btnToggleText;
        private LinearLayout llRecognitionStatus;
        private ProgressBar progressRecognition;
        private TextView tvRecognitionStatus;
        private TextView btnRecognize;

        /**
         * Listeners are attached once at creation rather than in bind, so each handler reads the
         * row's position at click time through getAdapterPosition.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            initViews(itemView);
            setupClickListeners();
        }

        private void initViews(View itemView) {
            tvDisplayName = itemView.findViewById(R.id.tv_display_name);
            tvDuration = itemView.findViewById(R.id.tv_duration);
            tvFileSize = itemView.findViewById(R.id.tv_file_size);
            tvSaveTime = itemView.findViewById(R.id.tv_save_time);
            tvAiGenerated = itemView.findViewById(R.id.tv_ai_generated);
            ivFileStatus = itemView.findViewById(R.id.iv_file_status);
            tvFileStatus = itemView.findViewById(R.id.tv_file_status);
            btnPlay = itemView.findViewById(R.id.btn_play);
            btnDelete = itemView.findViewById(R.id.btn_delete);
            btnSendWechat = itemView.findViewById(R.id.btn_send_wechat);
            btnSendQQ = itemView.findViewById(R.id.btn_send_qq);

            // 标题编辑相关
            llEditTitle = itemView.findViewById(R.id.ll_edit_title);
            etDisplayName = itemView.findViewById(R.id.et_display_name);
            btnConfirmEdit = itemView.findViewById(R.id.btn_confirm_edit);
            btnCancelEdit = itemView.findViewById(R.id.btn_cancel_edit);
            btnEditTitle = itemView.findViewById(R.id.btn_edit_title);

            // 识别文字相关
            llRecognizedText = itemView.findViewById(R.id.ll_recognized_text);
            tvRecognizedText = itemView.findViewById(R.id.tv_recognized_text);
            btnToggleText = itemView.findViewById(R.id.btn_toggle_text);
            llRecognitionStatus = itemView.findViewById(R.id.ll_recognition_status);
            progressRecognition = itemView.findViewById(R.id.progress_recognition);
            tvRecognitionStatus = itemView.findViewById(R.id.tv_recognition_status);
            btnRecognize = itemView.findViewById(R.id.btn_recognize);
        }

        private void setupClickListeners() {
            // 整个项目点击事件
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NO_POSITION is returned while the row is being removed or a data change is
                    // awaiting layout, so such clicks are ignored instead of indexing into the
                    // list.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && actionListener != null) {
                        actionListener.onItemClick(historyList.get(position), position);
                    }
                }
            });

            // 编辑标题按钮
            btnEditTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        // Editing is purely visual until confirmEdit; no listener is told when
                        // editing starts.
                        enterEditMode(historyList.get(position));
                    }
                }
            });

            // 确认编辑按钮
            btnConfirmEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        confirmEdit(historyList.get(position), position);
                    }
                }
            });

            // 取消编辑按钮
            btnCancelEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel only swaps the views back. The typed text stays in the EditText and
                    // is overwritten the next time enterEditMode runs.
                    exitEditMode();
                }
            });

            // 回车键确认编辑
            etDisplayName.setOnEditorActionListener((v, actionId, event) -> {
                // Only the keyboard's done action confirms. Returning true consumes it even when
                // the row has no position, and other actions return false so default handling
                // continues.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        confirmEdit(historyList.get(position), position);
                    }
                    return true;
                }
                return false;
            });

            // 播放按钮
            btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        // playAudio chooses between pausing this row, switching from another row,
                        // and starting fresh, based on the shared player's state.
                        playAudio(historyList.get(position), position);
                    }
                }
            });

            // 删除按钮
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && actionListener != null) {
                        // The adapter does not remove the row here; the list changes only if
                        // removeItem or updateData is called later.
                        actionListener.onDeleteClick(historyList.get(position), position);
                    }
                }
            });

            // 识别文字展开/收起按钮
            btnToggleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        // Toggling changes this row's views directly and records the state,
                        // without notifying the adapter.
                        toggleTextExpansion(position);
                    }
                }
            });

            // The WeChat and QQ handlers share the same logic and differ only in the callback. The
            // check uses the bean's stored flag rather than the disk; playAudio is where that flag
            // is refreshed from the file.
            btnSendWechat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && actionListener != null) {
                        VoiceHistoryBean item = historyList.get(position);
                        if (item.isExists()) {
                            actionListener.onSendToWechatClick(item, position);
                        } else {
                            Toast.makeText(context, "文件不存在，无法发送", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            btnSendQQ.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION && actionListener != null) {
                        VoiceHistoryBean item = historyList.get(position);
                        if (item.isExists()) {
                            actionListener.onSendToQQClick(item, position);
                        } else {
                            Toast.makeText(context, "文件不存在，无法发送", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }

        /**
         * 绑定数据
         */
        public void bind(VoiceHistoryBean item, int position) {
            // 🔥 详细日志，用于调试不同录音的识别文字状态
            android.util.Log.d("🎵VoiceHistoryAdapter", "📋 绑定历史记录项 #" + position);
            android.util.Log.d("🎵VoiceHistoryAdapter", "📄 显示名称: " + item.getDisplayName());
            android.util.Log.d("🎵VoiceHistoryAdapter", "\ufffd 文件名: " + item.getFileName());
            android.util.Log.d("🎵VoiceHistoryAdapter", "\ufffd📍 文件路径: " + item.getFilePath());
            android.util.Log.d("🎵VoiceHistoryAdapter", "🕒 保存时间戳: " + item.getSaveTime());
            android.util.Log.d("🎵VoiceHistoryAdapter", "🕒 格式化时间: " + item.getFormattedSaveTime());
            android.util.Log.d("🎵VoiceHistoryAdapter", "🔤 是否有识别文字: " + item.hasRecognizedText());
            if (item.hasRecognizedText()) {
                android.util.Log.d("🎵VoiceHistoryAdapter", "📝 识别文字: [" + item.getRecognizedText() + "]");
            }

            // 基本信息（复用的行不带上一行的编辑框）
            llEditTitle.setVisibility(View.GONE);
            tvDisplayName.setVisibility(View.VISIBLE);
            tvDisplayName.setText(item.getDisplayName());
            tvDuration.setText(item.getFormattedDuration());
            tvFileSize.setText(item.getFormattedFileSize());
            tvSaveTime.setText(item.getFormattedSaveTime());
            // The AI-generated label is made visible for every item, whatever its data.
            tvAiGenerated.setVisibility(View.VISIBLE);

            // 设置文件状态
            setFileStatus(item);

            // 设置播放按钮状态
            setPlayButtonState(position);

            // 设置识别UI状态
            setupRecognitionUI(item, position);

            // 设置发送按钮状态
            setSendButtonsState(item);
        }

        /**
         * 设置识别UI状态
         */
        private void setupRecognitionUI(VoiceHistoryBean item, int position) {
            android.util.Log.d("🎵VoiceHistoryAdapter", "🔧 设置识别UI状态");
            android.util.Log.d("🎵VoiceHistoryAdapter", "📄 文件名: " + item.getDisplayName());
            android.util.Log.d("🎵VoiceHistoryAdapter", "📍 文件路径: " + item.getFilePath());
            android.util.Log.d("🎵VoiceHistoryAdapter", "🕒 保存时间: " + item.getSaveTime());
            android.util.Log.d("🎵VoiceHistoryAdapter", "🔤 是否有识别文字: " + item.hasRecognizedText());

            if (item.hasRecognizedText()) {
                android.util.Log.d("🎵VoiceHistoryAdapter", "📝 识别文字: [" + item.getRecognizedText() + "]");
            }

            // Text is shown only when the flag is set and the text has something besides
            // whitespace. Example: a true flag with text "  " falls to the else branch and hides
            // the whole area.
            if (item.hasRecognizedText() && item.getRecognizedText() != null &&
                    !item.getRecognizedText().trim().isEmpty()) {

                // 有识别文字，显示文字区域
                android.util.Log.d("🎵VoiceHistoryAdapter", "✅ 显示识别文字");

                llRecognizedText.setVisibility(View.VISIBLE);
                // The recognition status row (progress bar and status text) is hidden in both
                // branches, so bind never shows it.
                llRecognitionStatus.setVisibility(View.GONE);

                // 设置文字内容
                tvRecognizedText.setText(item.getRecognizedText());
                tvRecognizedText.setAlpha(1.0f);

                // 显示展开/收起按钮
                btnToggleText.setVisibility(View.VISIBLE);

                // The lookup uses the bound position, so expansion follows the row index;
                // updateData clears it and removeItem shifts it to keep it with the same item.
                boolean isExpanded = expandedPositions.contains(position);
                android.util.Log.d("🎵VoiceHistoryAdapter", "🔄 当前展开状态: " + isExpanded + " (position: " + position + ")");

                if (isExpanded) {
                    tvRecognizedText.setMaxLines(Integer.MAX_VALUE);
                    btnToggleText.setImageResource(R.drawable.ic_expand_less);
                    btnToggleText.setContentDescription("收起文字");
                } else {
                    // Collapsed text is capped at 3 lines; the expanded branch lifts the cap with
                    // Integer.MAX_VALUE.
                    tvRecognizedText.setMaxLines(3);
                    btnToggleText.setImageResource(R.drawable.ic_expand_more);
                    btnToggleText.setContentDescription("展开文字");
                }

            } else {
                // 无识别文字，隐藏所有相关区域
                android.util.Log.d("🎵VoiceHistoryAdapter", "\u26a0\ufe0f  隐藏识别文字区域");

                llRecognizedText.setVisibility(View.GONE);
                llRecognitionStatus.setVisibility(View.GONE);
            }
        }

        private void enterEditMode(VoiceHistoryBean item) {
            android.util.Log.d("VoiceHistoryAdapter", "进入编辑模式: " + item.getDisplayName());

            // 隐藏标题文本，显示编辑框
            tvDisplayName.setVisibility(View.GONE);
            llEditTitle.setVisibility(View.VISIBLE);

            // 设置编辑框内容
            etDisplayName.setText(item.getDisplayName());
            etDisplayName.setSelection(etDisplayName.getText().length()); // 光标移到末尾
            etDisplayName.requestFocus();

            // 显示键盘
            etDisplayName.postDelayed(() -> {
                // This runs 100 ms later on the UI thread, after the requestFocus above.
                // SHOW_IMPLICIT asks for the keyboard as a result of focus rather than as an
                // explicit user request.
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(etDisplayName, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 100);
        }

        private void exitEditMode() {
            android.util.Log.d("VoiceHistoryAdapter", "退出编辑模式");

            // 隐藏编辑框，显示标题文本
            llEditTitle.setVisibility(View.GONE);
            tvDisplayName.setVisibility(View.VISIBLE);

            // 隐藏键盘
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // The window token comes from the EditText, so the call targets the window this
                // row is attached to.
                imm.hideSoftInputFromWindow(etDisplayName.getWindowToken(), 0);
            }
        }

        private void confirmEdit(VoiceHistoryBean item, int position) {
            // Whitespace is trimmed first, so " Note " is saved as "Note" and an all-space title
            // counts as empty.
            String newName = etDisplayName.getText().toString().trim();

            if (newName.isEmpty()) {
                Toast.makeText(context, "标题不能为空", Toast.LENGTH_SHORT).show();
                // On an empty title the edit box stays open so the user can try again.
                return;
            }

            android.util.Log.d("VoiceHistoryAdapter", "确认编辑: " + item.getDisplayName() + " -> " + newName);

            // 退出编辑模式
            exitEditMode();

            // 更新显示
            tvDisplayName.setText(newName);

            // 通知监听器更新数据
            if (actionListener != null) {
                // The bean is renamed in place before the callback, so the listener receives the
                // item already carrying newName.
                item.setDisplayName(newName);
                actionListener.onRenameClick(item, position);
            }
        }

        private void toggleTextExpansion(int position) {
            android.util.Log.d("🎵VoiceHistoryAdapter", "🔄 切换展开状态 - position: " + position);

            // This works on the holder's own views. If the holder is later rebound to another
            // position, the state travels through expandedPositions, not through the views.
            if (expandedPositions.contains(position)) {
                expandedPositions.remove(position);
                tvRecognizedText.setMaxLines(3);
                btnToggleText.setImageResource(R.drawable.ic_expand_more);
                btnToggleText.setContentDescription("展开文字");
                android.util.Log.d("🎵VoiceHistoryAdapter", "📄 收起文字 - position: " + position);
            } else {
                expandedPositions.add(position);
                tvRecognizedText.setMaxLines(Integer.MAX_VALUE);
                btnToggleText.setImageResource(R.drawable.ic_expand_less);
                btnToggleText.setContentDescription("收起文字");
                android.util.Log.d("🎵VoiceHistoryAdapter", "📖 展开文字 - position: " + position);
            }
        }

        private void setFileStatus(VoiceHistoryBean item) {
            if (item.isExists()) {
                ivFileStatus.setImageResource(R.drawable.ic_check_circle);
                ivFileStatus.setColorFilter(context.getResources().getColor(R.color.success));
                tvFileStatus.setText("可用");
                tvFileStatus.setTextColor(context.getResources().getColor(R.color.success));
                // Play enablement follows the exists flag here, together with the status icon and
                // label. The send buttons follow the same flag in setSendButtonsState.
                btnPlay.setEnabled(true);
                btnPlay.setAlpha(1.0f);
            } else {
                ivFileStatus.setImageResource(R.drawable.ic_error);
                ivFileStatus.setColorFilter(context.getResources().getColor(R.color.error));
                tvFileStatus.setText("已失效");
                tvFileStatus.setTextColor(context.getResources().getColor(R.color.error));
                btnPlay.setEnabled(false);
                btnPlay.setAlpha(0.5f);
            }
        }

        private void setPlayButtonState(int position) {
            // The pause icon needs both a matching index and a playing player; a null player after
            // release falls through to the play icon.
            if (position == currentPlayingPosition && mediaPlayer != null && mediaPlayer.isPlaying()) {
                btnPlay.setImageResource(R.drawable.ic_pause);
            } else {
                btnPlay.setImageResource(R.drawable.ic_play_arrow);
            }
        }

        private void setSendButtonsState(VoiceHistoryBean item) {
            if (item.isExists()) {
                btnSendWechat.setEnabled(true);
                btnSendWechat.setAlpha(1.0f);
                btnSendQQ.setEnabled(true);
                btnSendQQ.setAlpha(1.0f);
            } else {
                btnSendWechat.setEnabled(false);
                btnSendWechat.setAlpha(0.5f);
                btnSendQQ.setEnabled(false);
                btnSendQQ.setAlpha(0.5f);
            }
        }

        private void playAudio(VoiceHistoryBean item, int position) {
            // This first check uses the stored flag; the next one looks at the file on disk and
            // corrects the flag when the two disagree.
            if (!item.isExists()) {
                Toast.makeText(context, "文件不存在或已被删除", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                File audioFile = new File(item.getFilePath());
                if (!audioFile.exists()) {
                    Toast.makeText(context, "音频文件不存在", Toast.LENGTH_SHORT).show();
                    // The bean is marked missing and the row rebound, which switches it to the
                    // error status and disables its play and send buttons.
                    item.setExists(false);
                    notifyItemChanged(position);
                    return;
                }

                // Tapping the playing row pauses it and clears the index. The next tap finds the
                // player not playing, so it resets and starts the file again from the beginning.
                if (currentPlayingPosition == position && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    currentPlayingPosition = -1;
                    notifyItemChanged(position);
                    return;
                }

                // Another row was playing, so it is stopped and rebound first, turning its icon
                // back to play before the new row starts.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    int oldPosition = currentPlayingPosition;
                    currentPlayingPosition = -1;
                    notifyItemChanged(oldPosition);
                }

                // reset returns the player to the idle state that setDataSource requires, whether
                // the player was stopped, paused, completed or new.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(audioFile.getAbsolutePath());
                // prepare blocks until the file is ready, so start can follow directly on the same
                // thread.
                mediaPlayer.prepare();
                mediaPlayer.setLooping(false);
                mediaPlayer.start();

                // The index is set only after start returns; any exception before this skips it,
                // and the catch clears the index.
                currentPlayingPosition = position;
                notifyItemChanged(position);

                Toast.makeText(context, "正在播放: " + item.getDisplayName(), Toast.LENGTH_SHORT).show();

                if (actionListener != null) {
                    // The listener is told after playback has begun, so onPlayClick cannot prevent
                    // the start.
                    actionListener.onPlayClick(item, position);
                }

            } catch (Exception e) {
                // If the exception carries no message, string concatenation shows it as "null".
                Toast.makeText(context, "播放失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                currentPlayingPosition = -1;
                notifyItemChanged(position);
            }
        }

    }
}
