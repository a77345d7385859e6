/*
 * Serializable record of one image: id, thumbnail path, full path, and a selection flag that
 * starts false.
 */
package com.draretia.circle.library.takepicture;

import java.io.Serializable;

/**
 * 图片对象，对应系统相册里面一张一张的图片
 */
public class ImageItem implements Serializable {

	private static final long serialVersionUID = 1L;
	public String imageId;
	public String thumbnailPath;
	public String imagePath;
	public boolean isSelected = false;
}
