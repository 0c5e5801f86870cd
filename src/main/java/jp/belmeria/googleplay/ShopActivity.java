/*
 * Runs Google Play in-app billing for Unity. onCreate sets up the billing helper and loads owned
 * purchases, requestBilling starts a purchase, and each completed purchase is checked with the
 * game server on a blocking HttpVerifyThread before it is consumed and a result dialog is shown.
 * SetSKU, then SetBaseUrl and SetMessage, must run before buying, since they fill the SKU map,
 * server path, prefix and message texts that the purchase flow reads. _shop_active holds the
 * outcome and is copied to shop_active, which GetActive reports, only when the dialog's OK is
 * pressed.
 */
package jp.belmeria.googleplay;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.belmeria.Log;
import jp.belmeria.googleplay.util.IabException;
import jp.belmeria.googleplay.util.IabHelper;
import jp.belmeria.googleplay.util.IabResult;
import jp.belmeria.googleplay.util.Inventory;
import jp.belmeria.googleplay.util.Purchase;
import jp.belmeria.googleplay.util.SkuDetails;
import jp.belmeria.networkstatus.NetworkStatusActivity;

import org.json.JSONObject;

@TargetApi(3)
public class ShopActivity extends NetworkStatusActivity{
    static final String TAG = "ShopActivity";

	// (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // The helper object
    IabHelper mHelper;
    /**
     * Holds the thread prepared for the next verification; verifyDeveloperPayload replaces it
     * after every run because a started thread cannot be started again.
     */
    HttpVerifyThread mHttpClient;
    
    /**
     * Filled by the inventory query that follows setup; stays null if setup or the query fails.
     */
    List<Purchase> mPurchase;
    
    // Does the user have the premium upgrade?
    boolean mIsPremium = false;

    // Does the user have an active subscription to the infinite gas plan?
    boolean mSubscribedToInfiniteGas = false;

    String _currencyCode;
    
    // レシート検証結果
    int _verify_purchase;
    
    /* base64EncodedPublicKey should be YOUR APPLICATION'S PUBLIC KEY
     * (that you got from the Google Play developer console). This is not your
     * developer public key, it's the *app-specific* public key.
     */
    
    AlertDialog dialog;
    /**
     * Keys and values are the same item codes; only the keys are read, with product_prefix added
     * in front, to form product ids.
     */
    HashMap<String, String> mSKU;
    
    String msg_success;
    String msg_cancel;
    String msg_error;
    String msg_title;
	String msg_cnt;
    
    String callback_url;
    String product_prefix;
    String user_agent;
    
    // アクティブフラグ
    int _shop_active = 0;
    /**
     * Values seen in this class: 1 while billing runs, 0 after SetSKU, and, on OK, the outcome
     * copied from _shop_active: 2 for success or 3 for failure or cancel.
     */
    int shop_active = 0;

    @Override
	public void onCreate(Bundle saveInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate( saveInstanceState );
		
		mHttpClient = new HttpVerifyThread();
		
		String base64EncodedPublicKey = "";


		if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) throw new RuntimeException("Please put your app's public key in MainActivity.java. See README.");
		if (getPackageName().startsWith("com.example")) throw new RuntimeException("Please change the sample's package name! See README.");

