/*
 * Factory whose createHolder returns a new instance; the type parameter named Holder shadows this
 * package's Holder interface, so it can be any type.
 */
package com.draretia.circle.library.banner;

/**
 * 创建ViewHolder
 */
public interface CBViewHolderCreator<Holder> {
	Holder createHolder();
}
