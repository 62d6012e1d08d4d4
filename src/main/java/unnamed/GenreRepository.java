/*
 * Builds a request string for each kind of list and sends it through get, which appends the key
 * and page token and parses the JSON answer. The result is turned into VideoObject, PlaylistItem
 * or YoutubeComment lists. readPage stores the paging state in one slot per list, so a first-page
 * call must come before its next-page call, and a new first page replaces the old one's paging.
 * Video lists take a second request to fill durations and statistics.
 */
package unnamed;

import android.content.Context;
import android.text.Html;

import com.player.tubevideo.object.VideoObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The data client: the genre list shipped in assets, and videos, playlists, channels and comments
 * from the data server (video data API v3 format) at the server address setting. It keeps the
 * request and next page token of its last video list, playlist list and comment list, so the
 * next page needs no arguments but the key. Failed requests give what was read so far.
 */
public class GenreRepository {

	/**
	 * Sent as maxResults with every page request.
	 */
	private static final int PAGE_SIZE = 20;
	private static final int COMMENT_PAGE_SIZE = 25;
	// search orders by sort index: 0 relevance, 1 date, 2 view count
	private static final String[] ORDERS = { "relevance", "date", "viewCount" };

	// the three paged lists: the request and next page token of each one's last page
	private static final int VIDEOS = 0, PLAYLISTS = 1, COMMENTS = 2;

	private Context context;
	private AppPreferences prefs;
	/**
	 * Indexed by VIDEOS, PLAYLISTS and COMMENTS; a null token means there are no more pages, or
	 * the list has not been read yet.
	 */
	private String[] requests = new String[3];
	private String[] pageTokens = new String[3];
	/**
	 * Shared by all three lists, so it reflects whichever page was read last.
	 */
	private long totalResults = 0;

	public GenreRepository(Context context) {
		this.context = context;
		prefs = new AppPreferences(context);
	}

