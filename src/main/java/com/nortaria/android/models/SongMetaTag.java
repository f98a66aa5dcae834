/*
 * Editable tag record for one song that can be written to a Parcel, so it can be put in an Intent
 * or Bundle. The id and file fields are fixed, while title, artist, album and the selection flag
 * have setters.
 */
package com.nortaria.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.nortaria.android.models.base.BaseRecyclerViewItemModel;

/**
 * A song's title, artist and album tags, picked for the charset fix. The tags can be replaced by
 * their re-decoded text before they are written back.
 */
public class SongMetaTag extends BaseRecyclerViewItemModel implements Parcelable {
	private long id;
	private String title;
	private String artist;
	private String album;
	private String fileName;
	private String filePath;
	private boolean isSelected;

	public SongMetaTag(long id, String title, String artist, String album, String fileName, String filePath, boolean isSelected) {
		this.id = id;
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.fileName = fileName;
		this.filePath = filePath;
		this.isSelected = isSelected;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getFileName() {
		return fileName;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setIsSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	/**
	 * Read order must match writeToParcel exactly.
	 */
	private SongMetaTag(Parcel in) {
		id = in.readLong();
		title = in.readString();
		artist = in.readString();
		album = in.readString();
		fileName = in.readString();
		filePath = in.readString();
		// The flag travels as one byte: 1 is written for true, and any non-zero byte reads back as
		// true.
		isSelected = in.readByte() != 0;
	}

	@Override
	public int describeContents() {
		// 0 because the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int i) {
		// Fields are written as the id, the five strings, then the flag. A new field has to be
		// added at the same place here and in the Parcel constructor, or every later field is read
		// shifted.
		parcel.writeLong(id);
		parcel.writeString(title);
		parcel.writeString(artist);
		parcel.writeString(album);
		parcel.writeString(fileName);
		parcel.writeString(filePath);
		parcel.writeByte((byte) (isSelected ? 1 : 0));
	}

	/**
	 * Android looks up this static field by name to rebuild instances and arrays from a Parcel.
	 */
	public static final Creator<SongMetaTag> CREATOR = new Creator<SongMetaTag>() {
		@Override
		public SongMetaTag createFromParcel(Parcel in) {
			return new SongMetaTag(in);
		}

		@Override
		public SongMetaTag[] newArray(int size) {
			return new SongMetaTag[size];
		}
	};
}
