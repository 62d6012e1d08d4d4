/*
 * Runs doInBackground on its own thread, then, unless cancelled, sends code 1 through a Handler
 * bound to the looper of the thread that built the task, where onPostExecute runs. handleMessage
 * acts only on code 1, and a cancel made after the message is sent does not stop onPostExecute.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public abstract class HandlerTask extends Thread{
	private Context context;
	private boolean cancelled = false;
	public HandlerTask(Context context){
		this.context = context;
		cancelled = false;
	}
	public void sendResult(int code){
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putInt("message1", code);
		msg.setData(b);
		handler.sendMessage(msg);
	}
	final Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int messageType = bundle.getInt("message1");
			if (messageType == 1) {
				onPostExecute();
			}
		}
	};
	@Override
	public void run() {
		super.run();
		if(!cancelled){
			doInBackground();
		}
		if(!cancelled && context != null){
			sendResult(1);
		}
	}
	protected void onPostExecute(){}
	protected abstract void doInBackground();
	public void cancel(){
		cancelled = true;
		interrupt();
	}
}
