/*
 * Mutable record of a playlist with an integer id, name, image and item count, all defaulting to 0
 * or empty. The four-argument constructor fills playlistId, not id_auto, which only setAutoId sets
 * and only toString reads; toString puts each field after the first on its own line.
 */
package unnamed;

public class PlaylistEntity {

	private int id_auto;
	private int playlistId = 0;
	private String name = "";
	private String image = "";
	private int count = 0;
	
	public PlaylistEntity(){
		
	}

	public PlaylistEntity(int id, String name, String image, int count) {
		super();
		this.playlistId = id;
		this.name = name;
		this.image = image;
		this.count = count;
	}

	public void setAutoId(int id_auto){
		this.id_auto = id_auto;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public int getPlaylistId() {
		return playlistId;
	}

	public void setPlaylistId(int playlistId) {
		this.playlistId = playlistId;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public String toString() {
		return "MyPlayListEntity [id_auto=" + id_auto + ",\n playlistId=" + playlistId
				+ ",\n name=" + name + ",\n image=" + image + ",\n count=" + count
				+ "]";
	}
}
