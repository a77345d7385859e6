/*
 * Supplies four pages to a ViewPager: pages 0 to 2 get a new fragment on each getItem call, while
 * page 3 shows whatever fragment fg holds, creating a PersonalCenterFragment only when fg is still
 * null. notifyDataSetChanged(Fragment) swaps fg and refreshes, and getItemPosition returning
 * POSITION_NONE makes the pager rebuild its pages so the swap shows.
 */
package com.draretia.circle.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import com.draretia.circle.fragment.FinanceFragment;
import com.draretia.circle.fragment.FirstPageFragment;
import com.draretia.circle.fragment.PersonalCenterFragment;
import com.draretia.circle.fragment.PropertyFragment;

/**
 * 首页viewpager适配器
 */
public class MainAdapter extends FragmentPagerAdapter {
    // Fragment管理器
	private FragmentManager fm;
	private Fragment fg;

    public MainAdapter(FragmentManager fm) {
        super(fm);
        this.fm = fm;
    }

    @Override
    public Fragment getItem(int position) {
    	Fragment fragment;
    	switch (position) {
			case 0:
				fragment = new FirstPageFragment();
				break;
			case 1:
				fragment = new PropertyFragment();
				break;
			case 2:
			    fragment = new FinanceFragment();
			    break;
			case 3:
				// Keeps the replacement given to notifyDataSetChanged(Fragment); a new one only the first time.
				if (fg == null) {
					fg = new PersonalCenterFragment();
				}
				fragment = fg;
			    break;
	
			default:
				fragment = fg;
				break;
    	}
    	
        return fragment;
    }

	// 每次更新完成DataSetChanged()调用此方法，一般不需要重写
    // 重写后能让viewpage正常的切换fragment
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return 4;
    }
    
    /**
	 * 刷新主UI，替换内容
	 * @param fg 替换的fragment
	 */
	public void notifyDataSetChanged(Fragment fg) {
		if (this.fg != null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(this.fg);
			ft.commit();
		}
		// Runs the removal now, so the old fragment has left the manager before the pager asks
		// getItem for page 3 again and receives the new fg.
		fm.executePendingTransactions();
		this.fg = fg;
		notifyDataSetChanged();
		
	}
    
}
