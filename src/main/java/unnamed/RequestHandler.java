package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the images of the requests it can handle.
 */
abstract class RequestHandler {

	static class Result {
		final InputStream stream;
		final ImageLoader.LoadedFrom loadedFrom;

		Result(InputStream stream, ImageLoader.LoadedFrom loadedFrom) {
			this.stream = stream;
			this.loadedFrom = loadedFrom;
		}
	}

	public abstract boolean canHandle(ImageRequest data);

	public abstract Result load(ImageRequest data, int networkPolicy) throws IOException;
}
