/*
 * Holds one album (root path, sub path, name, a time value and a list of PhotoInfo entries) and
 * moves it through a Parcel. writeToParcel and CREATOR must keep the same field order: rootPath,
 * subPath, name, time, then the photo list. Callers build an album with the setters and add, then
 * read its photo count, its byte total, a formatted time and the first photo's thumbnail.
 */
package com.brivarex.android.jdxb.lib;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class AlbumInfo implements Parcelable {
	private static final boolean ENABLE_CALCULATE_FILE_HASH = false;
	public static final Parcelable.Creator<AlbumInfo> CREATOR = new Parcelable.Creator<AlbumInfo>() {
		// 重写创建一个对象的方法
		public AlbumInfo createFromParcel(Parcel in) {
			AlbumInfo item = new AlbumInfo();
			item.setRootPath(in.readString());
			item.setSubPath(in.readString());
			item.setName(in.readString());
			item.setTime(in.readLong());
			// setPhoto swaps in the read list as is, without copying; a null list is tolerated by
			// add, get, size and the thumbnail readers.
			AlbumInfo.setPhoto(item, in.readArrayList(PhotoInfo.class.getClassLoader()));
			return item;
		}

		// 重写创建一个对象数组的方法
		public AlbumInfo[] newArray(int size) {
			return new AlbumInfo[size];
		}
	};
	private String rootPath = null;
	private String subPath = null;
	private String name = null;
	private long time = 0;
	private ArrayList<PhotoInfo> photo = new ArrayList<>();

	public AlbumInfo() {

	}

	public static void setPhoto(AlbumInfo albumInfo, ArrayList photo) {
		albumInfo.photo = photo;
	}

	public void add(PhotoInfo photoInfo) {
		if (photo != null) {
			photo.add(photoInfo);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public ArrayList<PhotoInfo> get() {
		return photo;
	}

	/**
	 * An out-of-range i throws from ArrayList; null comes back only when the list itself is null.
	 */
	public PhotoInfo get(int i) {
		if (photo != null) {
			return photo.get(i);
		}
		return null;
	}

	public String getFormatTime() {
		// time is read as epoch milliseconds and printed in the default time zone, so a time of 0
		// gives the epoch instant.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Long.valueOf(time));
	}

	public String getName() {
		return name;
	}

	public long getPhotoSize() {
		long size = 0;
		if (photo != null) {
			PhotoInfo item;
			int len = photo.size();
			for (int i = 0; i < len; i++) {
				item = photo.get(i);
				// Counts only the bytes past each photo's offset: sizes 100 and 50 with offsets 30
				// and 0 give 70 + 50 = 120.
				size += item.getSize() - item.getOffset();
			}
		}
		return size;
	}

	public String getRootPath() {
		return rootPath;
	}

	public String getSubPath() {
		return subPath;
	}

	public String getThumbnailPath() {
		if (photo != null && photo.size() > 0) {
			PhotoInfo info = photo.get(0);
			if (info != null) {
				return info.getThumbnailPath();
			}
		}

		return "";
	}

	public long getTime() {
		return time;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public void setSubPath(String subPath) {
		this.subPath = subPath;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public Bitmap show() {
		if (photo != null && photo.size() > 0) {
			PhotoInfo info = photo.get(0);
			if (info != null) {
				return info.getThumbnail();
			}
		}
		return null;
	}

	public int size() {
		if (photo != null) {
			return photo.size();
		}
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(rootPath);
		out.writeString(subPath);
		out.writeString(name);
		out.writeLong(time);
		out.writeList(photo);
	}
}