	/**
	 * Reads assets/genres.json, {"genres":[{"name":..,"id":<channel id>}]}. As GenresFragment reads
	 * them, the name goes in id and the channel id in thumbnail.
	 */
	public ArrayList<VideoInfoHolder> getGenres() {
		ArrayList<VideoInfoHolder> genres = new ArrayList<VideoInfoHolder>();
		try {
			// loadJsonFile gives "" on failure, which makes JSONObject throw, and the empty list
			// is returned; a bad entry stops the loop but keeps the genres already added.
			JSONArray items = new JSONObject(AppUtils.loadJsonFile("genres.json", context)).getJSONArray("genres");
			for (int i = 0; i < items.length(); i++) {
				VideoInfoHolder genre = new VideoInfoHolder();
				genre.setId(items.getJSONObject(i).getString("name"));
				genre.setThumbnail(items.getJSONObject(i).getString("id"));
				genres.add(genre);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return genres;
	}

	public ArrayList<VideoObject> getPlaylistVideos(String playlistId, String key) {
		return loadVideos("playlistItems?part=snippet&playlistId=" + encode(playlistId), key, null);
	}

	public ArrayList<VideoObject> search(String keyword, String key, int sortIndex) {
		// sortIndex indexes ORDERS directly, so only 0 to 2 are valid; 1 gives "&order=date".
		String request = "search?part=snippet&type=video&q=" + encode(keyword) + "&order=" + ORDERS[sortIndex];
		if (prefs.isMusicOnly()) {
			// The music-only setting adds a category filter to the search.
			request += "&videoCategoryId=10";
		}
		return loadVideos(request, key, null);
	}

	public ArrayList<VideoObject> getRelatedVideos(String key, String videoId) {
		return loadVideos("search?part=snippet&type=video&relatedToVideoId=" + encode(videoId), key, null);
	}

	// The next page of the last video list; empty after its last page.
	public ArrayList<VideoObject> getMoreVideos(String key) {
		// The stored request is sent again with the stored token; readPage adds maxResults again.
		return pageTokens[VIDEOS] == null ? new ArrayList<VideoObject>() : loadVideos(requests[VIDEOS], key, pageTokens[VIDEOS]);
	}

	public ArrayList<PlaylistItem> getChannelPlaylists(String channelId, String key) {
		return loadPlaylists("playlists?part=snippet,contentDetails&channelId=" + encode(channelId), key, null);
	}

	// The next page of the last playlist list; empty after its last page.
	public ArrayList<PlaylistItem> loadNextPage(String key) {
		return pageTokens[PLAYLISTS] == null ? new ArrayList<PlaylistItem>()
				: loadPlaylists(requests[PLAYLISTS], key, pageTokens[PLAYLISTS]);
	}

	// totalResults of the last list read
	public long getTotalResults() {
		return totalResults;
	}

	// order 0 relevance, 1 time
	public ArrayList<YoutubeComment> getComments(String videoId, int order) {
		return loadComments("commentThreads?part=snippet&videoId=" + encode(videoId) + "&order="
				+ (order == 1 ? "time" : "relevance"), null);
	}

	// The next page of the last comment list; empty after its last page.
	public ArrayList<YoutubeComment> loadNextComments() {
		return pageTokens[COMMENTS] == null ? new ArrayList<YoutubeComment>()
				: loadComments(requests[COMMENTS], pageTokens[COMMENTS]);
	}

	// Fills statistics, description, date, channel title, channel thumbnail and subscriber count.
	public VideoObject loadVideoDetails(Context context, VideoObject video) {
		// The key comes from getUserId of the context passed in, not from the prefs field.
		String key = new AppPreferences(context).getUserId();
		try {
			JSONArray items = get("videos?part=snippet,statistics&id=" + encode(video.getVideoId()), key, null)
					.getJSONArray("items");
			// When the server knows no such video, the video is returned unchanged.
			if (items.length() > 0) {
				JSONObject snippet = items.getJSONObject(0).getJSONObject("snippet");
				video.setDescription(snippet.optString("description"));
				video.setPublishedAt(snippet.optString("publishedAt"));
				video.setChannelTitle(snippet.optString("channelTitle"));
				readStatistics(video, items.getJSONObject(0));
				// A second request fetches the channel named by the snippet's channelId.
				JSONArray channels = get("channels?part=snippet,statistics&id=" + encode(snippet.optString("channelId")),
						key, null).getJSONArray("items");
				if (channels.length() > 0) {
					video.setChannelThumbnailUrl(thumbnail(channels.getJSONObject(0).getJSONObject("snippet")));
					// optLong gives 0 when the subscriber count is absent.
					video.setSubscriberCount(channels.getJSONObject(0).getJSONObject("statistics").optLong("subscriberCount"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return video;
	}

	// A page of search results or playlist items, with duration and statistics from the videos list.
	private ArrayList<VideoObject> loadVideos(String request, String key, String pageToken) {
		ArrayList<VideoObject> videos = new ArrayList<VideoObject>();
		// readPage records this request and its token; the details request below goes through get
		// directly, so it leaves the paging state alone.
		JSONArray items = readPage(VIDEOS, request, key, pageToken, PAGE_SIZE);
		try {
			String ids = "";
			for (int i = 0; i < items.length(); i++) {
				JSONObject snippet = items.getJSONObject(i).getJSONObject("snippet");
				// search results carry id.videoId, playlist items snippet.resourceId.videoId
				JSONObject id = snippet.has("resourceId") ? snippet.getJSONObject("resourceId")
						: items.getJSONObject(i).getJSONObject("id");
				VideoObject video = new VideoObject();
				video.setVideoId(id.getString("videoId"));
				// Html.fromHtml decodes entities such as &amp; in titles.
				video.setTitle(Html.fromHtml(snippet.optString("title")).toString());
				video.setThumbnailUrl(thumbnail(snippet));
				video.setChannelTitle(snippet.optString("channelTitle"));
				video.setDescription(snippet.optString("description"));
				video.setPublishedAt(snippet.optString("publishedAt"));
				videos.add(video);
				// Builds a comma list such as "a,b,c"; encode turns the commas into %2C, and one
				// details request covers the whole page.
				ids += (i > 0 ? "," : "") + video.getVideoId();
			}
			if (videos.size() > 0) {
				JSONArray details = get("videos?part=contentDetails,statistics&id=" + encode(ids), key, null)
						.getJSONArray("items");
				for (int i = 0; i < details.length(); i++) {
					JSONObject item = details.getJSONObject(i);
					// Details are matched to videos by id, so their order doesn't matter; a video
					// missing from them keeps its duration and statistics unset.
					for (VideoObject video : videos) {
						if (video.getVideoId().equals(item.getString("id"))) {
							video.setDuration(item.getJSONObject("contentDetails").optString("duration"));
							readStatistics(video, item);
						}
					}
				}
			}
		} catch (Exception e) {
			// A failure midway returns the videos built so far.
			e.printStackTrace();
		}
		return videos;
	}

	private ArrayList<PlaylistItem> loadPlaylists(String request, String key, String pageToken) {
		ArrayList<PlaylistItem> playlists = new ArrayList<PlaylistItem>();
		JSONArray items = readPage(PLAYLISTS, request, key, pageToken, PAGE_SIZE);
		try {
			for (int i = 0; i < items.length(); i++) {
				JSONObject snippet = items.getJSONObject(i).getJSONObject("snippet");
				PlaylistItem playlist = new PlaylistItem();
				playlist.setPlaylistId(items.getJSONObject(i).getString("id"));
				playlist.setRawName(snippet.optString("title"));
				playlist.setDescription(snippet.optString("description"));
				playlist.setThumbnail(thumbnail(snippet));
				// optInt gives 0 when itemCount is absent.
				playlist.setCount(items.getJSONObject(i).getJSONObject("contentDetails").optInt("itemCount"));
				playlists.add(playlist);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return playlists;
	}

	private ArrayList<YoutubeComment> loadComments(String request, String pageToken) {
		ArrayList<YoutubeComment> comments = new ArrayList<YoutubeComment>();
		// Comments use prefs.getUserId() as the key, so their callers pass none.
		JSONArray items = readPage(COMMENTS, request, prefs.getUserId(), pageToken, COMMENT_PAGE_SIZE);
		try {
			for (int i = 0; i < items.length(); i++) {
				JSONObject snippet = items.getJSONObject(i).getJSONObject("snippet")
						.getJSONObject("topLevelComment").getJSONObject("snippet");
				YoutubeComment comment = new YoutubeComment();
				comment.setId(items.getJSONObject(i).getString("id"));
				comment.setUserName(snippet.optString("authorDisplayName"));
				comment.setComment(Html.fromHtml(snippet.optString("textDisplay")).toString());
				comment.setPublishedDate(snippet.optString("publishedAt"));
				comments.add(comment);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return comments;
	}

	// Reads a page of a list, keeping its request and next page token; no items when it failed.
	private JSONArray readPage(int list, String request, String key, String pageToken, int size) {
		// The request and a cleared token are stored before the call, so a failed read ends paging
		// for that list and its next-page call returns an empty list.
		requests[list] = request;
		pageTokens[list] = null;
		try {
			// maxResults is added here and not stored, so the stored request can be sent again
			// with a new token.
			JSONObject page = get(request + "&maxResults=" + size, key, pageToken);
			// The null fallback keeps the token null on the last page.
			pageTokens[list] = page.optString("nextPageToken", null);
			totalResults = page.getJSONObject("pageInfo").optLong("totalResults");
			return page.getJSONArray("items");
		} catch (Exception e) {
			e.printStackTrace();
			return new JSONArray();
		}
	}

	private void readStatistics(VideoObject video, JSONObject item) {
		// optJSONObject returns null when statistics are absent, and the counts are then left
		// untouched.
		JSONObject statistics = item.optJSONObject("statistics");
		if (statistics != null) {
			video.setViewCount(statistics.optLong("viewCount"));
			video.setLikeCount(statistics.optLong("likeCount"));
			video.setDislikeCount(statistics.optLong("dislikeCount"));
		}
	}

	// the largest of the high, medium and default thumbnails given
	private String thumbnail(JSONObject snippet) {
		JSONObject thumbnails = snippet.optJSONObject("thumbnails");
		if (thumbnails != null) {
			// The first of high, medium and default that is present wins.
			for (String size : new String[] { "high", "medium", "default" }) {
				if (thumbnails.optJSONObject(size) != null) {
					return thumbnails.optJSONObject(size).optString("url");
				}
			}
		}
		return "";
	}

	private JSONObject get(String request, String key, String pageToken) throws Exception {
		// The key and the token are encoded here; the request string already holds its own encoded
		// parameters.
		String url = prefs.getServerUrl() + request + "&key=" + encode(key);
		if (pageToken != null) {
			url += "&pageToken=" + encode(pageToken);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// For an error status getInputStream throws an IOException, which reaches the callers'
			// catch blocks.
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder text = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				text.append(line).append('\n');
			}
			reader.close();
			return new JSONObject(text.toString());
		} finally {
			connection.disconnect();
		}
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			// UTF-8 is a charset every Java platform must support, so this wrap is not expected to
			// run for that reason.
			throw new RuntimeException(e);
		}
	}
}
