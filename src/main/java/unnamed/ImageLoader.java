package unnamed;

import android.content.Context;

import com.squareup.picasso.Picasso;

import java.lang.ref.ReferenceQueue;

/**
 * The image loader: the callers' entry, handing on to Picasso. The types below are what the
 * loader internals kept in this package (Action, AssetRequestHandler) refer to.
 */
public class ImageLoader {

	public enum LoadedFrom {
		MEMORY, DISK, NETWORK
	}

	public enum Priority {
		LOW, NORMAL, HIGH
	}

	final ReferenceQueue<Object> referenceQueue = new ReferenceQueue<Object>();

	/** with(context).load(url).placeholder(id).error(id).into(imageView) */
	public static Picasso with(Context context) {
		return Picasso.with(context);
	}
}
