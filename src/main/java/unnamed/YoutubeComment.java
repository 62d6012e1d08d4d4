/*
 * Holds one comment's id, author name, text and published date, all null until set. toString lists
 * user name, title, comment and date but not id; title is never assigned, so it prints as null.
 */
package unnamed;

public class YoutubeComment {
	private String id;
	private String userName;
	private String title;
	private String comment;
	private String publishedDate;
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public void setPublishedDate(String publishedDate) {
		this.publishedDate = publishedDate;
	}
	@Override
	public String toString() {
		return "YoutubeComment [userName=" + userName + ", title=" + title
				+ ", comment=" + comment + ", publishedDate=" + publishedDate
				+ "]";
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
}
