/*
 * Hosts the four main tabs: a ViewPager fed by MainAdapter and a RadioGroup stay in step, each
 * moving the other to the same position. onCreate registers with EventBus and the MyApp activity
 * list, and onDestroy undoes both and may clear login_status. A first back press opens a
 * three-second exit window, and a second press inside it calls MyApp's exit. onNewIntent handles
 * returns from LoginActivity and jumps to page 0 when isBank is set.
 */
package com.draretia.circle;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.RadioGroup;

import com.draretia.circle.adapter.MainAdapter;
import com.draretia.circle.base.GetMessage;
import com.draretia.circle.base.MyApp;
import com.draretia.circle.common.UpdateManager;
import com.draretia.circle.fragment.PersonalCenterFragment;
import com.draretia.circle.util.CommonUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * @ClassName: MainActivity
 * @Description:第一个页面
 * 
 */
public class MainActivity extends FragmentActivity implements GetMessage {

	@ViewInject(R.id.raido_group)
	public RadioGroup raido_group;
	@ViewInject(R.id.view_pager)
	public ViewPager view_pager;

	private MainAdapter mMainAdapter;
	private boolean isExit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		EventBus.getDefault().register(this);
		MyApp.getInstance().addActivity(this);
		ViewUtils.inject(this);
		UpdateManager updateManager = new UpdateManager(this);
		updateManager.showVersionToast();

		initView();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		if (intent.getBooleanExtra("isBank", false)) {
			view_pager.setCurrentItem(0);
		}
		// Every new intent gives the adapter a new PersonalCenterFragment, whether or not isBank
		// is set.
		mMainAdapter.notifyDataSetChanged(new PersonalCenterFragment());
	}

	private void initView() {
		mMainAdapter = new MainAdapter(getSupportFragmentManager());
		view_pager.setAdapter(mMainAdapter);

		view_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageSelected(int arg0) {
				// Relies on the radio buttons being the group's children in page order, so page 2
				// checks the third child; the check calls onCheckedChanged, which sets the same
				// page again.
				raido_group.check(raido_group.getChildAt(arg0).getId());
			}

			public void onPageScrollStateChanged(int arg0) {
			}
		});

		raido_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The ids map to pages 0 to 3; any other id leaves the page unchanged.
				switch (checkedId) {
				// 首页
				case R.id.first_page:
					view_pager.setCurrentItem(0);
					break;
				// 物业
				case R.id.wuye:
					view_pager.setCurrentItem(1);
					break;
				// 商城
				case R.id.shangmao:
					view_pager.setCurrentItem(2);
					break;
				// 我的
				case R.id.wode:
					view_pager.setCurrentItem(3);
					break;
				}

			}
		});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!isExit) {
				CommonUtils.showToast(this, getString(R.string.exit_show));
				isExit = true;
				// Each first press creates a Timer that clears isExit after 3000 ms, so only a
				// second press within that time exits.
				Timer timer = new Timer();
				TimerTask task = new TimerTask() {

					@Override
					public void run() {
						isExit = false;
					}
				};
				timer.schedule(task, 3000);
			} else {
				MyApp.getInstance().exit();
			}
		} else {
			// Other keys get the default handling; back always returns true, consuming the event.
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		MyApp.getInstance().removeActivity(this);
		EventBus.getDefault().unregister(this);
		// auto_login defaults to true, so login_status is cleared only when auto_login was stored
		// as false.
		boolean autoStatus = MyApp.sp.getBoolean("auto_login", true);
		if (!autoStatus) {
			MyApp.editor.putBoolean("login_status", false);
			MyApp.editor.commit();
		}

	}

	@Override
	public void onEventMainThread(Message msg) {
		switch (msg.what) {
		}
	}
}
