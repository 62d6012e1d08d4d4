package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

class AssetRequestHandler extends RequestHandler {
	private static final int ASSET_PREFIX_LENGTH = (ContentResolver.SCHEME_FILE + ":///android_asset/")
			.length();
	private final AssetManager assets;

	public AssetRequestHandler(Context context) {
		this.assets = context.getAssets();
	}

	@Override
	public boolean canHandle(ImageRequest data) {
		Uri uri = data.uri;
		// Accepts only file URIs whose first path segment is android_asset.
		return (ContentResolver.SCHEME_FILE.equals(uri.getScheme())
				&& !uri.getPathSegments().isEmpty() && "android_asset".equals(uri
				.getPathSegments().get(0)));
	}

	@Override
	public Result load(ImageRequest data, int networkPolicy) throws IOException {
		InputStream is = assets.open(getFilePath(data));
		return new Result(is, ImageLoader.LoadedFrom.DISK);
	}

	static String getFilePath(ImageRequest data) {
		return data.uri.toString().substring(ASSET_PREFIX_LENGTH);
	}
}
