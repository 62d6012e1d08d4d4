package unnamed;

import android.net.Uri;

/**
 * An image to load: its address and its priority.
 */
class ImageRequest {
	final Uri uri;
	final ImageLoader.Priority priority;

	ImageRequest(Uri uri, ImageLoader.Priority priority) {
		this.uri = uri;
		this.priority = priority;
	}
}
