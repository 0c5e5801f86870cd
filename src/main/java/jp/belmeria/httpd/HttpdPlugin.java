/*
 * Runs a NanoHTTPD web server for the Unity activity, serving files under the app's private www
 * folder. Init sets the shared document root, picks the bind address by build mode and starts the
 * server; Destroy stops it. Each request path is joined to that root and checked to stay inside
 * it. It is then answered by suffix: HTML and JavaScript are read as text, TrueType fonts are
 * streamed from the folder or else from the bundled www assets, and anything else gets 404.
 */
package jp.belmeria.httpd;

import android.app.Activity;
import android.content.res.AssetManager;

import com.unity3d.player.UnityPlayer;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.belmeria.Log;

import org.apache.http.conn.util.InetAddressUtils;

public class HttpdPlugin {
    static final String TAG = "HttpdPlugin";
    private String mGameObject;
    /**
     * Static so the inner server reads the root set by the latest Init; Init gives it a trailing
     * slash.
     */
    static String docmentRoot = null;
    private String ip;
    static private final int PORT = 8080;
    private WebServer server;

    public int Init(String gameObject) {
        mGameObject = gameObject;

        Activity activity = UnityPlayer.currentActivity;
        docmentRoot = activity.getFilesDir().getAbsolutePath() + "/www/";

        // Returns the port on success and 0 when start throws.
        int ret = PORT;

        if (Log.isDebug())
        {
            ip = this.getLocalIpAddress();
            Log.d(TAG, "server ip: " + ip);
            server = new WebServer(null);
        }
        else
        {
            ip = "127.0.0.1";
            server = new WebServer(ip);
        }
        try {
            server.start();
        } catch (IOException ioe) {
            Log.w(TAG, "The server could not start.");
            ret = 0;
        }
        Log.w(TAG, "Web server initialized.");

        return ret;
    }

    public void Destroy()
    {
        if (server != null) server.stop();
    }

    /**
     * Walks interfaces and their addresses in the order the system lists them and returns the
     * first non-loopback address whose text form is IPv4, skipping IPv6; null when none is found
     * or listing throws.
     */
    public String  getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Log.d(TAG, ex.toString());
        }
        return null;
    }


    private class WebServer extends NanoHTTPD{

        public WebServer(String ip){
            super(ip, PORT);
        }

        /**
         * Each pattern is used with find on the whole URI and is anchored only at the end, so it
         * matches by suffix, e.g. "/index.html" hits the first one.
         */
        Pattern html = Pattern.compile(".*.html$");
        Pattern js = Pattern.compile(".*.js$");
        Pattern ttf = Pattern.compile(".*.ttf$");

        /**
         * override in case you need to change reply etc.
         */
        public Response serve(String uri, Method method, Map<String, String> header,
                              Map<String, String> parameters, Map<String, String> files) {

            String answer = "";

            Log.d(TAG, method.toString());
            Log.d(TAG, uri);

            Activity activity = UnityPlayer.currentActivity;
            BufferedReader reader;

            String filename = docmentRoot+uri;
            // A URI such as "/a.html" leaves a doubled slash after the root, which canonicalizing
            // removes; the check runs before any file is opened, so a path leading out of the root
            // returns 404.
            if (!isUnderDocumentRoot(filename)) {
                return new Response(Response.Status.NOT_FOUND, "text/plain", answer);
            }
            Matcher m = html.matcher(uri);

            if (m.find()) {
                try (FileReader fr = new FileReader(filename)) {
                    reader = new BufferedReader(fr);

                    String line = "";
                    // Lines are rejoined with "\n", so line ends become LF and a non-empty body
                    // ends with one.
                    while ((line = reader.readLine()) != null) {
                        answer+=line+"\n";
                    }
                    return new Response(answer);
                } catch (IOException ioe) {
                    Log.w("NanoHTTPD", ioe.toString());
                }
            }

            m = js.matcher(uri);

            if (m.find()) {
                try (FileReader fr = new FileReader(filename)) {
                    reader = new BufferedReader(fr);

                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        answer+=line+"\n";
                    }
                    return new Response(Response.Status.OK, "text/javascript", answer);
                } catch (IOException ioe) {
                    Log.w("NanoHTTPD", ioe.toString());
                }
            }

            m = ttf.matcher(uri);

            if (m.find()) {
                // Fonts are binary, so they are sent as a stream instead of being read line by
                // line; a file in the root wins over an asset of the same path.
                try {
                    File f = new File(filename);
                    if(f.exists()) {
                        FileInputStream file = new FileInputStream(f);
                        return new Response(Response.Status.OK, "font/ttf", file);
                    }

                    // fall back to the bundled asset
                    AssetManager as = activity.getResources().getAssets();
                    // The asset path is "www" plus the URI, e.g. "/f.ttf" opens "www/f.ttf"; a
                    // missing asset throws and the request ends in 404.
                    InputStream is = as.open("www"+uri);
                    return new Response(Response.Status.OK, "font/ttf", is);
                } catch (IOException ioe) {
                    Log.w("NanoHTTPD", ioe.toString());
                }
            }

            return new Response(Response.Status.NOT_FOUND, "text/plain", answer);
        }

        /**
         * Compares canonical paths, so ".." and symbolic links are resolved first; the added
         * separator rejects the root itself and siblings such as a "www2" folder. E.g. "/../x"
         * resolves outside www and returns false; an IOException also returns false.
         */
        private boolean isUnderDocumentRoot(String path) {
            try {
                String root = new File(docmentRoot).getCanonicalPath();
                String target = new File(path).getCanonicalPath();
                return target.startsWith(root + File.separator);
            } catch (IOException ioe) {
                Log.w("NanoHTTPD", ioe.toString());
                return false;
            }
        }
    }
}
