/*
 * Loads an image URL into a view with Glide tied to the view's lifecycle, ignoring a null view.
 */
package com.example.zuizhongban.util;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * 图片加载（Glide）
 */
public class ImageUtil {

    public static void setImage(String url, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        Glide.with(imageView).load(url).into(imageView);
    }
}
