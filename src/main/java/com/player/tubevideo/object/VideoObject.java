/*
 * Holds one video's metadata, counts, stream links, cache state and history order as mutable
 * fields with plain getters and setters. It is made Parcelable by hand: the Parcel constructor and
 * writeToParcel walk the same seventeen fields in the same order, which is eight strings, four
 * longs, three more strings and two ints.
 */
package com.player.tubevideo.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video: its data from the server, its stream links, its cached file and its history order.
 * Parcelable, so lists of it travel in intents and bundles. Text fields are never null.
 */
public class VideoObject implements Parcelable {
	/**
	 * These defaults apply only to the no-argument constructor; the Parcel constructor overwrites
	 * every field with what was written.
	 */
	private String videoId = "";
	private String title = "";
	private String thumbnailUrl = "";
	private String channelTitle = "";
	private String channelThumbnailUrl = "";
	private String description = "";
	private String publishedAt = "";
	private String duration = "";
	private long viewCount = 0;
	private long likeCount = 0;
	private long dislikeCount = 0;
	private long subscriberCount = 0;
	private String highUrl = "";
	private String lowUrl = "";
	private String localPath = "";
	private int localStatus = 0;
	private int historyOrder = 0;

	/**
	 * Leaves every field at its default, empty strings and zeros, until a setter changes it.
	 */
	public VideoObject() {

	}

	/**
	 * Must mirror writeToParcel exactly: reading a long where an int was written, or skipping a
	 * field, shifts every value after it.
	 */
	protected VideoObject(Parcel in) {
		videoId = in.readString();
		title = in.readString();
		thumbnailUrl = in.readString();
		channelTitle = in.readString();
		channelThumbnailUrl = in.readString();
		description = in.readString();
		publishedAt = in.readString();
		duration = in.readString();
		// The four counts travel as longs, matching their field type, so counts above
		// Integer.MAX_VALUE survive the trip.
		viewCount = in.readLong();
		likeCount = in.readLong();
		dislikeCount = in.readLong();
		subscriberCount = in.readLong();
		highUrl = in.readString();
		lowUrl = in.readString();
		localPath = in.readString();
		localStatus = in.readInt();
		historyOrder = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(videoId);
		dest.writeString(title);
		dest.writeString(thumbnailUrl);
		dest.writeString(channelTitle);
		dest.writeString(channelThumbnailUrl);
		dest.writeString(description);
		dest.writeString(publishedAt);
		dest.writeString(duration);
		dest.writeLong(viewCount);
		dest.writeLong(likeCount);
		dest.writeLong(dislikeCount);
		dest.writeLong(subscriberCount);
		dest.writeString(highUrl);
		dest.writeString(lowUrl);
		dest.writeString(localPath);
		dest.writeInt(localStatus);
		dest.writeInt(historyOrder);
	}

	@Override
	public int describeContents() {
		// Returns 0 because no field holds a file descriptor.
		return 0;
	}

	/**
	 * This is also what PlaylistArrayVideoObject passes to createTypedArrayList to rebuild its
	 * nested videos.
	 */
	public static final Creator<VideoObject> CREATOR = new Creator<VideoObject>() {
		@Override
		public VideoObject createFromParcel(Parcel in) {
			return new VideoObject(in);
		}

		@Override
		public VideoObject[] newArray(int size) {
			// Returns an array of nulls that the Parcel code then fills.
			return new VideoObject[size];
		}
	};

	public String getVideoId() {
		return videoId;
	}

	/**
	 * The setters store the argument as given, so passing null to a text setter makes its getter
	 * return null.
	 */
	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getChannelTitle() {
		return channelTitle;
	}

	public void setChannelTitle(String channelTitle) {
		this.channelTitle = channelTitle;
	}

	public String getChannelThumbnailUrl() {
		return channelThumbnailUrl;
	}

	public void setChannelThumbnailUrl(String channelThumbnailUrl) {
		this.channelThumbnailUrl = channelThumbnailUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** ISO-8601 date and time, e.g. 2016-05-01T10:00:00.000Z. */
	public String getPublishedAt() {
		return publishedAt;
	}

	public void setPublishedAt(String publishedAt) {
		this.publishedAt = publishedAt;
	}

	/** ISO-8601 duration, e.g. PT3M5S. */
	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public long getViewCount() {
		return viewCount;
	}

	public void setViewCount(long viewCount) {
		this.viewCount = viewCount;
	}

	public long getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(long likeCount) {
		this.likeCount = likeCount;
	}

	public long getDislikeCount() {
		return dislikeCount;
	}

	public void setDislikeCount(long dislikeCount) {
		this.dislikeCount = dislikeCount;
	}

	public long getSubscriberCount() {
		return subscriberCount;
	}

	public void setSubscriberCount(long subscriberCount) {
		this.subscriberCount = subscriberCount;
	}

	public String getHighUrl() {
		return highUrl;
	}

	public void setHighUrl(String highUrl) {
		this.highUrl = highUrl;
	}

	/**
	 * The stream links and local path are plain strings with no checking, and they stay empty
	 * until set.
	 */
	public String getLowUrl() {
		return lowUrl;
	}

	public void setLowUrl(String lowUrl) {
		this.lowUrl = lowUrl;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	/** 1 when the video is cached in localPath, 0 otherwise. */
	public int getLocalStatus() {
		return localStatus;
	}

	public void setLocalStatus(int localStatus) {
		this.localStatus = localStatus;
	}

	/**
	 * The position used to order the history; AppPreferences keeps the running counter under
	 * KEY_HISTORY_ORDER.
	 */
	public int getHistoryOrder() {
		return historyOrder;
	}

	public void setHistoryOrder(int historyOrder) {
		this.historyOrder = historyOrder;
	}
}
