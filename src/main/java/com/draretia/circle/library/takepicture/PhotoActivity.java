/*
 * Pages through the selected images in Bimp.drr at full size, starting at the page given by the
 * "ID" extra, and lets the user delete the page on screen. Deleting edits the shared list and its
 * thumbnails through Bimp and then rebuilds the pager from the shortened list. Every way out goes
 * through the overridden finish, which sets RESULT_OK first.
 */
package com.draretia.circle.library.takepicture;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.draretia.circle.R;

/**
 * 预览已选图片（Bimp.drr），可左右翻页、删除当前图片。从"ID"指定的位置开始显示，
 * 关闭时总是返回RESULT_OK，调用者据此刷新图片网格。
 */
public class PhotoActivity extends Activity {

	private ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		pager = (ViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(new PhotoAdapter());
		pager.setCurrentItem(getIntent().getIntExtra("ID", 0));
		findViewById(R.id.photo_bt_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.photo_bt_del).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delete(pager.getCurrentItem());
			}
		});
	}

	/** 从已选列表中删除一张；删完则关闭 */
	private void delete(int position) {
		// Indexes at or past the end of the list are ignored, so remove below cannot throw.
		if (position >= Bimp.drr.size()) {
			return;
		}
		// The removed path is passed straight to Bimp.removeThumbnail, so the list entry and its
		// thumbnail go together.
		Bimp.removeThumbnail(Bimp.drr.remove(position));
		// With nothing left to page through the screen closes, still reporting RESULT_OK through
		// finish.
		if (Bimp.drr.isEmpty()) {
			finish();
			return;
		}
		// A fresh adapter is set instead of notifying the old one, so every page is rebuilt from
		// the shortened list.
		pager.setAdapter(new PhotoAdapter());
		// Stays on the same index, which now holds the next image, or steps back one when the last
		// image was deleted: deleting index 2 of 3 leaves 2 images and lands on index 1.
		pager.setCurrentItem(Math.min(position, Bimp.drr.size() - 1));
	}

	@Override
	public void finish() {
		// Set before super.finish so the result reaches the caller on every exit path, including
		// the close after the last delete.
		setResult(RESULT_OK);
		super.finish();
	}

	/**
	 * Each page is built from Bimp.drr by position and decoded through Bimp.revitionImageSize
	 * whenever the pager instantiates it.
	 */
	private class PhotoAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return Bimp.drr.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = new ImageView(PhotoActivity.this);
			iv.setBackgroundColor(0xFF000000);
			iv.setImageBitmap(Bimp.revitionImageSize(Bimp.drr.get(position)));
			container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so an identity check
			// is enough.
			return view == object;
		}
	}
}
