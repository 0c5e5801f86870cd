/*
 * Extends the billing activity with push-notification handling: each create and start clears every
 * notification the app shows, and the "event" extra of the launching intent is kept in a static
 * field that the plugin reads through getEvent and resets through clearEvent.
 */
package jp.belmeria.fcm;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;

import jp.belmeria.Log;
import jp.belmeria.googleplay.ShopActivity;

@TargetApi(9)
public class FCMActivity extends ShopActivity{
	static final String TAG = "FCMActivity";
	static String strEvent = null;

	// GCMに必要なSenderIDを設定
	protected String SENDER_ID = null;

    @Override
    public void onCreate(Bundle saveInstanceState) {
    	Log.d(TAG, "onCreate");
    	super.onCreate( saveInstanceState );
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();

    	Intent i = getIntent();
		// The value is kept in a static field, so it outlives this activity instance and the
		// plugin can still read it; overwriting the extra with "" means a later read of this same
		// intent object finds no event.
		strEvent = i.getStringExtra( "event" );
		// 取り出したイベントはIntentからクリアする
		i.putExtra( "event", "" );

		Log.d(TAG, "FCM event " + strEvent );
	}

    @Override
	public void onDestroy(){
    	Log.e(TAG, "fcm onDestroy");
    	super.onDestroy();
    }

    @Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

    // イベント受け取る
    public String getEvent(){
    	return strEvent;
    }

    // イベントをクリア
    public void clearEvent(){
		strEvent = null;
	}

    // デバイス毎のデバイス登録IDを取得
    public String GetDeviceToken(){
		return FirebaseInstanceId.getInstance().getToken();
	}
}
