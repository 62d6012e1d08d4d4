/*
 * Carries a playlist's name, id, thumbnail and video list as one Parcelable. The Parcel
 * constructor reads the four fields in the order writeToParcel writes them, and
 * VideoObject.CREATOR rebuilds each nested video.
 */
package com.player.tubevideo.object;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A playlist with its videos, one row of the top playlists. Parcelable, so it travels in a
 * Bundle.
 */
public class PlaylistArrayVideoObject implements Parcelable {
	private String name;
	private String id;
	private String thumb;
	private ArrayList<VideoObject> videos;

	public PlaylistArrayVideoObject(String name, String id, String thumb, ArrayList<VideoObject> videos) {
		this.name = name;
		this.id = id;
		this.thumb = thumb;
		this.videos = videos;
	}

	/**
	 * A field added to writeToParcel must be read here at the same position, or every later field
	 * is read from the wrong bytes.
	 */
	protected PlaylistArrayVideoObject(Parcel in) {
		name = in.readString();
		id = in.readString();
		thumb = in.readString();
		videos = in.createTypedArrayList(VideoObject.CREATOR);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(id);
		dest.writeString(thumb);
		// A null list is written as a marker that createTypedArrayList turns back into null.
		dest.writeTypedList(videos);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<PlaylistArrayVideoObject> CREATOR = new Creator<PlaylistArrayVideoObject>() {
		@Override
		public PlaylistArrayVideoObject createFromParcel(Parcel in) {
			return new PlaylistArrayVideoObject(in);
		}

		@Override
		public PlaylistArrayVideoObject[] newArray(int size) {
			return new PlaylistArrayVideoObject[size];
		}
	};

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public String getThumb() {
		return thumb;
	}

	/**
	 * Returns the held list itself, so changes made through it change this object.
	 */
	public ArrayList<VideoObject> getVideos() {
		return videos;
	}
}
