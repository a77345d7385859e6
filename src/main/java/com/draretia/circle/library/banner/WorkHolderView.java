/*
 * Shows a list of Icon entries as a grid on one banner page. createView inflates viewpager_one,
 * casts its root to GridView and keeps it. Each UpdateUI call builds a new CommonAdapter over the
 * given list, binding each Icon's image resource and text into grid_item. It also installs an item
 * listener that forwards clicks to the OnGridClick given to the constructor. createView must be
 * called before UpdateUI.
 */
package com.draretia.circle.library.banner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.draretia.circle.R;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.entity.Icon;

import java.util.List;

public class WorkHolderView implements Holder<List<Icon>>{

    private GridView view;
    private OnGridClick mOnGridClick;

    public WorkHolderView(OnGridClick onGridClick){
        this.mOnGridClick = onGridClick;
    }

    @SuppressLint("InflateParams")
    @Override
    public View createView(Context context) {
        // The cast needs the root of viewpager_one to be a GridView; any other root type throws
        // ClassCastException here.
        view = (GridView)LayoutInflater.from(context).inflate(R.layout.viewpager_one, null);
        return view;
    }

    @Override
    public void UpdateUI(Context context, int position, List<Icon> data) {
        // Each call makes a new adapter and replaces the earlier one, so calling again with
        // another list swaps the whole grid's content.
        final CommonAdapter<Icon> adapter = new CommonAdapter<Icon>(context, data, R.layout.grid_item) {
            @Override
            public void convert(ViewHolder helper, Icon item) {
                helper.setImageResource(R.id.image, item.getIcon());
                helper.setText(R.id.text, item.getText());
            }
        };
        view.setAdapter(adapter);
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Icon icon = adapter.getItem(position);
                // The callback gets the Icon's int icon value, which is also used as the image
                // resource, not the grid position. mOnGridClick is not null-checked, so the
                // constructor needs a non-null listener.
                mOnGridClick.onclick(icon.getIcon());
            }
        });
    }

    /**
     * Implemented by the owner of this page; receives the tapped Icon's icon int.
     */
    public interface OnGridClick {
        void onclick(int icon);
    }
}
