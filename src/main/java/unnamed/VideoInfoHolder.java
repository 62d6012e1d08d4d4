/*
 * Holds a video's id, title and thumbnail as public string fields starting empty, with getters and
 * setters over the same fields.
 */
package unnamed;

public class VideoInfoHolder {
	public String id = "";
	public String title = "";
	public String thumbnail = "";
	
	public VideoInfoHolder(){
		
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
}
