/*
 * Gives Unity scripts access to device facts, app paths, the clipboard, dialogs, a progress
 * display and a full-screen colour fade, each reached through UnityPlayer.currentActivity. Init
 * must run first: it records the game object that receives UnitySendMessage callbacks and notes
 * whether the activity's class name contains UnityActivity. On the UI thread it then either
 * fetches the activity's own overlay and fade view by reflection or builds them. The static
 * layout, fadeView, fading and alphaAnime fields are shared by all instances and changed only
 * inside UI-thread runnables. GetLaunchURL and ClipboardGet block the caller on a CountDownLatch
 * until their UI-thread work has stored a result.
 */
package jp.belmeria.unityplatformutil;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import jp.belmeria.Log;

@TargetApi(11)
public class PlatformUtilPlugin
{
	static final String TAG = "PlatformUtilPlugin";
	private static final String APP_NAME_SUPERUSER = "com.noshufou.android.su";
	private String mGameObject;
	private boolean isUnityActivity = false;
	/**
	 * Cached launch URL, filled by GetLaunchURL and kept until ClearLaunchURL sets it back to
	 * null.
	 */
	String _launchURL = null;

	public void Init(String gameObject)
	{
		mGameObject = gameObject;
		Activity activity = UnityPlayer.currentActivity;
		// True only when "UnityActivity" appears after the first character of the class name. This
		// flag chooses between reflective calls into the activity and the plugin's own views or
		// messages.
		if (activity.getClass().getName().indexOf("UnityActivity") > 0)
		{ isUnityActivity = true; }
		
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Because layout is static, the overlay is built or fetched once per process, and
				// later Init calls, even on new instances, reuse it.
				if (layout == null)
				{
					if (isUnityActivity)
					{
						// The activity supplies its overlay through public GetLayout and
						// GetFadeView methods; if a lookup fails, the exception is only logged and
						// any field not yet set stays null.
						try
						{
							Class clazz = activity.getClass();
							Method m1 = clazz.getMethod("GetLayout");
							layout = (FrameLayout) m1.invoke(activity);
							m1 = clazz.getMethod("GetFadeView");
							fadeView = (View) m1.invoke(activity);
						} catch (Exception e)
						{
							Log.e(TAG, e.toString());
						}
					} else
					{
						layout = new FrameLayout(activity);
						// Adds a full-screen overlay above the content.
						activity.addContentView(layout, new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						layout.setFocusable(true);
						layout.setFocusableInTouchMode(true);

						// Added at index 0 so it starts beneath later children; FadeOn brings it
						// to the front when a fade begins.
						fadeView = new View(activity);
						layout.addView(fadeView, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
								FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
					}
				}
			}
		});
	}

	//void Destroy()
	public void Destroy()
	{
	}

	public String GetMacAddress()
	{
		Activity activity = UnityPlayer.currentActivity;

		WifiManager manager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = manager.getConnectionInfo();
		return info.getMacAddress();
	}

	//GetAndroidId()
	public String GetAndroidId()
	{
		Activity activity = UnityPlayer.currentActivity;
		return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public String GetLocalStragePath()
	{
		Activity activity = UnityPlayer.currentActivity;

		return activity.getFilesDir().getAbsolutePath();
	}

	public String GetLocalTemporaryPath()
	{
		Activity activity = UnityPlayer.currentActivity;

		return activity.getCacheDir().getAbsolutePath();
	}

	//String GetUniqID()
	public String GetUniqID()
	{
		// A new random UUID on each call, in the 36-character hyphenated form, so values differ
		// between calls.
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}

	//String GetAppVersion()
	public String GetAppVersion()
	{
		Activity activity = UnityPlayer.currentActivity;

		// Stays empty when the package manager does not find this app's own package name.
		String ret = "";
		try
		{
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
					PackageManager.GET_META_DATA);
			ret = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	public void OpenBrowser(String url)
	{
		Activity activity = UnityPlayer.currentActivity;

		// The system picks the app that handles ACTION_VIEW for this URI, such as a browser for
		// http links.
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		activity.startActivity(intent);
	}

	//int GetDialogStatus()
	public int GetDialogStatus()
	{
		// Stays 0 when the activity has no public GetDialogStatus method or the call throws.
		int stat = 0;
		try
		{
			final Activity activity = UnityPlayer.currentActivity;
			Class clazz = activity.getClass();
			Method m1 = clazz.getMethod("GetDialogStatus");
			stat = (Integer) m1.invoke(activity);
		} catch (Exception e)
		{
			Log.e(TAG, e.toString());
		}
		return stat;
	}

	//void OpenDialog()
	public void OpenDialog(final String title, final String msg, final String button1, final String button2)
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					Class clazz = activity.getClass();
					// The game object name from Init is passed first, ahead of the title, message
					// and the two button labels.
					Method m1 = clazz.getMethod("OpenDialog", String.class, String.class, String.class, String.class,
							String.class);
					m1.invoke(activity, mGameObject, title, msg, button1, button2);
				} catch (Exception e)
				{
					Log.e(TAG, e.toString());
				}
			}
		});
	}

	//void CloseDialog()
	public void CloseDialog()
	{
		// Unlike OpenDialog, this reflective call runs on the caller's thread, not through
		// runOnUiThread.
		try
		{
			final Activity activity = UnityPlayer.currentActivity;
			Class clazz = activity.getClass();
			Method m1 = clazz.getMethod("CloseDialog");
			m1.invoke(activity);
		} catch (Exception e)
		{
			Log.e(TAG, e.toString());
		}
	}

	//void OpenMenu()
	public void OpenMenu(final String gameObject)
	{
		// The gameObject argument is only logged; the activity's options menu is what opens.
		Log.d(TAG, "OpenMenu: " + gameObject);

		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				activity.openOptionsMenu();
			}
		});
	}

	public boolean IsRooted()
	{
		Activity activity = UnityPlayer.currentActivity;

		// First check: the device counts as rooted if the package named by APP_NAME_SUPERUSER is
		// installed. A not-found result falls through to the second check.
		try
		{
			activity.getPackageManager().getApplicationInfo(APP_NAME_SUPERUSER, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e)
		{
		} catch (Exception e1)
		{
			Log.d(TAG, e1.getMessage().toString());
		}
		try
		{
			// Second check: if launching "su" starts a process at all, the result is true, and the
			// process is destroyed at once without use. Any exception here leads to false.
			Process p = Runtime.getRuntime().exec("su");
			p.destroy();
			return true;
		} catch (IOException e)
		{
			Log.d(TAG, e.getMessage().toString());
		} catch (Exception e1)
		{
			Log.d(TAG, e1.getMessage().toString());
		}
		return false;
	}

	//ShowProgress()
	void ShowProgress()
	{
		Log.d(TAG, "ShowProgress:" + isUnityActivity);
		// Without a Unity-style activity nothing is shown, and "show" is sent straight back to the
		// game object's _ProgressFinished handler.
		if (!isUnityActivity)
		{
			UnityPlayer.UnitySendMessage(mGameObject, "_ProgressFinished", "show");
		} else
		{
			final Activity activity = UnityPlayer.currentActivity;
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						Class clazz = activity.getClass();
						Method m1 = clazz.getMethod("ShowProgress", String.class);
						m1.invoke(activity, mGameObject);
					} catch (Exception e)
					{
						Log.e(TAG, e.toString());
					}
				}
			});
		}
	}

	//HideProgress()
	void HideProgress()
	{
		Log.d(TAG, "HideProgress:" + isUnityActivity);
		// As in ShowProgress, a non-Unity activity gets only the immediate _ProgressFinished
		// message, here with "hide".
		if (!isUnityActivity)
		{
			UnityPlayer.UnitySendMessage(mGameObject, "_ProgressFinished", "hide");
		} else
		{
			final Activity activity = UnityPlayer.currentActivity;
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						Class clazz = activity.getClass();
						Method m1 = clazz.getMethod("HideProgress", String.class);
						m1.invoke(activity, mGameObject);
					} catch (Exception e)
					{
						Log.e(TAG, "-----");
						Log.e(TAG, e.toString());
					}
				}
			});
		}
	}

	/**
	 * Overlay views set up by Init and used without null checks by FadeOn and FadeOff, so Init's
	 * UI-thread runnable must have run before a fade is requested.
	 */
	private static View fadeView = null;
	private static FrameLayout layout = null;

	private int toColor(int red,int green,int blue,int alpha)
	{
		return Color.argb(alpha, red,green,red==0 && green==0 && blue==0 ? 1 : blue);
	}

	void FadeOn(final int red,final int green,final int blue,final int fromAlpha, final int toAlpha, final int duration)
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// fading stays true while a fade runs, so overlapping FadeOn calls are ignored
				// until it ends or FadeOff clears it.
				if (! fading)
				{
					fadeView.setVisibility(View.VISIBLE);
					fadeView.bringToFront();
					layout.requestFocus();
					fadeView.requestFocus();
					Log.d(TAG, "Fade: " + fromAlpha + " " + toAlpha + " " + duration);
					
					// The colour is drawn fully opaque; visible transparency comes only from the
					// animation's alpha.
					fadeView.setBackgroundColor(Color.argb(255, red, green, blue));
					fading=true;

					// Alpha values 0 to 255 are scaled to 0.0 to 1.0. For example, fromAlpha 0 and
					// toAlpha 128 animate from fully clear to about 0.502.
					alphaAnime = new AlphaAnimation(fromAlpha/255.0f, toAlpha/255.0f);
					alphaAnime.setAnimationListener(new Animation.AnimationListener() {

						public void onAnimationStart(Animation animation)
						{
						}

						public void onAnimationRepeat(Animation animation)
						{
						}

						public void onAnimationEnd(Animation animation)
						{
							fading=false;
							// When the animation ends, Unity receives the target alpha as text,
							// for example "128".
							UnityPlayer.UnitySendMessage(mGameObject, "_FadeCallback", "" + toAlpha);
						}
					});

					alphaAnime.setDuration(duration);
					// Holds the final alpha after the end, so a fade to 255 keeps the screen
					// covered until FadeOff hides the view.
					alphaAnime.setFillAfter(true);
					fadeView.startAnimation(alphaAnime);
				}
			}
		});
	}
	
	/**
	 * Set by FadeOn when an animation starts and cleared by its end listener or by FadeOff.
	 */
	private static boolean fading=false;
	private static AlphaAnimation alphaAnime;

	void FadeOff()
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			@TargetApi(8)
			public void run()
			{
				// Nothing happens while the view is already hidden. Otherwise the running
				// animation is stopped, the view is hidden and fading is cleared so the next
				// FadeOn can start.
				if (fadeView.getVisibility() == View.VISIBLE)
				{
					if(alphaAnime!=null)
					{
						alphaAnime.cancel();
					}
					fadeView.setVisibility(View.GONE); 	
					fading=false;
				}
			}
		});
	}

	String GetLaunchURL() 
	{
		final CountDownLatch count = new CountDownLatch(1);
		final Activity activity = UnityPlayer.currentActivity;
		String ret;
		// A cached URL is returned at once, without a trip to the UI thread.
		if (_launchURL != null) 
		{
			ret = _launchURL;
		} 
		else 
		{
			activity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					// For a non-Unity activity nothing is fetched, so the result stays null. The
					// latch is still counted down so the waiting caller returns.
					if (isUnityActivity)
					{
						try 
						{
							Class clazz = activity.getClass();
							Method m1 = clazz.getMethod("GetLaunchURL");
							_launchURL = (String) m1.invoke(activity);
							Log.d(TAG,"get:"+_launchURL);
						} 
						catch (Exception e) 
						{
							Log.e(TAG,e.toString());
						}
					}
					count.countDown();
				}
			});

			try 
			{
				// Blocks until the UI-thread runnable has counted down, so _launchURL is read only
				// after the reflective call has finished or failed.
				count.await();
			} 
			catch (Exception e) 
			{
				Log.e(TAG,e.getMessage().toString());
			}
			Log.d(TAG,"ret:"+_launchURL);
			ret = _launchURL;
		}
		return ret;
	}

	void ClearLaunchURL() 
	{
		_launchURL = null;
	}	
	
	String clip=null;
		
	public void ClipboardSet(final String clip)
	{		
		final Activity activity = UnityPlayer.currentActivity;
		
		activity.runOnUiThread(new Runnable()
	    {
			public void run()
			{
				ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
				// Replaces the primary clip with a plain-text clip labelled "simple text". The
				// method returns before the UI thread has done this.
				ClipData clipData = ClipData.newPlainText("simple text", clip);
				clipboard.setPrimaryClip(clipData);
			}
	    });	
	}
	
	public String ClipboardGet()
	{
		final CountDownLatch count = new CountDownLatch(1);
		// Cleared first so a value from an earlier call is not returned when the clipboard is
		// empty or holds no text.
		clip=null;
		final Activity activity = UnityPlayer.currentActivity;
		
		activity.runOnUiThread(new Runnable()
	    {
			public void run()
			{
				ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clipData = clipboard.getPrimaryClip();
				if(clipData!=null)
				{
					ClipData.Item item = clipData.getItemAt(0);
					// Only the first item is read; an item without text, such as a link, leaves
					// null.
					if(item.getText()!=null)
						clip = item.getText().toString();
				}
				count.countDown();
			}
	    });		
		
		try 
		{
			count.await();
		} 
		catch (Exception e) 
		{
			Log.e(TAG,e.getMessage().toString());
		}
		
		return clip;
	}
	
	@SuppressLint("NewApi") 
	public long GetAvailableStorage(String path)
	{
		StatFs stat = new StatFs(path);
		long availableBlocks,blockSize;
		
		// The long getters exist from JELLY_BEAN_MR2 on. Older versions use the int getters, whose
		// results are widened to long before multiplying.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) 
		{
			availableBlocks = stat.getAvailableBlocksLong();
			blockSize = stat.getBlockSizeLong();
		} 
		else 
		{
			availableBlocks = stat.getAvailableBlocks();
			blockSize = stat.getBlockSize();
		}
		
		// Free bytes available to the app. For example, 250000 available blocks of 4096 bytes give
		// 1024000000.
		return availableBlocks * blockSize;
	} 
	
	private int batteryPlug;
	private float batteryLevel;
	
	public float GetBatteryLevel()
	{
		final Activity activity = UnityPlayer.currentActivity;

		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent
		// without subscribing to later updates.
		Intent intent = activity.getApplicationContext().registerReceiver(null, ifilter);
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Stored for GetBatteryPlug and refreshed only when this method runs; it is -1 if the
		// extra is absent.
		batteryPlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		// The level is a fraction of the scale; for example, level 45 with scale 100 gives 0.45.
		batteryLevel = (float)level / (float)scale;
		
		return batteryLevel;
	}
	
	public int GetBatteryPlug()
	{
		// Plug state from the latest GetBatteryLevel call, or 0 if that method has not run yet.
		return batteryPlug;
	}
	
	public String GetEmulator()
	{
		// Joins the build fingerprint and the product name with one space, for the caller to
		// inspect.
		return Build.FINGERPRINT+" "+Build.PRODUCT ;
	}
}
