/*
 * Reads the user id through a new AppPreferences on every call.
 */
package unnamed;

import android.content.Context;

public class UserHelper {
	public static String getCurrentUserId(Context context){
		return new AppPreferences(context).getUserId();
	}
}