		// Create the helper, passing it our context and the public key to verify signatures with
		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d(TAG, "Problem setting up in-app billing: " + result);
					return;
				}

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				Log.d(TAG, "Setup successful. Querying inventory.");
				mHelper.queryInventoryAsync(mGotInventoryListener);

			}
		});
	}

    @Override
	public void onDestroy(){
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
    	Log.e(TAG, "shop.onDestroy");
    	super.onDestroy();
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Is it a failure?
            if (result.isFailure()) {
                Log.d(TAG, "Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

        	mPurchase = inventory.getAllPurchases();
            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
            	Log.d(TAG, "Error purchasing: " + result);
            	_shop_active = 3;
            	OpenDialog(msg_cancel);
                return;
            }
            // msg_cnt still being the "" assigned by SetMessage means the server reply gave no
            // usable count, so the purchase is reported as cancelled and is not consumed.
            if (!verifyDeveloperPayload(purchase) || msg_cnt == "" ) {
            	Log.d(TAG, "Error purchasing. Authenticity verification failed.");
            	_shop_active = 3;
            	OpenDialog(msg_cancel);
                return;
            }

            Log.d(TAG, "Purchase successful.");
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            // Consumption is only started here, not awaited; e.g. a msg_success of "Got %s" with
            // msg_cnt "5" shows "Got 5".
            String mess = String.format(msg_success, msg_cnt);
            _shop_active = 2;
            OpenDialog(mess);
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
            }
            else {
            	Log.d(TAG, "Error while consuming: " + result);
            }
            Log.d(TAG, "End consumption flow.");
        }
    };

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}
	

	@TargetApi(8)
	boolean verifyDeveloperPayload(Purchase p) {
        Boolean result = false;

        // Blocks the calling thread until the server answers: SetData, start and join run in that
        // order, and the caller must already have called SetParam on this thread.
        try {
	    	// レシートとサインを送信
			mHttpClient.SetData( p.getOriginalJson(), p.getSignature() );

			// スレッドを作成                                    
			mHttpClient.start();
			mHttpClient.join();
			
	    	String th = mHttpClient.getResult();
			
	    	mHttpClient = new HttpVerifyThread();

		    Log.d(TAG, "http:" + th);
		    
		    // Any non-null reply counts as verified, including the "" stored for a non-200 status;
		    // only a null code sets the result back to false. For a reply {"code":"0","cnt":"5"}
		    // the result is true and msg_cnt becomes "5"; a nonzero code or a zero cnt is logged
		    // but leaves the result true and msg_cnt unchanged.
		    if( th != null ){
		    	// 応答があればtrueを返す
		    	result = true;
		    	if( th != "" ){
		    		// json処理
		    		JSONObject rootJson = new JSONObject(th);
		    		String cnt = null;
			    	String code = rootJson.getString("code");
			    	if( code == null ){
			    		result = false;
			    		Log.e(TAG, "code is invalid " + th);
			    	} else if( Integer.parseInt(code) != 0 ){
			    		Log.e(TAG, "error code " + th);
			    	} else {
			    		cnt = rootJson.getString("cnt");
			    		if( cnt == null ){
				    		Log.e(TAG, "cnt is invalid " + th);
				    	} else if( Integer.parseInt(cnt) == 0 ){
				    		Log.e(TAG, "error cnt " + th);
				    	} else {
				    		msg_cnt = cnt;
				    		Log.d(TAG, "Buy cnt " + msg_cnt );
				    	}
			    	}
		    	}
		    }
		} catch( Exception e ){
            // A JSON or number-format error lands here and keeps whatever result was already set,
            // which is true once any reply has arrived.
            Log.e(TAG, "Exception:" + e.getMessage().toString());
		}

        return result;
    }

    // ダイアログを開いて表示
    void OpenDialog(final String message){
		// Uses the dialog created by requestBilling, so no result can be shown before a purchase
		// has been started.
		runOnUiThread(new Runnable() {
			public void run() {
				dialog.setMessage(message);
				dialog.show();
			}
		});
    	
    }
    
    // 課金開始
    public void requestBilling(final String item_code, String session) {
    	// アクティブフラグを購入中にする
    	SetActive(1);
    	
    	// The dialog is built on the UI thread while the purchase flow is launched below; it stays
    	// hidden until OpenDialog shows a result.
    	runOnUiThread(new Runnable() {
    		public void run() {
    			// ダイアログを作成
    			dialog = new AlertDialog.Builder( ShopActivity.this )
    			.setTitle(msg_title)
    			.setMessage("")
    			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					SetActive(_shop_active);
    					UnityPlayer.UnitySendMessage("PlatformUtilObject", "ShopDialogClose", "");
    				}
    			})
    			.create();
    			dialog.setCanceledOnTouchOutside(false);

    			// ＯＫ以外では消えないようにする
    			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
    				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    					boolean result = true;

    					switch( keyCode ){
    					  case KeyEvent.KEYCODE_BACK:
    						dispatchKeyEvent(event);
    						break;
    						// 検索キーでは何もしない
    					  case KeyEvent.KEYCODE_SEARCH:
    						break;
    					  default:
    						result = false;
    					}
    					return result;
    				}
    			});
    		}
    	});

		// The parameters go to the pending verification thread now, so the purchase callback can
		// verify without knowing the item or the session.
		mHttpClient.SetParam( callback_url, product_prefix, session, item_code, user_agent );

		// The Play product id is the prefix joined to the item code, e.g. prefix "game." and item
		// "gem1" give "game.gem1".
		String code = product_prefix + item_code;
		mHelper.launchPurchaseFlow(this, code, RC_REQUEST, mPurchaseFinishedListener);
    }

    // 課金アイテムをセット
    public void SetSKU( String item_list ){
    	SetActive(0);
    	HashMap<String, String> items = new HashMap();
    	// A limit of 0 drops trailing empty strings, so "a,b," yields the keys a and b; duplicate
    	// codes collapse into one key.
    	String[] il = item_list.split(",", 0);
    	for (String it : il ){
            items.put(it, it );
            Log.d(TAG, "item: " + it ); 
    	}
    	mSKU = items;
    }
    
    // サーバーへパスをセット。ここで課金アイテムの通貨単位を取得
    void SetBaseUrl( String url, String pre, String ua ){
    	callback_url = url;
    	product_prefix = pre;
    	user_agent = ua;

    	Activity a = UnityPlayer.currentActivity;
    	// 課金アイテム情報の取得
    	final List<String> skus = new ArrayList<String>();
    	// Requires SetSKU to have run first; a null mSKU would fail here.
    	for (String k : mSKU.keySet()) {
    	    skus.add(pre + k );
    	}
    	
    	a.runOnUiThread( new Runnable(){
    		public void run(){
    	    	Inventory inv;
				try {
					inv = mHelper.queryInventory(true, skus);
					for(String s: skus ){
						SkuDetails detail = inv.getSkuDetails( s );
						if( detail == null ){
							continue;
						}
						Log.d(TAG, detail.getCurrencyCode() );
						// Only the first SKU with details sets the code, and a code set by an
						// earlier call is kept; if no SKU has details, JPY is used. An
						// IabException skips that default and leaves the code unset.
						if( _currencyCode == null ){
							_currencyCode = detail.getCurrencyCode();
							break;
						}
					}
	    			// まだだった場合
	    			if( _currencyCode == null ){
	    				_currencyCode = "JPY";
	    			}
				} catch (IabException e) {
					e.printStackTrace();
				}
    		}
    	});
    }
    
    // 課金結果メッセージをセット
    void SetMessage( String success, String cancel, String error, String title ){
    	msg_success = success;
    	msg_cancel = cancel;
    	msg_error = error;
    	msg_title = title;
    	msg_cnt = "";
    }

    // アクティブフラグ
    void SetActive( int val ){
    	shop_active = val;
    }
    int GetActive(){
    	return shop_active;
    };
    
    // 未消費アイテムを検証し、成功したものを消費する
    // !! 未処理のものがあった場合消費処理が入ります !!
    void VerifyPurchase( String session ){
    	// Set to 0 for the duration and to 1 at the end, so isVerifyPurchase can report progress;
    	// with no loaded purchases the flag still ends at 1.
    	_verify_purchase = 0;

    	if( mPurchase != null ){
    		for(final Purchase p : mPurchase ){
    			Log.d(TAG, "+++ SKU +++ " + p.getSku() + " " + p.getPurchaseTime() + " " + p.getPurchaseState() );
    			// 状態が有効化されていたら
    			if( p.getPurchaseState() == 0 ){
    				// 消化されていないアイテム情報を取り出す
    			    String item_code = p.getSku();
    			    Log.d("ShopActivity", "VerifyPurchase: " + item_code );

    			    // Each purchase gets its own SetParam, with its SKU as the item code, because
    			    // verifyDeveloperPayload leaves a fresh thread without parameters; each
    			    // verification blocks this thread in turn.
    			    mHttpClient.SetParam( callback_url, product_prefix, session, item_code, user_agent );
    			    boolean ret = verifyDeveloperPayload( p );
    			    Log.d("ShopActivity", "VerifyPurchase: ret " + ret );

    			    // 成功時のみ消費
    	            if (ret) {
    	        		// Only purchases the server accepted are consumed, with consumption posted
    	        		// to the UI thread; the others are left unconsumed.
    	        		runOnUiThread(new Runnable() {
    	        			public void run() {
    	        				mHelper.consumeAsync(p, mConsumeFinishedListener);
    	        			}
    	        		});
    	            }
    			}
    		}
    	}
    	_verify_purchase = 1;
    };
    
    // 未消費アイテムの処理状態を返す
    int isVerifyPurchase(){
    	return _verify_purchase;
    }
    
    // 通貨単位の返す
    String getCurrencyCode(){
    	return _currencyCode;
    };
}
