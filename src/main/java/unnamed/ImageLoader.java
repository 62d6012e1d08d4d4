/*
 * One package-private reference queue, created with each instance and never reassigned.
 */
package unnamed;

import java.lang.ref.ReferenceQueue;

/**
 * The image loader as the loader internals kept in this package (Action) see it: the queue on
 * which the references of collected targets appear. Images load through Picasso.
 */
public class ImageLoader {

	final ReferenceQueue<Object> referenceQueue = new ReferenceQueue<Object>();
}
