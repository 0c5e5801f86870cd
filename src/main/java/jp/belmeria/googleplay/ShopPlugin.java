/*
 * Gives Unity a plain object whose calls forward to the running ShopActivity. Only the constructor
 * checks that the current activity is a ShopActivity; isCreate reports that check, and every other
 * method casts again without catching, so they are only usable when it returned true.
 */
package jp.belmeria.googleplay;

import com.unity3d.player.UnityPlayer;

import jp.belmeria.Log;

public class ShopPlugin {
    boolean mInit;

    public ShopPlugin(){
    	mInit = false;
    	ShopActivity a;
    	try {
        	// A cast failure is caught and leaves mInit false instead of failing construction.
        	a = (ShopActivity)UnityPlayer.currentActivity;
    	} catch( ClassCastException e) {
            Log.e("ShopPlugin", e.getMessage().toString());
            Log.e("ShopPlugin", "not install ShopPlugin");
            return;
    	}
    	mInit = true;
    }

    // 初期化が出来たか。通常、activity生成が正常に動いたことを指す
    public boolean isCreate(){
    	return mInit;
    }

    /**
     * Must run before SetBaseUrl, which reads the SKU map this fills; gameObject is not used.
     */
    public void Init(String gameObject, String item_list){
    	ShopActivity a = (ShopActivity)UnityPlayer.currentActivity;
    	// 有効化したアイテム情報を設定
    	a.SetSKU( item_list );
    }
    public void Destroy(){
    }

	// サーバーへパスをセット。ここで課金アイテムの通貨単位を取得
	void SetBaseUrl( String url, String pre, String ua ){
    	ShopActivity a = (ShopActivity)UnityPlayer.currentActivity;
		a.SetBaseUrl( url, pre, ua);
    };

    // 課金結果メッセージをセット
    void SetMessage( String success, String cancel, String error, String title ){
    	ShopActivity a = (ShopActivity)UnityPlayer.currentActivity;
    	a.SetMessage( success, cancel, error, title );
    };
    // 課金開始
    public int Buy(final String item_code, String session) {
    	ShopActivity a = (ShopActivity)UnityPlayer.currentActivity;
    	Log.d("ShopPlugin", "Buy item_code: " + item_code );
		a.requestBilling(item_code, session);
		return 0;
    }
    
    // アクティブフラグ
    public void SetActive( int val ){
    	ShopActivity a = (ShopActivity)UnityPlayer.currentActivity;
    	a.SetActive(val);
    }
    public int GetActive(){
    	ShopActivity a = (ShopActivity)UnityPlayer.currentActivity;
    	return a.GetActive();
    }
    
    // 未消費アイテムを検証し、成功したものを消費する
    // !! 未処理のものがあった場合消費処理が入ります !!
    public void VerifyPurchase( String session ){
    	ShopActivity a = (ShopActivity)UnityPlayer.currentActivity;
    	a.VerifyPurchase( session );
    }
    // 未消費アイテムの処理状態を取得
    public int isVerifyPurchase(){
    	ShopActivity a = (ShopActivity)UnityPlayer.currentActivity;
    	return a.isVerifyPurchase();
    }

    // 通貨単位を返す
    public String getCurrencyCode(){
    	ShopActivity a = (ShopActivity)UnityPlayer.currentActivity;
    	return a.getCurrencyCode();
    }
}
