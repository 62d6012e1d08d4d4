package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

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
	public boolean canHandleRequest(Request data) {
		Uri uri = data.uri;
		// The empty check keeps get(0) from failing on a URI with no path segments.
		return (ContentResolver.SCHEME_FILE.equals(uri.getScheme())
				&& !uri.getPathSegments().isEmpty() && "android_asset".equals(uri
				.getPathSegments().get(0)));
	}

	@Override
	public Result load(Request data, int networkPolicy) throws IOException {
		InputStream is = assets.open(getFilePath(data));
		return new Result(is, Picasso.LoadedFrom.DISK);
	}

	static String getFilePath(Request data) {
		return data.uri.toString().substring(ASSET_PREFIX_LENGTH);
	}
}
