/*
 * Bridges Unity calls to the current FCMActivity, which must be the running activity or the casts
 * fail. Token and event lookups are posted to the UI thread and their results cached in static
 * fields, so a call made off that thread returns the value cached so far, possibly null, and a
 * later call sees the fetched one.
 */
package jp.belmeria.fcm;

import android.annotation.TargetApi;

import com.unity3d.player.UnityPlayer;

import jp.belmeria.Log;

@TargetApi(9)
public class FCMPlugin {
	static final String TAG = "FCMPlugin";
	static String mGameObject;

	public FCMPlugin(){

	}

	public void Init(String gameObject) {
		Log.d(TAG, "Init: " + gameObject);
		mGameObject = gameObject;
	}

	public void Destroy() {

	}

    static String deviceToken;
    public String GetRegistrationId() {
        final FCMActivity a = (FCMActivity) UnityPlayer.currentActivity;
        if( deviceToken == null ){
            a.runOnUiThread(new Runnable(){
                public void run(){
                    deviceToken = a.GetDeviceToken();
                    if( deviceToken != null ){
                        Log.d(TAG,"GetRegistrationId " + deviceToken);
                    }
                }
            });
        }
        return deviceToken;
    }

    // イベントを受け取る
    static String event;
    public String GetEvent(){
    	final FCMActivity a = (FCMActivity)UnityPlayer.currentActivity;
		// Once an event is cached, no further lookups run until ClearEvent resets it.
		if( event == null ){
			a.runOnUiThread( new Runnable(){
				public void run(){
					event = a.getEvent();
					if( event != null ){
						Log.d(TAG,"getEvent " + event);
					}
				}
			} );
		}
		return event;
    }

    // イベントをクリア
    public void ClearEvent(){
    	final FCMActivity a = (FCMActivity)UnityPlayer.currentActivity;
    	if( event != null ){
			a.runOnUiThread( new Runnable(){
				public void run(){
					Log.d(TAG,"clearEvent " + event);
					a.clearEvent();
					event= null;
				}
			} );
    	}
    }
}
