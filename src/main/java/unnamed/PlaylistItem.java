/*
 * Mutable holder for one playlist's id, raw name, thumbnail, count and description, filled through
 * setters after the no-arg constructor. HomeFragment builds one per top.json entry and reads its
 * id, display name and thumbnail. String fields start empty rather than null, so getters return
 * empty strings until set.
 */
package unnamed;

import android.text.Html;

public class PlaylistItem {
	private String rawName = "";
	private String playlistId = "";
	private String thumbnail = "";
	private int count = 0;
	private String description = "";
	private String url = "";
	private long timestamp = 0L;

	public PlaylistItem(){

	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * The name is stored raw and HTML-decoded on every read, so entities such as &amp; display as
	 * plain characters.
	 */
	public String getDisplayName() {
		return Html.fromHtml(rawName).toString();
	}
	public void setRawName(String name) {
		this.rawName = name;
	}

	public String getPlaylistId() {
		return playlistId;
	}

	public void setPlaylistId(String playlistId) {
		this.playlistId = playlistId;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
