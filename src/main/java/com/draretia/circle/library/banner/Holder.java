package com.draretia.circle.library.banner;

import android.content.Context;
import android.view.View;

/**
 * 数据与ViewHolder绑定在一起
 */
public interface Holder<T> {
    /**
     * 创建View
     *
     * @param context
     * @return
     */
    View createView(Context context);

    /**
     * 绑定数据
     *
     * @param context
     * @param position
     * @param data
     */
    void UpdateUI(Context context, int position, T data);
}
