/*
 * Describes one media file by path, sub path, name, size, time and media type, and produces image
 * and video thumbnails for it. Only fullPath, subPath, thumbPath, name, hash, time and size pass
 * through a Parcel, in a fixed order that writeToParcel and CREATOR must share. mediaId,
 * mediaType, index, offset, state and tx come back at their defaults, so an unparcelled video
 * reads as media type 0, an image. createImageThumbnail decodes twice, first for bounds only, then
 * with a sample size that keeps the bitmap near 256K pixels. Video thumbnails come from
 * ThumbnailUtils and can be saved as JPEG files under external Pictures.
 */
package com.brivarex.android.jdxb.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;

import image.ThumbnailLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class PhotoInfo implements Parcelable {
	public static final int SUCCESS_STATE = 0;
	public static final int FAILURE_STATE = 1;

	public static final int IMAGE_TYPE = 0;
	public static final int VIDEO_TYPE = 1;

	public static final Parcelable.Creator<PhotoInfo> CREATOR = new Creator<PhotoInfo>(){
		/**
		 * 从序列化后的对象中创建原始对象
		 */
		@Override
		public PhotoInfo createFromParcel(Parcel source) {
			// Reads follow the exact order of writeToParcel, five strings then time then size;
			// swapping any two would shift every later value.
			PhotoInfo photoInfo = new PhotoInfo();
			applyFullPath(source.readString(), photoInfo);
			applySubPath(source.readString(), photoInfo);
			applyThumbPath(source.readString(), photoInfo);
			applyName(source.readString(), photoInfo);
			applyHash(source.readString(), photoInfo);
			applyTime(photoInfo, source.readLong());
			applySize(photoInfo, source.readLong());
			return photoInfo;
		}
		/**
		 * 创建指定长度的原始对象数组
		 */
		@Override
		public PhotoInfo[] newArray(int size) {
			return new PhotoInfo[size];
		}
	};

	private String fullPath = null;
	private String subPath = null;
	private String thumbPath = null;
	private String name = null;
	private String hash = null;
	private long time = 0;
	private long size = 0;
	private int mediaId = 0;
	private int mediaType = 0;
	private int index = 0;
	private long offset = 0;
	private int state = 0;

	/**
	 * Public and not parcelled, so it resets to 0 after crossing a Parcel.
	 */
	public long tx = 0;

	/**
	 * 描述信息
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Two entries match when name and size are equal, whatever their paths or times; name must be
	 * non-null on this object.
	 */
	public boolean equals(PhotoInfo photoInfo){
		if(name.equals(photoInfo.name)&&size==photoInfo.size){
			return true;
		} else {
			return false;
		}
	}

	public static void applyFullPath(String fullPath, PhotoInfo photoInfo) {
		photoInfo.fullPath = fullPath;
	}

	public static void applyHash(String hash, PhotoInfo photoInfo) {
		photoInfo.hash = hash;
	}

	public static void applyName(String name, PhotoInfo photoInfo) {
		photoInfo.name = name;
	}

	/**
	 * 计算inSampleSize
	 */
	public static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		// lowerBound is the smallest divisor that keeps width times height at or below
		// maxNumOfPixels, and upperBound the largest that keeps the shorter side at least
		// minSideLength; -1 disables either limit. Example: 4000x3000 with maxNumOfPixels 262144
		// gives ceil(sqrt(45.78)) = 7 and upperBound 128, so 7 is returned.
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		if (upperBound < lowerBound) { // return the larger one when there is no overlapping zone.
			return lowerBound;
		}
		if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
			return 1;
		} else if (minSideLength == -1) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

	/**
	 * 计算inSampleSize
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
		int roundedSize;
		// Sizes up to 8 round up to a power of two and larger ones up to a multiple of 8: 3
		// becomes 4, 7 becomes 8 and 13 becomes 16.
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}
		return roundedSize;
	}

	/**
	 * 创建图片缩略图
	 */
	public static Bitmap createImageThumbnail(String filePath) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This pass only fills outWidth and outHeight without allocating pixels, which
		// computeSampleSize needs before the real decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		// Only the pixel cap of 256 * 1024 applies; no minimum side length is set.
		options.inSampleSize = computeSampleSize(options, -1, 256 * 1024);
		options.inJustDecodeBounds = false;
		try {
			bitmap = BitmapFactory.decodeFile(filePath, options);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public static void applySize(PhotoInfo photoInfo, long size) {
		photoInfo.size = size;
	}

	public static void applySubPath(String subPath, PhotoInfo photoInfo) {
		photoInfo.subPath = subPath;
	}

	public static void applyThumbPath(String thumbPath, PhotoInfo photoInfo) {
		photoInfo.thumbPath = thumbPath;
	}

	public static void applyTime(PhotoInfo photoInfo, long time) {
		photoInfo.time = time;
	}

	public Bitmap getBitmap(){
		File file = new File(fullPath);
		// Only media type 0 entries whose file exists are decoded; other types and missing files
		// give null.
		if(file.exists()&&this.mediaType == 0){
			return createImageThumbnail(fullPath);
		} else {
			return null;
		}
	}

	public String getFormatTime(){
		// time holds milliseconds and is formatted in the device's default time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		return formatter.format(this.time);
	}

	public String getFullPath() {
		return fullPath;
	}

	public String getHash() {
		return hash;
	}

	public int getIndex() {
		return index;
	}

	public int getMediaId() {
		return mediaId;
	}

	public int getMediaType() {
		return mediaType;
	}

	public String getName() {
		return name;
	}

	public long getOffset() {
		return offset;
	}

	public long getSize() {
		return size;
	}

	public int getState() {
		return state;
	}

	public String getSubPath() {
		return subPath;
	}

	public String getThumbPath() {
		return thumbPath;
	}

	public Bitmap getThumbnail(){
		Bitmap bitmap;
		// Media type 0 is handled as an image; any other value is treated as video.
		if(this.mediaType==0){
			Log.d("PhotoInfo","Loading Image Thumbnails, path"+ this.fullPath);
			bitmap = ThumbnailLoader.loadThumbnail(this.fullPath);
		} else {
			Log.d("PhotoInfo","Loading Video Thumbnails, path"+ this.fullPath);
			bitmap = ThumbnailUtils.createVideoThumbnail(this.fullPath, MediaStore.Images.Thumbnails.MINI_KIND);
		}
		return bitmap;
	}

	public String getThumbnailPath(){
		if(this.mediaType == 0){
			return this.fullPath;
		} else {
			Bitmap videoThumbnailBitmap = ThumbnailUtils.createVideoThumbnail(this.fullPath, MediaStore.Images.Thumbnails.MINI_KIND);
			File videoDir = new File(Environment.getExternalStorageDirectory() + "/Pictures");
			File videoThumbnailFile = new File(videoDir, this.name+".jpeg");
			// An existing JPEG with the same name is kept as is, so two videos sharing a name
			// share one thumbnail file.
			if(!videoThumbnailFile.exists() && videoThumbnailBitmap != null){
				try {
					videoThumbnailFile.createNewFile();
					try (FileOutputStream fileOutputStream = new FileOutputStream(videoThumbnailFile)) {
						videoThumbnailBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
						fileOutputStream.flush();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The path is returned even when no bitmap was made and the file was never written, so
			// the file may not exist.
			return videoThumbnailFile.getAbsolutePath();
		}
	}

	public long getTime() {
		return time;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setMediaId(int mediaId) {
		this.mediaId = mediaId;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setSubPath(String subPath) {
		this.subPath = subPath;
	}

	public void setThumbPath(String thumbPath) {
		this.thumbPath = thumbPath;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * 将当前对象进行序列化处理
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order is the contract that CREATOR.createFromParcel reads back.
		dest.writeString(fullPath);
		dest.writeString(subPath);
		dest.writeString(thumbPath);
		dest.writeString(name);
		dest.writeString(hash);
		dest.writeLong(time);
		dest.writeLong(size);
	}
}
