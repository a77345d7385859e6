/*
 * Two views share one activity: showBuckets and showImages each call setContentView, and inBucket
 * tells onBackPressed which one is showing. loadBuckets reads the image store once in onCreate.
 * Selection state lives on the ImageItem objects and in selected, and reaches Bimp.drr only when
 * the done button is pressed. Leaving by back returns no result and leaves drr unchanged.
 */
package com.draretia.circle.library.takepicture;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.draretia.circle.R;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.ImageLoaderUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册选图：先列出相册，点进相册后多选图片，点“完成”把所选图片路径追加到Bimp.drr并返回RESULT_OK。
 * 可选张数为 Bimp.maxSize - Bimp.drr.size()。
 */
public class ChoosePicActivity extends Activity {

	private final List<ImageBucket> buckets = new ArrayList<ImageBucket>();
	/**
	 * Kept when switching albums, so picks from several albums add up.
	 */
	private final List<ImageItem> selected = new ArrayList<ImageItem>();
	/**
	 * True while an album's images are shown.
	 */
	private boolean inBucket;
	/**
	 * Found again in each showImages call, because setContentView replaces the whole view tree.
	 */
	private TextView bt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadBuckets();
		showBuckets();
		if (buckets.isEmpty()) {
			// The album list is still shown, just empty.
			CommonUtils.showToast(this, "没有找到图片");
		}
	}

	/** 从MediaStore读出全部图片，按相册分组，最新的在前 */
	private void loadBuckets() {
		// Sorted newest first by modification time, so the first item of each album is its newest
		// image.
		Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
						MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
				null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		if (c == null) {
			// A null cursor leaves the album list empty.
			return;
		}
		// LinkedHashMap keeps albums in the order of their newest image.
		Map<String, ImageBucket> map = new LinkedHashMap<String, ImageBucket>();
		while (c.moveToNext()) {
			ImageItem item = new ImageItem();
			item.imageId = c.getString(0);
			item.imagePath = c.getString(1);
			// The full image is also used as the thumbnail.
			item.thumbnailPath = item.imagePath;
			// Images with a null album name all group under the null key.
			String name = c.getString(2);
			ImageBucket bucket = map.get(name);
			if (bucket == null) {
				bucket = new ImageBucket();
				bucket.bucketName = name;
				bucket.imageList = new ArrayList<ImageItem>();
				map.put(name, bucket);
			}
			bucket.imageList.add(item);
			bucket.count++;
		}
		c.close();
		buckets.addAll(map.values());
	}

	private static void showThumb(ImageView iv, String path) {
		ImageLoader.getInstance().displayImage("file://" + path, iv, ImageLoaderUtils.getOptionsForSmallImg());
	}

	private void showBuckets() {
		inBucket = false;
		setContentView(R.layout.activity_image_bucket);
		GridView gridView = (GridView) findViewById(R.id.gridview);
		gridView.setAdapter(new CommonAdapter<ImageBucket>(this, buckets, R.layout.item_image_bucket) {
			@Override
			public void convert(ViewHolder helper, ImageBucket item) {
				helper.setText(R.id.name, item.bucketName);
				helper.setText(R.id.count, String.valueOf(item.count));
				// The cover is the album's newest image; every album has at least one, since it is
				// created for its first image.
				showThumb((ImageView) helper.getView(R.id.image), item.imageList.get(0).imagePath);
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showImages(buckets.get(position));
			}
		});
	}

	private void showImages(final ImageBucket bucket) {
		inBucket = true;
		setContentView(R.layout.activity_image_grid);
		bt = (TextView) findViewById(R.id.bt);
		// Shows the current count at once, including picks from other albums.
		updateButton();
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (ImageItem item : selected) {
					// Paths already in drr are skipped, so the same image is never listed twice.
					if (!Bimp.drr.contains(item.imagePath)) {
						Bimp.drr.add(item.imagePath);
					}
				}
				setResult(RESULT_OK);
				finish();
			}
		});
		GridView gridView = (GridView) findViewById(R.id.gridview);
		final CommonAdapter<ImageItem> adapter = new CommonAdapter<ImageItem>(this, bucket.imageList,
				R.layout.item_image_grid) {
			@Override
			public void convert(ViewHolder helper, ImageItem item) {
				showThumb((ImageView) helper.getView(R.id.image), item.imagePath);
				helper.getView(R.id.isselected).setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
			}
		};
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImageItem item = bucket.imageList.get(position);
				if (item.isSelected) {
					item.isSelected = false;
					selected.remove(item);
				} else if (selected.size() >= Bimp.maxSize - Bimp.drr.size()) {
					CommonUtils.showToast(ChoosePicActivity.this, "最多只能选择" + Bimp.maxSize + "张");
					return;
				} else {
					item.isSelected = true;
					selected.add(item);
				}
				updateButton();
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void updateButton() {
		// Example: 2 picked with 6 already in drr shows 2/3.
		bt.setText("完成(" + selected.size() + "/" + (Bimp.maxSize - Bimp.drr.size()) + ")");
	}

	@Override
	public void onBackPressed() {
		if (inBucket) {
			// Back from an album returns to the album list and keeps the selections.
			showBuckets();
		} else {
			super.onBackPressed();
		}
	}
}
