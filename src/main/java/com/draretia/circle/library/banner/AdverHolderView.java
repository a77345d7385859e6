/*
 * Builds one banner page for a News item. createView inflates viewfliper_item once and keeps its
 * image and text views in fields. UpdateUI then writes the title and loads the icon from
 * NetConstant.PICTURE_URL with the item's icon path appended. createView must run before UpdateUI,
 * because UpdateUI writes into the views it stores.
 */
package com.draretia.circle.library.banner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draretia.circle.R;
import com.draretia.circle.entity.News;
import com.draretia.circle.util.ImageLoaderUtils;
import com.draretia.circle.common.NetConstant;

/**
 * banner of Advertisement
 */
public class AdverHolderView implements Holder<News> {

    private View view;
    private ImageView imageView;
    private TextView textView;
    @SuppressLint("InflateParams")
    @Override
	public View createView(Context context) {
        view = LayoutInflater.from(context).inflate(R.layout.viewfliper_item, null);
		imageView = (ImageView) view.findViewById(R.id.image);
		textView = (TextView) view.findViewById(R.id.text);
        return view;
	}

	@Override
	public void UpdateUI(Context context, int position, News data) {
		textView.setText(data.getTitle());
        ImageLoaderUtils.displayFromHttp(NetConstant.PICTURE_URL + data.getIcon(), imageView);
	}

}
