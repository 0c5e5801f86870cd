/*
 * Forwards a Unity share request to the hosting Android activity. Init records the game object
 * name and whether the current activity's class name contains UnityActivity. Share then runs on
 * the UI thread and calls the activity's public SelectShare(String) by reflection, passing the
 * JSON text. Share does nothing unless Init found such an activity.
 */
package jp.belmeria.sns;

import android.annotation.TargetApi;
import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

import jp.belmeria.Log;

@TargetApi(3)
public class SnsPlugin
{
	static final String TAG = "SnsPlugin";
	private String mGameObject;
	private boolean isUnityActivity = false;

	public void Init(String gameObject)
	{
		mGameObject = gameObject;
		Activity activity = UnityPlayer.currentActivity;
		if (activity.getClass().getName().indexOf("UnityActivity") > 0) isUnityActivity = true;

	}

	//void Destroy()
	public void Destroy()
	{
	}

	//void Share(string)
	public void Share(final String jsonParams)
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (isUnityActivity) {
					try {
						Class clazz = activity.getClass();
						Method m1 = clazz.getMethod("SelectShare", String.class );
						m1.invoke(activity, jsonParams);
						
					} catch (Exception e) {
						Log.e(TAG,e.toString());
					}
				}				
			}
		});
		
	}	
}
