package unnamed;

import android.app.Activity;
import android.content.Context;

/**
 * A thread that runs doInBackground, then posts onPostExecute to the activity's UI thread unless
 * cancelled.
 */
public abstract class BackgroundTask extends Thread{
	private Context context;
	private volatile boolean cancelled = false;
	public BackgroundTask(Activity activity){
		this.context = activity;
		cancelled = false;
	}
	@Override
	public void run() {
		super.run();
		if(!cancelled){
			doInBackground();
		}
		// A cancel after doInBackground returns still prevents the post, and one made on the UI
		// thread after the post prevents onPostExecute.
		if(!cancelled && context != null){
			((Activity)context).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(!cancelled)
						onPostExecute();	
				}
			});
		}
	}
	protected void onPostExecute(){}
	protected abstract void doInBackground();
	public void cancel(){
		cancelled = true;
		// Interrupt only stops blocking calls that honor it; otherwise doInBackground runs to its
		// end.
		interrupt();
	}
}
