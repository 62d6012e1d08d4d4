/*
 * Holds one image load's settings and a weak reference to its target, and leaves the result
 * handling to subclasses through onError and onBitmapLoaded. The target is wrapped in an
 * ActionReference registered with the loader's referenceQueue. The action stays reachable from
 * that reference, so once the target is garbage collected, the reference taken from the queue
 * identifies its action. cancelled and complete are plain flags that other code reads through the
 * getters.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

abstract class Action<T> {
	/**
	 * A weak reference that also keeps its Action, so a reference taken from the queue after its
	 * referent is collected leads back to that Action.
	 */
	static class ActionReference<M> extends WeakReference<M> {

		final Action action;

		public ActionReference(Action action, M referent, ReferenceQueue<? super M> q) {
			super(referent, q);
			this.action = action;
		}
	}

	final ImageLoader picasso;

	final Request request;

	final WeakReference<T> target;

	final boolean noFade;

	final int memoryFlags;

	final int networkFlags;

	final int errorResId;

	final Drawable errorDrawable;

	final String tag;

	final Object tagKey;

	boolean cancelled;

	boolean complete;

	Action(ImageLoader picasso,
			T target,
			Request request,
			int memoryFlags,
			int networkFlags,
			int errorResId,
			Drawable errorDrawable,
			String tag,
			Object tagKey,
			boolean noFade) {
		this.picasso = picasso;
		this.request = request;
		// A null target gets no reference at all, and getTarget then returns null.
		this.target = target == null ? null : new ActionReference<T>(this,
				target, picasso.referenceQueue);
		this.memoryFlags = memoryFlags;
		this.networkFlags = networkFlags;
		this.noFade = noFade;
		this.errorResId = errorResId;
		this.errorDrawable = errorDrawable;
		this.tag = tag;
		// Falls back to the action itself when no key is given, so getTagKey never returns null.
		this.tagKey = tagKey != null ? tagKey : this;
	}

	abstract void onError();

	abstract void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from);

	void cancel() {
		cancelled = true;
	}

	Request getRequest() {
		return request;
	}

	T getTarget() {
		// Returns null both when no target was given and once the target has been garbage
		// collected.
		return target == null ? null : target.get();
	}

	String getTag() {
		return tag;
	}

	boolean isCancelled() {
		return cancelled;
	}

	boolean isComplete() {
		return complete;
	}

	int getMemoryFlags() {
		return memoryFlags;
	}

	int getNetworkFlags() {
		return networkFlags;
	}

	ImageLoader getPicasso() {
		return picasso;
	}

	Picasso.Priority getPriority() {
		return request.priority;
	}

	Object getTagKey() {
		return tagKey;
	}
}
