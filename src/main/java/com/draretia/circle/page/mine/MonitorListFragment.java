/*
 * Shows a grid of one store's monitors with a snapshot image in each cell, first from image files
 * cached earlier and then from freshly downloaded ones. setMonitorList matches the cached files in
 * the store's folder against the monitors in the "monitorList" argument to build monitorOldList.
 * It then starts one download thread per monitor and builds monitorNewList. Each thread reports
 * back to handler with message 0, and handler counts these messages. When the count reaches the
 * size of the new list, handler switches the adapter to that list and deletes the old files. Taps
 * and long presses broadcast the monitor shown in the chosen cell, while the last adapter position
 * opens MonitorSettingsActivity.
 */
package com.draretia.circle.page.mine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.draretia.circle.R;
import com.draretia.circle.adapter.MonitorListAdapter;
import com.draretia.circle.entity.Monitor;
import com.draretia.circle.entity.Store;
import com.draretia.circle.util.Base64;
import com.draretia.circle.util.CommonUtils;
import com.draretia.circle.util.SDCardUtils;
import com.draretia.circle.widget.NoDataView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MonitorListFragment extends Fragment{

	@ViewInject(R.id.jk_grid)
	private GridView mGridView;
	/**
	 * One entry per monitor, in argument order, each naming a fresh snapshot file
	 * "<monitor_id>_<millis>.jpg".
	 */
	private List<Monitor> monitorNewList;
	/**
	 * Built from cached files, holding only monitors that have a matching file, so its positions
	 * can differ from monitorNewList.
	 */
	private List<Monitor> monitorOldList;
	private MonitorListAdapter mAdapter;
	private Activity mActivity;
	private Handler handler;
	/**
	 * Number of download threads that have reported; compared with monitorNewList.size() to decide
	 * which list the grid currently shows.
	 */
	private int count;
	private String absolutePath;
	/**
	 * Relative to the SD card root: "gzwt/monitor_list/<store_num>"; absolutePath prefixes it with
	 * the SD card path.
	 */
	private String picPath;
	private String picName;
	private NoDataView noDataView;
	/**
	 * Column count taken from the "mode" argument, also handed to the adapter.
	 */
	private int mode;
	/**
	 * Cache folder contents listed before downloads start; these files are deleted once every
	 * download has reported.
	 */
	private File[] listOldFile = null;
	private Store currStore;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.pc_monitor_list_frag, null);
		// Injection must come before initView, which uses mGridView; initData must come last
		// because it needs the adapter, paths and handler that initView creates.
		ViewUtils.inject(this, view);
		initView(view);
		setListener();
		initData();
		return view;
	}
	
	@SuppressLint("HandlerLeak")
	private void initView(View view) {
		mActivity = getActivity();
		noDataView = new NoDataView(view.findViewById(R.id.no_data_view));
		noDataView.hide();
		// Requires fragment arguments and a "currStore" extra on the hosting activity's Intent,
		// since currStore.store_num is read below.
		mode = getArguments().getInt("mode");
		currStore = (Store) getActivity().getIntent().getSerializableExtra("currStore");
		monitorNewList = new ArrayList<Monitor>();
		monitorOldList = new ArrayList<Monitor>();
	
		picPath = "gzwt" + File.separator + "monitor_list" + File.separator 
				+ currStore.store_num;
		absolutePath = SDCardUtils.getSDCardPath() + picPath;
		mGridView.setNumColumns(mode);
		mAdapter = new MonitorListAdapter(monitorNewList, mActivity, 
				mGridView, absolutePath, mode);
		mGridView.setAdapter(mAdapter);
		// Refreshes the grid once every new snapshot download has ended (a failed one counts too)
		handler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Example: with 3 monitors the third message makes count 3 and the grid switches.
				// Only paths that send message 0 advance the count, and a thread that finds its
				// file already present sends nothing.
				if (msg.what == 0) {
					count = (count + 1);
					if (count == monitorNewList.size()) {
						mAdapter.notifyDataSetChanged(monitorNewList);
						noDataView.hide();
						MonitorHelper.deleteOldFiles(listOldFile, absolutePath);
					}
				}
			}
		};
	}
	
	private void initData() {
		@SuppressWarnings("unchecked")
		List<Monitor> dataList = (List<Monitor>) getArguments()
				.getSerializable("monitorList");
		setMonitorList(dataList);
	}
	
	private void setListener() {
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				mAdapter.setSelection(position);
				// The last position opens the settings screen for currStore and closes the hosting
				// activity.
				if (position == mAdapter.getCount()-1) {
					Intent moniSettingsIntent = new Intent(mActivity, MonitorSettingsActivity.class);					
					Bundle bundle = new Bundle();
					bundle.putSerializable("currStore", currStore);
					moniSettingsIntent.putExtras(bundle);
					startActivity(moniSettingsIntent);
					getActivity().finish();
				} else {
					Intent intent = new Intent("com.draretia.circle.MonitorChanged");
					Bundle bundle = new Bundle();
					// 新快照没下载完之前, 宫格显示的是缓存里有快照的旧列表
					if (monitorOldList.size() != 0 && count < monitorNewList.size()) {
						bundle.putSerializable("curr_monitor", monitorOldList.get(position));
					} else {
						bundle.putSerializable("curr_monitor", monitorNewList.get(position));
					}
					intent.putExtras(bundle);
					getActivity().sendBroadcast(intent);
				}
			}
		});
		
		mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning false leaves the long press unconsumed for the last position, so
				// nothing is broadcast.
				if (position == mAdapter.getCount()-1) {
					return false;
				} else {
					Intent intent = new Intent("com.draretia.circle.MonitorSetting");
					Bundle bundle = new Bundle();
					// Uses the same list choice as a tap, so the long-pressed item matches the
					// cell on screen.
					if (monitorOldList.size() != 0 && count < monitorNewList.size()) {
						bundle.putSerializable("longclick_monitor", monitorOldList.get(position));
					} else {
						bundle.putSerializable("longclick_monitor", monitorNewList.get(position));
					}
					intent.putExtras(bundle);
					getActivity().sendBroadcast(intent);
					return true;
				}
			}
		});
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void setMonitorList(List<Monitor> dataList) {
		// A null or empty list shows the no-data view and starts no downloads.
		if (dataList != null && dataList.size() != 0) {
			noDataView.hide();
		} else {
			noDataView.showNoData();
			return;
		}
		try {
			File dir = new File(absolutePath);
			if (dir.exists()) {
				listOldFile = dir.listFiles();
				if (listOldFile != null && listOldFile.length != 0) {
					// Show the first cached snapshot whose file name starts with the monitor id
					for (int j = 0; j < dataList.size(); j++) {
						Monitor monitor = dataList.get(j);
						boolean flag = true;
						for (int i = 0; i < listOldFile.length; i++) {
							File file = listOldFile[i];
							// Example: cached file "12_999.jpg" splits to "12" and matches monitor
							// id "12", ignoring case; flag keeps only the first match per monitor,
							// in listFiles order.
							if (file.getName().split("_")[0].equalsIgnoreCase(monitor.getMonitor_id()) && flag) {
								flag = false;
								monitorOldList.add(setItem(monitor, file.getName()));
							} 
						}
					}
					// Shows cached snapshots at once while the downloads run.
					mAdapter.notifyDataSetChanged(monitorOldList);
				}
			}
		
			for (int i = 0; i < dataList.size(); i++) {
				Monitor monitor = dataList.get(i);
				// The timestamp makes the new name differ from cached names, so deleting
				// listOldFile later leaves the new files in place.
				picName = monitor.getMonitor_id() + "_" + System.currentTimeMillis() +".jpg";
				monitorNewList.add(setItem(monitor, picName));
				String url = "http://" + MonitorHelper.getIp(monitor.getMonitor_addr()) + "/GetSnapshot";
				downLoadFile(url, picPath, picName, monitor.getUsername(), monitor.getPassword());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a new Monitor copying every field but snapShot, so the entries in the argument list
	 * are not modified.
	 */
	private Monitor setItem(Monitor monitor, String snapShot) {
		Monitor item = new Monitor();
		item.setMonitor_id(monitor.getMonitor_id());
		item.setStoreNum(monitor.getStoreNum());
		item.setMonitor_addr(monitor.getMonitor_addr());
		item.setMonitor_name(monitor.getMonitor_name());
		item.setUsername(monitor.getUsername());
		item.setPassword(monitor.getPassword());
		item.setPort(monitor.getPort());
		item.setSnapShot(snapShot);
		return item;
	}
	
	/**
	 * Each call starts its own thread, writes the response body to path/fileName through
	 * SDCardUtils, and reports to the main-thread handler with message 0.
	 */
	public void downLoadFile(final String urlStr, final String path,
			final String fileName, final String username, final String password) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!SDCardUtils.isFileExist(path + File.separator + fileName)) {
					InputStream inputStream = null;
					try {
						URL url = new URL(urlStr);
						HttpURLConnection urlConn = (HttpURLConnection) url
								.openConnection();
						// Basic auth uses "username:password" when both are non-empty, otherwise a
						// fixed pair, then Base64-encodes it.
						String upStr = (!TextUtils.isEmpty(username) && !TextUtils
								.isEmpty(password)) ? username + ":" + password
								: "admin:123456";
						String encode = Base64.encodeBytes(upStr.getBytes());
						urlConn.setRequestProperty("Content-Type",
								"application/xml");
						urlConn.setRequestProperty("Authorization", "Basic "
								+ encode);
						urlConn.setRequestProperty("Content-Type",
								"charset=UTF-8");						
						inputStream = urlConn.getInputStream();
						BufferedInputStream bis = new BufferedInputStream(
								inputStream);
						File resultFile = SDCardUtils.write2SDFromInput(path,
								fileName, bis);
						// A null result means the write failed; the message is still sent first so
						// the count keeps advancing.
						if (resultFile == null) {
							handler.sendEmptyMessage(0); // 失败的也算下载完了
							// Looper.prepare is needed to create the toast on this background
							// thread.
							Looper.prepare();
							CommonUtils.showToast(mActivity, mActivity.getResources().getString(R.string.request_error));
							return;
						}
						System.out.println("resultFile.path----" + resultFile.getAbsolutePath());
						handler.sendEmptyMessage(0);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						// I/O failures also count as finished downloads.
						handler.sendEmptyMessage(0);
						e.printStackTrace();
					} finally {
						try {
							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							Looper.prepare();
							CommonUtils.showToast(mActivity, mActivity.getResources().getString(R.string.request_error));
						}
					}
				}
			}
		}).start();
	}
}
