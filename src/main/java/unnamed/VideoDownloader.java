package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.player.tubevideo.object.VideoObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A single thread that caches one video to external storage as PlayCacher/<youtubeId>.mp4 and
 * broadcasts progress and the result.
 */
public class VideoDownloader extends Thread {

	private Context context;
	public String localPath = "";

	private VideoObject currentVideo;

	private static VideoDownloader instance;
	private boolean running = false;
	private VideoDao videoStore;
	AppPreferences cacheHelper;

	public VideoDownloader(Context context) {
		this.context = context;
		videoStore = new VideoDao(context);

		cacheHelper = new AppPreferences(context);

	}

	/**
	 * run() clears this singleton on exit, so the next call builds a fresh thread, because a
	 * Thread can be started only once.
	 */
	public static VideoDownloader getInstance(Context context) {
		if (instance == null)
			instance = new VideoDownloader(context);
		return instance;
	}

	@Override
	public void run() {
		super.run();
		// Every path through downloadVideo sets running to false, so the loop ends after one
		// attempt.
		while (running && currentVideo != null) {
			downloadVideo(currentVideo);
		}
		instance = null;
	}

	private void downloadVideo(VideoObject video) {
		// Returns when both source URLs are empty because there is nothing to fetch.
		if (video.getHighUrl().equals("") && video.getLowUrl().equals(""))
			return;
		String urlVidPage = new String();
		urlVidPage = AppUtils.getDownloadUrl(video);
		if (downloadTo(video, urlVidPage)) {

			currentVideo.setLocalStatus(1);
			currentVideo.setLocalPath(localPath);

			videoStore.update(currentVideo);
			Intent i = new Intent("action.it.download.video.success");
			i.putExtra("youtubeId", currentVideo.getVideoId());
			i.putExtra("urlLocal", localPath);
			context.sendBroadcast(i);
			running = false;

			Intent i2 = new Intent("action.it.show.message");
			i2.putExtra("show", "Cached");
			i2.putExtra("name", currentVideo.getTitle());
			context.sendBroadcast(i2);
		} else
			running = false;

	}

	private boolean downloadTo(VideoObject vid, String url) {
		try {
			if (!running)
				return false;
			// A later enqueue replaced currentVideo, so this download is dropped.
			if (!vid.getVideoId().equals(currentVideo.getVideoId()))
				return false;
			AppUtils.createCacheFolder();
			URL location = new URL(url);
			URLConnection urlconnection = location.openConnection();
			urlconnection.connect();
			int lenghtOfFile = urlconnection.getContentLength();
			InputStream input = new BufferedInputStream(location.openStream(),
					8192);
			String youtubeId = vid.getVideoId();
			File outputFile = new File(Environment.getExternalStorageDirectory()
					.getPath() + "/PlayCacher/" + youtubeId + ".mp4");
			localPath = outputFile.getAbsolutePath();

			OutputStream output = new FileOutputStream(
					outputFile.getAbsolutePath());
			byte data[] = new byte[1024];
			long total = 0;
			int lastPercent = 1;
			int count = 0;
			while ((count = input.read(data)) != -1) {
				// stop and remove the partial file when cancelled or another video was queued
				if (!running || !vid.getVideoId().equals(currentVideo.getVideoId())) {
					AppUtils.deleteFile(localPath);
					output.flush();
					output.close();
					return false;
				}

				total += count;
				// For example, 512000 bytes read of 1024000 gives 50.
				int percen = (int) ((total * 100) / lenghtOfFile);
				// lastPercent rises by one per broadcast. A jump from 10 to 15 therefore
				// broadcasts on each of the next several reads until it catches up.
				if (percen >= lastPercent * 1) {
					lastPercent++;
					Intent i = new Intent("action.it.update.seekbar");
					i.putExtra("percen", percen);
					context.sendBroadcast(i);
				}

				output.write(data, 0, count);
			}

			output.flush();
			output.close();
			input.close();
		} catch (Exception e) {
			// Removes the partial file on any failure.
			AppUtils.deleteFile(localPath);
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public void setRunning(boolean isRunning) {
		this.running = isRunning;
	}

	public void enqueue(VideoObject video) {
		this.currentVideo = video;
		this.running = true;
		// Only the first enqueue starts the thread. Later calls just swap currentVideo and set
		// running.
		if (instance.getState() == State.NEW) {
			Intent i2 = new Intent("action.it.show.message");
			i2.putExtra("show", "Start caching");
			i2.putExtra("name", video.getTitle());
			context.sendBroadcast(i2);
			instance.start();
		}
	}
}
