/*
 * Posts one purchase receipt and its signature to the game server's Google callback endpoint on a
 * worker thread and keeps the response body for the caller. SetParam and SetData must both be
 * called before start, and getResult is read after join; a thread can only be started once, so
 * each instance serves one request. The session is sent both as a cookie and as a header. The
 * result stays null when the request throws, becomes "" for any status other than 200, and holds
 * the body on 200.
 */
package jp.belmeria.googleplay;

import android.net.Uri;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jp.belmeria.Log;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpVerifyThread extends Thread {
	private static final String TAG = "HttpVerifyThread";
	private String callback_url;
	private String product_prefix;
    private String signed_data;
    private String signature;
    private String cookie_session;
    private String item_code;
    private String user_agent;
    /**
     * Null until run stores a response.
     */
    private String mResult = null;

    /**
     * コンストラクタ
     */
    public HttpVerifyThread() {
    }

    synchronized public void SetParam(String callback_url, String product_prefix, String session, String item_code, String ua){
    	this.callback_url = callback_url;
    	this.product_prefix = product_prefix;
    	user_agent = ua;
    	cookie_session = session;
		this.item_code = item_code;
    }
	synchronized public void SetData(String data, String sign){
		this.signed_data = data;
		this.signature = sign;
	}

	synchronized public String getResult() {
		return mResult;
	}


	@Override
	public void run(){
		try {
	    	URL aURL = new URL( callback_url + "/api/stores/callback_google" );
	        // The Uri built from the parsed URL is only logged; the request itself uses the plain
	        // concatenated string.
	        Uri.Builder b = new Uri.Builder();
	        b.scheme( aURL.getProtocol() );
	        b.encodedAuthority( aURL.getHost() );
	        b.path( aURL.getPath() );
	        Log.d(TAG, "URL: " + b.build().toString() );

			HttpPost post = new HttpPost( callback_url + "/api/stores/callback_google");
			List<NameValuePair> parameters = new ArrayList<NameValuePair>(1);
			parameters.add(new BasicNameValuePair("json", signed_data));
			parameters.add(new BasicNameValuePair("sign", signature));
			parameters.add(new BasicNameValuePair("item_code", item_code));
			parameters.add(new BasicNameValuePair("prefix", product_prefix));
			post.setEntity(new UrlEncodedFormEntity(parameters));
	        post.setHeader( "Content-type", "application/x-www-form-urlencoded" );

			Log.d(TAG, "=== " + user_agent);
	        if( user_agent!= null && user_agent.length() >0 ){
	        	post.setHeader( "User-Agent", user_agent );
	        }

	        DefaultHttpClient httpClient = new DefaultHttpClient();

	        // Setup the session cookie
	        Log.d(TAG, "cookie: domein " + aURL.getHost());
	        // The cookie's domain is the callback host and its path is "/", so the client's cookie
	        // store sends it with this request; the same session value also goes in a custom
	        // header.
	        BasicClientCookie c_s = new BasicClientCookie( "CakeCookie[SID]", cookie_session );
	        post.setHeader("X-Alternate-Cookie-Sid", cookie_session );
	        c_s.setDomain(aURL.getHost());
	        c_s.setPath("/");

			httpClient.getCookieStore().addCookie( c_s );

	        try {
	        	String result = httpClient.execute(post, new ResponseHandler<String>() {
	        		@Override 
	        		public String handleResponse(HttpResponse response)
	        		throws ClientProtocolException, IOException {
	        			// Status 200 returns the body decoded as UTF-8; 404 logs only the code,
	        			// any other status logs the body and the code, and both of those fall
	        			// through to return "".
	        			switch( response.getStatusLine().getStatusCode() ){
	        			case 200:
	        				return EntityUtils.toString(response.getEntity(), "UTF-8");
	        			case 404:
	        			    Log.e(TAG, "("+response.getStatusLine().getStatusCode()+") data not found");        				    
	        			    break;
	        			default:
	        			    Log.e(TAG, EntityUtils.toString(response.getEntity(), "UTF-8"));
		        			Log.e(TAG, "("+response.getStatusLine().getStatusCode()+") connection error");        				    
	        			}
	        			return "";
	        	}
	        	});
	        	Log.d(TAG, result);
	        	// Reached only when execute returned, so network and protocol failures leave
	        	// mResult at null.
	        	mResult = result;
	        } catch (org.apache.http.client.ClientProtocolException e) {
	            Log.e(TAG, e.getMessage().toString());
	        } catch (IOException e) {
	            Log.e(TAG, e.getMessage().toString());
	        }
    	} catch( Exception e ){
            Log.e(TAG, e.getMessage().toString());
        }
	}
}
