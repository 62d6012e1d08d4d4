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

	private volatile VideoObject currentVideo;

	private static volatile VideoDownloader instance;
	private volatile boolean running = false;
	private VideoDao videoStore;
	AppPreferences preferences;

	public VideoDownloader(Context context) {
		this.context = context;
		videoStore = new VideoDao(context);

		preferences = new AppPreferences(context);

	}

	/**
	 * run() clears this singleton on exit, so the next call builds a fresh thread, because a
	 * Thread can be started only once.
	 */
	public static synchronized VideoDownloader getInstance(Context context) {
		if (instance == null)
			instance = new VideoDownloader(context);
		return instance;
	}

	@Override
	public void run() {
		super.run();
		// Every path through downloadVideo sets running to false, so the loop ends after one
		// attempt, unless an enqueue replaced the video meanwhile: then the new one is next.
		while (running && currentVideo != null) {
			downloadVideo(currentVideo);
		}
		synchronized (this) {
			instance = null;
			// an enqueue that came after the loop's last check goes to a new thread
			if (running && currentVideo != null)
				getInstance(context).enqueue(currentVideo);
		}
	}

	private void downloadVideo(VideoObject video) {
		// Returns when both source URLs are empty because there is nothing to fetch.
		if (video.getHighUrl().equals("") && video.getLowUrl().equals("")) {
			running = false;
			return;
		}
		if (downloadTo(video, AppUtils.getDownloadUrl(video))) {

			// the video downloaded, not one an enqueue put in currentVideo meanwhile
			video.setLocalStatus(1);
			video.setLocalPath(localPath);

			videoStore.update(video);
			Intent success = new Intent("action.it.download.video.success");
			success.putExtra("youtubeId", video.getVideoId());
			success.putExtra("urlLocal", localPath);
			context.sendBroadcast(success);
			if (video == currentVideo)
				running = false;

			Intent message = new Intent("action.it.show.message");
			message.putExtra("show", "Cached");
			message.putExtra("name", video.getTitle());
			context.sendBroadcast(message);
		} else if (video == currentVideo)
			running = false;

	}

	private boolean downloadTo(VideoObject video, String url) {
		try {
			if (!running)
				return false;
			// A later enqueue replaced currentVideo, so this download is dropped.
			if (!video.getVideoId().equals(currentVideo.getVideoId()))
				return false;
			AppUtils.createCacheFolder();
			// cleared first, so a failure before this video's path is set deletes no earlier file
			localPath = "";
			URL location = new URL(url);
			URLConnection connection = location.openConnection();
			connection.connect();
			int lenghtOfFile = connection.getContentLength();
			InputStream input = new BufferedInputStream(connection.getInputStream(),
					8192);
			String youtubeId = video.getVideoId();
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
				if (!running || !video.getVideoId().equals(currentVideo.getVideoId())) {
					AppUtils.deleteFile(localPath);
					output.flush();
					output.close();
					input.close();
					return false;
				}

				total += count;
				// For example, 512000 bytes read of 1024000 gives 50.
				int percen = (int) ((total * 100) / lenghtOfFile);
				// lastPercent rises by one per broadcast. A jump from 10 to 15 therefore
				// broadcasts on each of the next several reads until it catches up.
				if (percen >= lastPercent * 1) {
					lastPercent++;
					Intent progress = new Intent("action.it.update.seekbar");
					progress.putExtra("percen", percen);
					context.sendBroadcast(progress);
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

	public synchronized void enqueue(VideoObject video) {
		// This thread has ended or is ending: a new one takes the video.
		if (instance != this) {
			getInstance(context).enqueue(video);
			return;
		}
		this.currentVideo = video;
		this.running = true;
		// Only the first enqueue starts the thread. Later calls just swap currentVideo and set
		// running.
		if (getState() == State.NEW) {
			Intent message = new Intent("action.it.show.message");
			message.putExtra("show", "Start caching");
			message.putExtra("name", video.getTitle());
			context.sendBroadcast(message);
			start();
		}
	}
}
