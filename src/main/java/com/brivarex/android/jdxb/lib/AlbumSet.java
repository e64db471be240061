/*
 * Groups AlbumInfo objects in a map keyed by caller-chosen strings, together with a root, dir,
 * version and time, and moves them through a Parcel in the order root, version, dir, time, albums.
 * diff and has compare two sets by album name and PhotoInfo.equals, so the map keys never take
 * part in matching. The set-level sums cover whatever albums are present, in HashMap order.
 */
package com.brivarex.android.jdxb.lib;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

public class AlbumSet implements Parcelable {
	public static final String LOCAL_ALBUM_SET = "album.local.set";
	public static final String RECORD_ALBUM_SET = "album.record.set";
	public static final String UPLOAD_ALBUM_SET = "album.upload.set";
	public static final Parcelable.Creator<AlbumSet> CREATOR = new Parcelable.Creator<AlbumSet>() {
		// 重写创建一个对象的方法
		public AlbumSet createFromParcel(Parcel in) {
			AlbumSet item = new AlbumSet();
			item.setRoot(in.readString());
			item.setVersion(in.readInt());
			item.setDir(in.readString());
			AlbumSet.setTime(item, in.readLong());
			// readMap fills the map this new set already owns, so the albums field is never
			// replaced while unparcelling.
			in.readMap(item.get(), getClass().getClassLoader());
			return item;
		}

		// 重写创建一个对象数组的方法
		public AlbumSet[] newArray(int size) {
			return new AlbumSet[size];
		}
	};
	private String root = null;
	private int version;
	private String dir;
	private long time = 0;
	private HashMap<String, AlbumInfo> albums = new HashMap<String, AlbumInfo>();

	public AlbumSet() {

	}

	public static void setTime(AlbumSet albumSet, long time) {
		albumSet.time = time;
	}

	public void add(String key, AlbumInfo albumInfo) {
		albums.put(key, albumInfo);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Walks every photo of this set and keeps those that the record set lacks under the same album
	 * name. Each kept photo goes into a fresh AlbumInfo keyed by album name, which copies the
	 * source album's paths, name and time. For example, a local album Camera with photos a and b,
	 * checked against a record Camera holding only a, gives a result where Camera holds b. A null
	 * record set yields an empty result, and albums with nothing missing are left out.
	 */
	public AlbumSet diff(AlbumSet recordAlbumSet) {
		AlbumSet diffAlbumSet = new AlbumSet();
		if (recordAlbumSet != null) {
			ArrayList<PhotoInfo> thisPhoto;
			PhotoInfo thisPhotoInfo;
			AlbumInfo thatAlbumInfo;
			for (AlbumInfo thisAlbumInfo : albums.values()) {
				thisPhoto = thisAlbumInfo.get();
				for (int i = 0, size = thisPhoto.size(); i < size; i++) {
					thisPhotoInfo = thisPhoto.get(i);
					if (recordAlbumSet.has(thisAlbumInfo.getName(), thisPhotoInfo) == false) {
						thatAlbumInfo = diffAlbumSet.get(thisAlbumInfo.getName());
						if (thatAlbumInfo == null) {
							thatAlbumInfo = new AlbumInfo();
							thatAlbumInfo.setRootPath(thisAlbumInfo.getRootPath());
							thatAlbumInfo.setSubPath(thisAlbumInfo.getSubPath());
							thatAlbumInfo.setName(thisAlbumInfo.getName());
							thatAlbumInfo.setTime(thisAlbumInfo.getTime());
							diffAlbumSet.add(thisAlbumInfo.getName(), thatAlbumInfo);
						}
						thatAlbumInfo.add(thisPhotoInfo);
					}
				}
			}
		}

		return diffAlbumSet;
	}

	public HashMap<String, AlbumInfo> get() {
		return albums;
	}

	public AlbumInfo get(String name) {
		return albums.get(name);
	}

	public String getDir() {
		return dir;
	}

	public String getRoot() {
		return root;
	}

	public int getVersion() {
		return version;
	}

	/**
	 * Only albums whose name equals key are searched, whatever map key they sit under; if several
	 * albums share that name, all of them are checked.
	 */
	public boolean has(String key, PhotoInfo photoInfo) {
		ArrayList<PhotoInfo> recordPhoto;
		PhotoInfo recordPhotoInfo;
		for (AlbumInfo recordAlbumInfo : albums.values()) {
			if (key.equals(recordAlbumInfo.getName())) {
				recordPhoto = recordAlbumInfo.get();
				for (int i = 0, size = recordPhoto.size(); i < size; i++) {
					recordPhotoInfo = recordPhoto.get(i);
					if (photoInfo.equals(recordPhotoInfo)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Sums photo counts, not bytes: two albums of 3 and 4 photos give 7.
	 */
	public long photoSize() {
		long size = 0;
		for (AlbumInfo item : albums.values()) {
			size += item.size();
		}
		return size;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public void setRoot(String root) {
		this.root = root;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public ArrayList<Bitmap> show() {
		ArrayList<Bitmap> thumbnails = new ArrayList<Bitmap>();
		for (AlbumInfo item : albums.values()) {
			thumbnails.add(item.show());
		}

		return thumbnails;
	}

	public int size() {
		if (albums != null) {
			return albums.size();
		}
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(root);
		out.writeInt(version);
		out.writeString(dir);
		out.writeLong(time);
		out.writeMap(albums);
	}
}
