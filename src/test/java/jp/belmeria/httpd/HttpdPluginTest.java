/*
 * Checks that HttpdPlugin serves the app's www folder on local port 8080 until Destroy. Before
 * each test the activity is launched, files are written into files/www with one file outside it,
 * and the server is started; after each test it is destroyed. get returns status, content type and
 * body as one string, and reads the error stream for codes of 400 and up. The tests cover exact
 * bodies and types, open file handles, a second Init while the port is in use, refused connections
 * after Destroy, 404 for missing files and paths outside the root, and fonts taken from the assets
 * when not found in files.
 */
package jp.belmeria.httpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.lorlatia.ae.Host;
import net.lorlatia.ae.UnityActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpdPluginTest {
    private final HttpdPlugin httpd = new HttpdPlugin();

    @Before
    public void start() throws Exception {
        UnityActivity activity = Host.launch(null, null).get();
        File www = new File(activity.getFilesDir(), "www");
        www.mkdirs();
        Files.write(new File(www, "index.html").toPath(), "<html>\n<p>Hi</p>\n</html>\n".getBytes());
        Files.write(new File(www, "app.js").toPath(), "var a = 1; // one\nvar b = 2;\n".getBytes());
        Files.write(new File(www, "own.ttf").toPath(), "ttf from files".getBytes());
        // Kept outside www so the traversal test can show that it cannot be reached.
        Files.write(new File(activity.getFilesDir(), "secret.html").toPath(), "secret".getBytes());
        // The port number is what Init returns on success.
        assertEquals(8080, httpd.Init("HttpdObject"));
    }

    @After
    public void stop() {
        httpd.Destroy();
    }

    /** Returns "status type body" for a GET of path. */
    private static String get(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        int status = c.getResponseCode();
        // A null stream gives an empty body, so a 404 reads "404 text/plain ".
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return status + " " + c.getContentType() + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void servesHtmlAndJsWithTheirLineBreaksUntilDestroyed() throws Exception {
        assertEquals("200 text/html <html>\n<p>Hi</p>\n</html>\n", get("/index.html"));
        assertEquals("200 text/javascript var a = 1; // one\nvar b = 2;\n", get("/app.js"));
        // Counts this process's open file descriptors through the Linux /proc file system; after
        // 20 requests fewer than 10 more may be open, which fails if each response leaves its file
        // open.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) get(i % 2 == 0 ? "/index.html" : "/app.js");
        assertTrue("files left open", new File("/proc/self/fd").list().length < open + 10);
        // A second server cannot take port 8080 while the first holds it, and Init returns 0.
        assertEquals(0, new HttpdPlugin().Init("Again"));
        httpd.Destroy();
        try {
            get("/index.html");
            throw new AssertionError("still serving");
        } catch (ConnectException expected) {
            assertTrue(expected.getMessage().contains("refused"));
        }
    }

    @Test
    public void missingFilesAndPathsOutsideTheRootAreNotFound() throws Exception {
        assertEquals("404 text/plain ", get("/none.html"));
        // Both "/.." paths leave the www root and must give 404, even though secret.html exists
        // one level up.
        assertEquals("404 text/plain ", get("/../secret.html"));
        assertEquals("404 text/plain ", get("/../www2/app.js"));
    }

    @Test
    public void fontsComeFromFilesElseFromTheAssets() throws Exception {
        assertEquals("200 font/ttf ttf from files", get("/own.ttf"));
        // Not found under files/www, so the font is served from the app's assets.
        assertEquals("200 font/ttf ttf from assets\n", get("/fallback.ttf"));
        assertEquals("404 text/plain ", get("/none.ttf"));
    }
}
