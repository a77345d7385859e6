/*
 * Shows the saved search history as a grid and lets the user reuse, delete or clear its entries.
 * The history is one comma-separated string stored under the "history" key through SPUtils, with
 * the newest entry first, and at most its first 8 entries are shown. Tapping an entry passes its
 * text with code 5 to CommonUtils.sendMessage. A long press or the clear link first asks for
 * confirmation in an AlertView and then edits the stored string, the list and the adapter
 * together, so all three stay aligned.
 */
package com.draretia.circle.page.search;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.draretia.circle.R;
import com.draretia.circle.common.CommonAdapter;
import com.draretia.circle.common.ViewHolder;
import com.draretia.circle.library.dialog.AlertView;
import com.draretia.circle.library.dialog.OnItemClickListener;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.SPUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi") public class HistoryFragment extends Fragment{
	@ViewInject(R.id.his_list)private GridView his_list;
	@ViewInject(R.id.clear)private TextView clear;
    /**
     * Backs the adapter; after trimming it becomes a subList view over the first 8 loaded entries.
     */
    private List<String> list = new ArrayList<String>();

    private CommonAdapter<String> adapter;
    private String[] history_arr;
	 @Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
	        View view = inflater.inflate(R.layout.history_fragment, null);  
 	        ViewUtils.inject(this, view); 
 	       initData();
	        return view;  
	    }  
    private void initData() {
    	// Button index 1 is the second button, the clear choice; index 0 (cancel) falls through
    	// the switch and does nothing.
    	clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	AlertView alertView = new AlertView("", "清空输入记录？", null,
						 new String[] { "取消", "清空" }, null,
						getActivity(), AlertView.Style.Alert, new OnItemClickListener() {

							@Override
							public void onItemClick(Object o, int p) {
								switch (p) {
								case 1:
						    		cleanHistory();
									clear.setVisibility(View.INVISIBLE);
//                                   清空数据
									break;
								}
							}
						});
				alertView.show();
			}
		});
		
        // String.split drops trailing empty strings, so "c,b,a," yields three entries, not four.
        String history = (String) SPUtils.get(getActivity(), "history", "");
         
        if(!TextUtils.isEmpty(history)){
            history_arr = history.split(",");
            for (int i = 0; i < history_arr.length; i++)
            {
            	list.add(history_arr[i]);
			}
			// With 10 stored entries only indexes 0 to 7 are kept, which are the 8 newest because
			// new keywords are prepended.
			if (history_arr.length > 8) {
				list = list.subList(0, 8);
			}
        }else{
        	// Nothing is stored, so the clear link is hidden.
        	clear.setVisibility(View.INVISIBLE);
        }
		
		adapter = new CommonAdapter<String>(getActivity(), list, R.layout.history_fragment_item) {
			
			@Override
			public void convert(ViewHolder helper, final String item) {
				helper.setText(R.id.textview, item);
			}
		};
		his_list.setAdapter(adapter);	
		his_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Code 5 is the message code SearchActivity handles by putting the text into its
				// search box.
				CommonUtils.sendMessage(list.get(position), 5);
			}
		});
		his_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
    	// position is captured as final because the dialog callback runs after this method
    	// returns.
    	AlertView alertView = new AlertView("", "删除此条记录？", null,
				 new String[] { "取消", "确定" }, null,
				getActivity(), AlertView.Style.Alert, new OnItemClickListener() {

					@Override
					public void onItemClick(Object o, int p) {
						switch (p) {
						case 1:
							delete(position);
                             // Hides the clear link once the last shown entry is deleted.
                             if(list.size()==0){
                            	 clear.setVisibility(View.INVISIBLE);
                             }
							break;
						}
					}
				});
		alertView.show();

				return true;
			}
		});
	}
    /**
     * position indexes both the list and the stored string. The string is rebuilt without that entry and
     * keeps a trailing comma, so deleting 1 from "c,b,a," gives "c,a,".
     */
    private void delete(int position) {
    	 String save_Str = (String) SPUtils.get(getActivity(), "history", "");
         String[] hisArrays = save_Str.split(",");
         StringBuilder sb = new StringBuilder();
		for(int i=0;i<hisArrays.length;i++){
			if(i!=position){
				sb.append(hisArrays[i]).append(",");
			}
		}
		String result = sb.toString();
		SPUtils.put(getActivity(), "history", result);
        // Removing from a subList also removes from its backing list, so the index must match the
        // stored string, which holds because both keep the same order.
        list.remove(position);
        adapter.notifyDataSetChanged();
	}
	/**
	 * Removes the key rather than writing an empty value, so a later load finds no history and
	 * hides the clear link.
	 */
	private void cleanHistory(){
		SPUtils.remove(getActivity(), "history");
		list.clear();
		adapter.notifyDataSetChanged();
	}
}
