/*
 * Hosts a UnityPlayer as the full-screen content of an FCMActivity and passes lifecycle, focus,
 * memory and input events on to it. Its public methods show a loading overlay, a one- or
 * two-button alert and a share chooser, and they report results through
 * UnityPlayer.UnitySendMessage to the game object named by the caller. Dialog state is kept in
 * static fields so that onStart and onStop can re-show or hide whatever dialog is current. The
 * overlay closes in two steps: HideProgress only sets a flag, a thread started by ShowProgress
 * polls that flag, and a Handler message then dismisses the dialog on the handler's thread.
 */
package net.lorlatia.ae;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.belmeria.Log;
import jp.belmeria.fcm.FCMActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener only to log clicks, and Runnable as the body of the thread that polls
 * for the overlay to close.
 */
public class UnityActivity extends FCMActivity implements DialogInterface.OnClickListener, Runnable {
    private static final String TAG = "UnityActivity";
	/**
	 * dialog_status values: INIT means no dialog, OPEN means shown and not yet answered, and
	 * BUTTON1 or BUTTON2 records which button was pressed; 2 and 3 match the strings sent to
	 * _CallbackDialog.
	 */
	static final int DIALOG_STAT_INIT = 0;
	static final int DIALOG_STAT_OPEN = 1;
	static final int DIALOG_BUTTON1 = 2;
	static final int DIALOG_BUTTON2 = 3;
    /**
     * These fields are static, so the dialog and its status outlive one activity instance;
     * onCreate resets both to the idle state.
     */
    static private AlertDialog alertDialog = null;
    static private int dialog_status       = DIALOG_STAT_INIT;
	/**
	 * The loading overlay being shown, or null; _HideProgress sets it back to null after
	 * dismissing it.
	 */
	static private Dialog progressDialog	= null;
	/**
	 * Game object that receives _ProgressFinished; each ShowProgress or HideProgress call
	 * overwrites it with its own argument.
	 */
	static private String mProgressObject 	= null;
	/**
	 * Set by HideProgress and polled by run(); ShowProgress resets it to false before it starts a
	 * new poller.
	 */
	static private boolean mDialogHide 		= false;
	private Thread thread;
	/**
	 * Created with the activity on its thread, so handleMessage runs there and may touch the
	 * dialog; any message it receives dismisses the overlay.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			_HideProgress();
		}
	};
	
	/**
	 * Static views built in onCreate and returned by GetLayout and GetFadeView, so they always
	 * refer to the latest onCreate.
	 */
	private static View UnityView = null;
	private static FrameLayout layout = null;
	private static View fadeView = null;
	/**
	 * Data URI of the last VIEW intent, taken in onCreate or onNewIntent; it keeps its old value,
	 * or null, when an intent carries no data.
	 */
	private static String _launchURL;
	
    protected UnityPlayer mUnityPlayer;
	
