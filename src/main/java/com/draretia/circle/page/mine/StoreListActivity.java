/*
 * Shows the user's stores, passed in by the starting intent under "storeList", as a grid of a
 * cover image and a name, and opens MonitorListActivity for the tapped store. The grid adapter and
 * the click listener both read the one list taken from the intent, so a click position maps
 * straight to the store drawn in that cell.
 */
package com.draretia.circle.page.mine;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.draretia.circle.R;
import com.draretia.circle.base.BaseActivity;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.Store;
import com.draretia.circle.util.ImageLoaderUtils;
import com.draretia.circle.util.ScreenUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import com.draretia.circle.common.NetConstant;

/**
 * 我的店铺列表
 */
public class StoreListActivity extends BaseActivity {

    @ViewInject(R.id.store_list)
    private GridView mGridView;
    @ViewInject(R.id.back)
    private TextView mBackBtn;
    @ViewInject(R.id.title)
    private TextView mTitle;
    private List<Store> storeList = new ArrayList<>();
    private CommonAdapter<Store> mAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pc_store_list_activity);
        // Must run after setContentView so the @ViewInject fields find their views; initView runs
        // next because it uses all three of them.
        ViewUtils.inject(this);
        initView();
    }

    private void initView() {
        mBackBtn.setVisibility(View.VISIBLE);
        mTitle.setText("我的店铺");
        // Replaces the empty list made at the field; the adapter below is built on this list, and
        // the click listener indexes into it.
        storeList = (List<Store>) getIntent().getSerializableExtra("storeList");
        //返回按钮
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each cell gets its image size from the screen and the grid's own spacing, so three
        // columns fill the width whatever the device.
        mAdapter = new CommonAdapter<Store>(activity, storeList, R.layout.pc_item_store_list) {
            @SuppressLint("NewApi")
            @Override
            public void convert(ViewHolder holder, Store store) {
                if (store != null) {
                    //计算图片View宽度
                    int screenWidth = ScreenUtils.getScreenWidth(mContext);
                    ImageView mImgView = holder.getView(R.id.store_img);
                    ViewGroup.LayoutParams params = mImgView.getLayoutParams();
                    // Counts the grid's left and right padding plus two horizontal gaps, the space
                    // between three columns.
                    int spacePixel = mGridView.getPaddingLeft() + mGridView.getPaddingRight() + mGridView.getHorizontalSpacing() * 2;
                    // Example: screen 1080, paddings 10 and 10, spacing 15 gives spacePixel 50 and
                    // width (1080-50)/3 = 343 after integer division; the height is then 343*3/4 =
                    // 257, a 4:3 image.
                    params.width = (screenWidth - spacePixel) / 3;
                    params.height = params.width * 3 / 4;
                    mImgView.setLayoutParams(params);
                    // The image address is the picture base URL with port 8080 added, then the
                    // store's storefront_img path.
                    ImageLoader.getInstance().displayImage(NetConstant.PICTURE_URL + ":8080" + store.storefront_img, mImgView, ImageLoaderUtils.getOptionsForSmallImg());

                    //名称
                    TextView storeName = holder.getView(R.id.store_name);
                    storeName.setText(store.store_name);

                }
            }
        };
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent(activity, MonitorListActivity.class);
                Bundle bundle = new Bundle();
                // The chosen store goes on as a serializable extra under "currStore" for the next
                // screen.
                bundle.putSerializable("currStore", storeList.get(position));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

    }
}
