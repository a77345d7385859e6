/*
 * Holds the current User for the whole process behind a lazily created singleton; the value lives
 * only in memory and is gone when the process ends.
 */
package com.draretia.circle.page.mine;

import com.draretia.circle.entity.User;

/**
 * 缓存当前登录用户（内存中；每次登录后重新获取，退出登录时清空）。
 */
public class CacheHelper {

	private static CacheHelper instance;
	private User user;

	private CacheHelper() {
	}

	/**
	 * Synchronized so two threads cannot each create an instance on first use.
	 */
	public static synchronized CacheHelper getInstance() {
		if (instance == null) {
			instance = new CacheHelper();
		}
		return instance;
	}

	/** 未登录或尚未取到用户信息时为 null */
	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public void clearCache() {
		user = null;
	}
}