    // Setup activity layout
    @Override public void onCreate (Bundle savedInstanceState)
    {
		// Copies the build's debug flag into Log.LOG before the first log call.
		Log.LOG = BuildConfig.DEBUG;
		Log.d(TAG, "onCreate");
		
		// Window features have to be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		getWindow().takeSurface(null);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		// Asks for a 16-bit RGB_565 window surface.
		getWindow().setFormat(PixelFormat.RGB_565);

		mUnityPlayer = new UnityPlayer(this);

		// Full screen applies unless the player settings set hide_status_bar to false; a missing
		// key counts as true.
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	
		// The player becomes the content view, and the FrameLayout added below sits on top of it.
		setContentView(mUnityPlayer);
		mUnityPlayer.requestFocus();

		UnityView =  this.getWindow().getDecorView();
		// Resets the static dialog state, because an earlier activity instance may have left it
		// set.
		dialog_status = DIALOG_STAT_INIT;
		alertDialog = null;
		
		// A VIEW intent with data records its URI so that GetLaunchURL can report the link the app
		// was opened with.
		Intent i = getIntent();
		if (i.getAction() == Intent.ACTION_VIEW) {
			Uri uri = i.getData();
			if (uri != null) {
				_launchURL = uri.toString();
				Log.d(TAG, _launchURL);
			}
		}
		// レイアウト：FrameLayout
		layout = new FrameLayout(this);
		// addContentView stacks this layout above the player and makes it fill the window.
		addContentView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		layout.setFocusable(true);
		layout.setFocusableInTouchMode(true);

		// fadeView goes in at index 0 of the overlay layout and starts out GONE; whoever calls
		// GetFadeView decides when to show it.
		fadeView = new View(this);
		layout.addView(fadeView, 0, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT,
				Gravity.NO_GRAVITY));
		fadeView.setVisibility(View.GONE);
    }

    // アプリがインストールされているか確認するメソッド
    public static boolean isAppExists(String app_id, Context ctx) {
        PackageManager packageManager = ctx.getPackageManager();
        try {
        	// The lookup is by package name: NameNotFoundException means the app is not installed,
        	// and a normal return means it is.
        	packageManager.getApplicationInfo(app_id, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // packageManager.getApplicationInfo() で例外が発生した場合、対象アプリはインストールされていない.
            return false;
        }
        // 例外が発生しなかった場合、対象アプリはインストールされている.
        return true;
    }

    @Override public void onDestroy ()
    {
		// Unity is shut down before the activity's own teardown runs.
		mUnityPlayer.quit();
		super.onDestroy();

		Log.d(TAG, "onDestroy");
    }

    // Pause Unity
    @Override public void onPause()
    {
		super.onPause();
		// The player pauses after the framework's pause, and onResume resumes it after the
		// framework's resume.
		mUnityPlayer.pause();

		Log.d(TAG, "onPause");
    }
    
    // Resume Unity
    @Override public void onResume()
    {
		super.onResume();
		mUnityPlayer.resume();
		
		Log.d(TAG, "onResume");
    }
    
    @Override
	protected void onNewIntent(Intent intent) {
		// Only _launchURL is updated; setIntent is not called, so getIntent still returns the
		// intent that launched the activity.
		if (intent.getAction() == Intent.ACTION_VIEW) {
			Uri uri = intent.getData();
			if (uri != null) {
				_launchURL = uri.toString();
				Log.d(TAG, _launchURL);
			}
		}
	}

    @Override public void onLowMemory()
    {
		super.onLowMemory();
		// Both low-memory callbacks call MemoryPurge on the game object PlatformUtilObject with an
		// empty argument.
		UnityPlayer.UnitySendMessage("PlatformUtilObject", "MemoryPurge", "");
		Log.d(TAG, "onLowMemory");
    }
    @Override
    public void onTrimMemory(int level){
    	// Every trim level triggers the purge; the level itself is only logged.
    	UnityPlayer.UnitySendMessage("PlatformUtilObject", "MemoryPurge", "");
    	Log.d(TAG, "onTrimMemory:"+level);
    }

	// This ensures the layout will be correct.
    @Override public void onConfigurationChanged(Configuration newConfig)
    {
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged");
    }

    // Notify Unity of the focus change.
    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
		Log.d(TAG, "onWindowFocusChanged");
    }

    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
		return super.dispatchKeyEvent(event);
    }

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)     { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)   { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onTouchEvent(MotionEvent event)          { return mUnityPlayer.injectEvent(event); }
    /*API12*/ public boolean onGenericMotionEvent(MotionEvent event)  { return mUnityPlayer.injectEvent(event); }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptionsMenu");
        // Adds a single menu entry with id 1, which is the id onOptionsItemSelected checks for.
        menu.add(Menu.NONE, 1, Menu.NONE, "終了").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");
        // Item 1 asks the game to quit through CallFromAndroidMenu; every item returns true, so
        // the selection counts as consumed.
        switch(item.getItemId()){
        case 1:
			UnityPlayer.UnitySendMessage("PlatformUtilObject", "CallFromAndroidMenu", "quit");
        	break;
     	default:
     		
        }
        return true;
    }
    
    @Override
    public void onStart(){
    	super.onStart();
    	// The static dialogs are shown again when the activity becomes visible, and onStop only
    	// hides them (it does not dismiss them), so they keep their state across a trip to the
    	// background.
    	if(alertDialog != null) alertDialog.show();
		if(progressDialog != null) progressDialog.show();
		Log.d(TAG, "onStart");
    }
    
    @Override
    public void onStop(){
    	super.onStop();
    	if(alertDialog != null) alertDialog.hide();
		if(progressDialog != null) progressDialog.hide();
		Log.d(TAG, "onStop");
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {		
		super.onActivityResult(requestCode, resultCode, intent);
		// Only share results are handled: the extras are logged, and the presence of
		// extra_is_retweet counts as a post, which is reported to NativeUI as _CallbackSnsPost.
		switch (requestCode) {
		case ACTIVITY_REQUEST_SHARE:
			if (resultCode == RESULT_OK) {
				if (intent != null) {
					try {
						final Bundle bundle = intent.getExtras();
						// If the extras bundle is missing, this throws and the catch below logs
						// it, so no callback is sent.
						final Set<String> keySets = bundle.keySet();
						for (final String key : keySets) {
							Log.d(TAG, "key - " + key);
						}
						// getBoolean returns false when the key is absent, so this log alone
						// cannot tell a missing flag from a false one.
						Log.d(TAG, "post - " + bundle.getBoolean("extra_is_retweet"));

						if (bundle.containsKey("extra_is_retweet")) {
							/*
							 * How to get flag if tweet.
							 */
							Log.d(TAG, "onActivityResult - Twitter post");
							UnityPlayer.UnitySendMessage("NativeUI", "_CallbackSnsPost", "Twitter");
						}
					} catch (Exception e) {
						Log.e(TAG, "Error: " + e.getMessage());
					}
				}
				// A share result that is not OK falls through to default and ends in the same way.
				break;
			}
		default:
			break;
		}
		Log.d(TAG, "onActivityResult - " + requestCode + " " + resultCode);
	}

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState");
    }

	@Override
	public void onClick(DialogInterface alertDialog, int which) {	
		// Only logs; the dialog buttons use their own listeners, set up in OpenDialog.
		Log.d(TAG, "onClick: "+which);
	}
	
	/**
	 * Runs on the background thread and checks mDialogHide every 500 ms. Once the flag is set, or
	 * the thread is interrupted, it posts an empty message so the handler dismisses the overlay;
	 * the delay after HideProgress is therefore at most about half a second.
	 */
	public void run() {
		try {
			while (mDialogHide != true) {
				Thread.sleep(500);
			}
		} catch (InterruptedException e) {
			Log.e(TAG, e.getMessage().toString());
		}
		handler.sendEmptyMessage(0);
	}
	
	/**
	 * Shows a translucent full-screen overlay with a spinning loader, starts a poller thread that
	 * waits for HideProgress, and then sends _ProgressFinished "show" to the given object.
	 */
	public void ShowProgress(String progressObj){
		mProgressObject = progressObj;
		// A second request replaces the overlay that is showing.
		if(progressDialog != null) progressDialog.dismiss();
		
		//カスタムダイアログ
		progressDialog = new Dialog(this,R.style.DialogFullscreenTranslucent){
			// The loader animation starts on a focus change of the dialog window, once its content
			// view and ImageView exist; it runs again on each later focus change.
			@Override
			public void onWindowFocusChanged(boolean hasFocus) {
				super.onWindowFocusChanged(hasFocus);
				ImageView imgViewLoading = (ImageView) findViewById(R.id.imageViewLoading);
				imgViewLoading.setBackgroundResource(R.drawable.loader);
				AnimationDrawable animation = (AnimationDrawable) imgViewLoading.getBackground();
				animation.start();
			}
		};
		
	   //背面のボタン対応
	    progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	        // Search is swallowed, and Back is passed to the activity's dispatchKeyEvent so it
	        // still reaches the activity while the overlay is up; other keys get the dialog's
	        // default handling.
	        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	            switch (keyCode) {
	            case KeyEvent.KEYCODE_SEARCH:
	            	return true;
	            case KeyEvent.KEYCODE_BACK:
	            	dispatchKeyEvent(event);
	            	return true;
	            } 
	            return false;
	        }
	    });
	    
		View loadingV = LayoutInflater.from(this).inflate(R.layout.loading_circle, null);
		progressDialog.setContentView(loadingV);
		
    	//API19以上
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// On API 19 and later the window is made non-focusable before show and cleared after
			// the immersive flags are applied, so showing the dialog does not take focus before
			// those flags are in place.
			progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
	    progressDialog.show();
	    
        //API19以上
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			progressDialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	                | View.SYSTEM_UI_FLAG_FULLSCREEN
	                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
		// Runs on every version; below API 19 the flag was never set, so clearing it changes
		// nothing.
		progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		// Must be reset before the poller starts, or a flag left true by the last hide would end
		// the new poller at once.
		mDialogHide = false;
		// Each call starts a new thread. For example, with two ShowProgress calls, poller A is
		// still waiting when B starts; one HideProgress ends both, each posts a message, and only
		// the first finds a dialog to dismiss.
		thread = new Thread(this);
		thread.start();
		// The "show" callback is sent right after the dialog appears; the argument tells the
		// receiver which event happened.
		if (mProgressObject != null)
			UnityPlayer.UnitySendMessage(mProgressObject, "_ProgressFinished", "show");
	}
	
	/**
	 * Dismisses nothing itself: run() sees the flag within about 500 ms and the handler then
	 * dismisses the overlay. Called with no overlay shown, it leaves the flag true until the next
	 * ShowProgress.
	 */
	public void HideProgress(String progressObj){
		mDialogHide = true;
		mProgressObject = progressObj;
	}
	
	private void _HideProgress(){
		// The null check makes extra messages harmless, because only the first one after a hide
		// dismisses the overlay and sends "hide".
		if(progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
			if (mProgressObject != null)
				UnityPlayer.UnitySendMessage(mProgressObject, "_ProgressFinished", "hide");
		}
	}
	
	/**
	 * Lets callers poll the dialog's state: 0 when idle, 1 while open, 2 or 3 after the first or
	 * second button.
	 */
	public int GetDialogStatus(){
		return dialog_status;
	}
	
	/**
	 * Opens a dialog only when none exists and the status is INIT; otherwise the call is ignored
	 * and sends no callback. The game object receives _CallbackDialog with 1 on open, 2 for
	 * button1, and 3 for button2 or Back.
	 */
	public void OpenDialog(final String gameObject, String title, String msg, String button1, String button2){
		if (alertDialog == null) {
			if (dialog_status == DIALOG_STAT_INIT) {
				Log.d(TAG, "OpenDialog:"+dialog_status+" "+alertDialog);
				dialog_status = DIALOG_STAT_OPEN;
				// Switches the activity theme to DialogFullscreen before the builder is created
				// from this activity.
				setTheme(R.style.DialogFullscreen);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(title);
				builder.setMessage(msg);
				builder.setPositiveButton( button1,new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface alertDialog, int which) {
								UnityPlayer.UnitySendMessage(gameObject, "_CallbackDialog", "2");
								// The status stays here until CloseDialog runs, and OpenDialog
								// will not open another dialog before then.
								dialog_status = DIALOG_BUTTON1;
								Log.d(TAG, "OpenDialog:"+dialog_status);
							}
						});
				
				// The second button is added only for a non-empty label, so a null or empty
				// button2 gives a one-button dialog.
				if (button2 != null && button2.length() > 0) {
					builder.setNegativeButton( button2,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface alertDialog, int which) {
								UnityPlayer.UnitySendMessage(gameObject, "_CallbackDialog", "3");
								dialog_status = DIALOG_BUTTON2;
								Log.d(TAG, "OpenDialog:"+dialog_status);
							}
						});
				}
	
				alertDialog = builder.create();
				// Touching outside does not cancel the dialog, so the answer comes only from a
				// button or from Back.
				alertDialog.setCanceledOnTouchOutside(false);

				alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface alertDialog, int keyCode, KeyEvent event) {
							boolean handled = false;
							Log.d(TAG, "onKey:"+keyCode);
							// Back reports 3, the same as the second button, even in a one-button
							// dialog, and leaves dialog_status unchanged; it returns false, so the
							// default Back handling also runs. Search is consumed.
							switch(keyCode){
							case KeyEvent.KEYCODE_SEARCH:
								handled = true;
								break;
							case KeyEvent.KEYCODE_BACK:
								UnityPlayer.UnitySendMessage(gameObject, "_CallbackDialog", "3");
								break;
							default:
								break;
							}
				            return handled;
						}
					});
				alertDialog.show();
				UnityPlayer.UnitySendMessage(gameObject, "_CallbackDialog", "1");
			}
		}
	}
	
	public void CloseDialog(){
		Log.d(TAG, "CloseDialog "+dialog_status);
		// Any status other than INIT, including one left by a button press, dismisses the stored
		// dialog and returns the state to INIT.
		if (dialog_status != DIALOG_STAT_INIT) {
			alertDialog.dismiss();
			alertDialog = null;
			dialog_status = DIALOG_STAT_INIT;
		}
	}
	
	/**
	 * Returns the overlay layout built in onCreate, which is static and so comes from the latest
	 * onCreate.
	 */
	public FrameLayout GetLayout() {
		return layout;
	}
	
	public String GetLaunchURL() {
		return _launchURL;
	}
	
	public View GetFadeView(){
		return fadeView;
	}
	
	/**
	 * Request code that SelectShare passes to startActivityForResult and that onActivityResult
	 * matches.
	 */
	static final int ACTIVITY_REQUEST_SHARE = 1000;
    static String app_id_facebook   = "com.facebook.katana";     // facebook for Android
    static String app_id_line       = "jp.naver.line.android";     // LINE
    static String app_id_twitter    = "com.twitter.android";     // Twitter for Android
    
    /**
     * Copies the file at src to share.png in a cgolf folder under the public Pictures directory
     * and returns that path; a null src returns null. The target is overwritten on each call, and
     * a stream failure is rethrown after both streams are closed.
     */
    private String copy2pict(String src) throws IOException {
    	String photo = null;
    	if (src == null) {
    		return photo;
    	}
    	
		//public directory
		File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		String sdcardPath = file.getPath();
		String assetPath = "share.png";
		photo = sdcardPath + File.separator + "cgolf" + File.separator + assetPath;
		File inputFile = new File(photo);
		// mkdir creates only the last folder, so the Pictures directory itself has to exist
		// already.
		inputFile.getParentFile().mkdir();
		if(!inputFile.exists()){//ファイルがない場合は作成する
			inputFile.createNewFile();
		}
		InputStream inStream = new BufferedInputStream(new FileInputStream(src));
		OutputStream outStream = null;
		try {
			outStream = new BufferedOutputStream(new FileOutputStream(photo));
			// Copies in 4 KB chunks; read returns -1 at end of file, and only the bytes actually
			// read are written.
			byte[] buf = new byte[4096];
			for (;;) {
				int data = inStream.read(buf);
				if (data == -1)
					break;
				outStream.write(buf, 0, data);
			}
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
			throw ex;
		} catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		} finally {
			inStream.close();
			if (outStream != null)
				outStream.close();
		}

    	return photo;
    }
    

    /**
     * Turns a JSON object's top-level keys into string pairs, with nested values kept as their
     * JSON text; input that fails to parse gives an empty map.
     */
    private Map<String, String> parseParams(final String str) {
        final Map<String, String> articleParams = new HashMap<String, String>();
        try {
            final JSONObject obj = new JSONObject(str);
            final Iterator<?> keys = obj.keys();

            while (keys.hasNext()) {
                final String key = keys.next().toString();
                final String value = obj.get(key).toString();
                articleParams.put(key, value);
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }

        return articleParams;
    }
    
    /**
     * Reads mess, url, img and an optional facebook key from a JSON string, copies the image to
     * the Pictures path, and opens a chooser listing one labelled intent per app that accepts the
     * send intent. A failed image copy returns without showing any chooser.
     */
    public void SelectShare(String options) {
		String chooserTitle;

		Map<String, String> parameters = parseParams(options);
		final String mess = parameters.get("mess");
		final String url = parameters.get("url");
		final String img = parameters.get("img");
		String pictimg = null;
		if (img != null) {
			try {
				pictimg = copy2pict(img);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
		// Both texts are built the same way: mess, a space, then url.
		final String textDefault = mess + " " + url;
		final String textTwitter = mess + " " + url;
		
		chooserTitle = "Share with:";
		final Intent baseIntent = new Intent(Intent.ACTION_SEND);
		// The MIME type decides which apps are listed: image/png when an image was copied,
		// text/plain otherwise.
		if (pictimg == null) {
			baseIntent.setType("text/plain");
		} else {
			baseIntent.setType("image/png");
		}
		baseIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mess);
		baseIntent.putExtra(android.content.Intent.EXTRA_TEXT, textDefault);

		// パッケージマネージャー使って共有できるアプリを取得
		PackageManager pm = getPackageManager();
		List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(baseIntent, PackageManager.MATCH_DEFAULT_ONLY);

	    //アプリ情報のリストが取得できなかった場合
	    if (resolveInfoList.isEmpty()) {
	        //選択画面の表示
	        startActivityForResult(Intent.createChooser(baseIntent, chooserTitle), ACTIVITY_REQUEST_SHARE);
	    } else {
    
			// サービスを選択するためのアプリケーションのリストを作成！
			final List<LabeledIntent> shareIntentList = new ArrayList<LabeledIntent>();
		
		    // そして全てのアプリに対して、同じことを実施(ループ)
		   	Collections.sort(resolveInfoList,new ResolveInfo.DisplayNameComparator(getPackageManager()));
	    	
			// Each app gets its own copy of the base intent, pinned to its activity by class name,
			// so the chooser shows exactly these entries.
			for (ResolveInfo resolveInfo : resolveInfoList) {
				Intent shareIntent = new Intent(baseIntent);
				String packageName = resolveInfo.activityInfo.packageName;
	
				// 各アプリ毎の処理を追加して、リスト化
				switch (packageName) {
				// For this package, when a facebook key is present the entry is replaced by the
				// first activity that handles the custom SEND action, with mess in EXTRA_TEXT and
				// url in EXTRA_SUBJECT; if there is no such activity, the app is left out. Without
				// the key, the entry keeps the default text.
				case "com.facebook.katana":
					final String facebook = parameters.get("facebook");
					if (facebook == null) {
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, textDefault);
						break;
					}
					//Facebook Share
					final Intent golfIntent = new Intent("jp.belmeria.intent.action.SEND");
					if (pictimg == null) {
						golfIntent.setType("text/plain");
					} else {
						golfIntent.setType("image/png");
					}
					final List<ResolveInfo> golfResolveInfoList = pm.queryIntentActivities(golfIntent, PackageManager.MATCH_DEFAULT_ONLY);
					if(!golfResolveInfoList.isEmpty()){
						final ResolveInfo resolveFInfo = golfResolveInfoList.get(0);
						// resolveInfo and packageName now point at the handler that was found, so
						// the class name, label and icon below come from it.
						resolveInfo = resolveFInfo;
						packageName = resolveFInfo.activityInfo.packageName;
						golfIntent.putExtra(android.content.Intent.EXTRA_TITLE, "Champion's Golf");
						golfIntent.putExtra(android.content.Intent.EXTRA_TEXT, mess);
						golfIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, url);
						shareIntent = golfIntent;
					}else{
						continue;
					}
					break;
				case "com.twitter.android":
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, textTwitter);
				break;
				default:
				break;
				}
				if (pictimg != null) {
					Uri uri = Uri.parse( "file://" + pictimg);
					shareIntent.putExtra(Intent.EXTRA_STREAM , uri);
				}
				//呼び出し先のクラスを指定。
				shareIntent.setClassName(packageName, resolveInfo.activityInfo.name);
	
				// With apps sorted by label as A, B, C, the list ends as A, B, C; C is then
				// removed to become the chooser's target, and A and B become its initial intents.
				shareIntentList.add(new LabeledIntent(shareIntent,packageName,resolveInfo.loadLabel(pm),resolveInfo.icon));
			}
	
			// リストの最後の項目をチューザーの対象にする。
			Intent chooserIntent = Intent.createChooser(shareIntentList.remove(shareIntentList.size() - 1), chooserTitle);
	
			// ここから、リストに追加した項目(選択肢が表示されることに)。
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, shareIntentList.toArray(new LabeledIntent[] {}));
			// The result comes back to onActivityResult under ACTIVITY_REQUEST_SHARE.
			startActivityForResult(chooserIntent, ACTIVITY_REQUEST_SHARE);
		}
    }
}
