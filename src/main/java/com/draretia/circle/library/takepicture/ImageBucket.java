/*
 * Plain holder for a named image list; count is set separately and starts at 0.
 */
package com.draretia.circle.library.takepicture;

import java.util.List;

/**
 * 相册对象
 */
public class ImageBucket {
	public int count = 0;
	public String bucketName;
	public List<ImageItem> imageList;
}
