/*
 * Drives ShopPlugin against the bound StandInStore and a local receipt server that records each
 * post. Setup must run in order: the server starts and the store is bound with one SKU before
 * launch, and open waits until the activity's purchase object exists before calling SetBaseUrl.
 * buy plays the whole purchase and returns the result dialog's message. Tests then check
 * GetActive, the recorded posts and what the store still lists as owned. The assertions show
 * GetActive as 1 while a buy runs, 2 after a verified buy and 3 after a cancelled or failed one.
 */
package jp.belmeria.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.android.vending.billing.StandInStore;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.lorlatia.ae.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * The item code plus the prefix given to SetBaseUrl; the store knows the product only by this
     * full id.
     */
    private static final String SKU = "net.lorlatia.ae.gem100";
    private final List<String> posts = new ArrayList<>();
    /**
     * The server's default reply: code "0" means verified and cnt fills "%s", giving "Bought 5
     * gems."; a test can replace it before buying.
     */
    private String answer = "{\"code\":\"0\",\"cnt\":\"5\"}";
    private HttpServer server;
    private StandInStore store;
    private ShopActivity activity;

    /** The game's receipt server, on loopback: it records each post and its cookie. */
    @Before
    public void start() throws Exception {
        // Port 0 makes the system pick a free port, which open reads back for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/stores/callback_google", exchange -> {
            // Each entry is the URL-decoded form body followed by "&" and the Cookie header, so
            // the session cookie always comes last in the text the tests match.
            posts.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes()), StandardCharsets.UTF_8)
                    + "&" + exchange.getRequestHeaders().getFirst("Cookie"));
            byte[] body = answer.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        store = Host.bindStore();
        // USD is what currencyComesFromSkuDetailsElseJpy expects while this SKU is known.
        store.addSku(SKU, "USD");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Launches the app and sets up the shop as the game's scripts do, up to SetMessage. */
    private ShopPlugin launchShop() throws Exception {
        activity = Host.launch(null, null).get();
        ShopPlugin shop = new ShopPlugin();
        shop.Init("ShopObject", "gem100");
        shop.SetMessage("Bought %s gems.", "Cancelled.", "Error.", "Shop");
        return shop;
    }

    /** launchShop once the store's inventory is in, then SetBaseUrl pointed at the receipt server. */
    private ShopPlugin open() throws Exception {
        ShopPlugin shop = launchShop();
        // SetBaseUrl is only called once the store's inventory has reached the activity; otherwise
        // a buy could start before it is loaded.
        Host.waitFor(() -> activity.mPurchase != null);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        Host.unity(() -> { shop.SetBaseUrl(url, "net.lorlatia.ae.", "ae/1.0"); return null; });
        return shop;
    }

    /** Buys gem100 as Unity does, lets the store's screen answer, and returns the result dialog's message after OK. */
    private String buy(ShopPlugin shop) throws Exception {
        Host.unity(() -> shop.Buy("gem100", "sid-1"));
        assertEquals(1, shop.GetActive());
        // The store's screen is started only when billing is set up; when it is unbindable no
        // request exists, and the failure dialog appears with no screen to finish.
        if (shadowOf(activity).getLastIntentSenderRequest() != null) Host.finishPurchase(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Host.waitFor(dialog::isShowing);
        String message = shadowOf(dialog).getMessage().toString();
        Host.tap(dialog, DialogInterface.BUTTON_POSITIVE);
        // Waits for the dialog-close message, so the state checked after buy returns is final.
        Host.waitFor(() -> Host.messages().contains("PlatformUtilObject.ShopDialogClose()"));
        return message;
    }

    private List<String> owned() {
        // Asks the store directly with API version 3, without going through the plug-in, for what
        // is still owned.
        return store.getPurchases(3, "net.lorlatia.ae", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    @Test
    public void unpaidBuyEndsWithTheCancelMessage() throws Exception {
        ShopPlugin shop = open();
        assertTrue(shop.isCreate());
        assertEquals("Cancelled.", buy(shop));
        // Without payNextBuy the store's screen does not pay, so no receipt is posted and the buy
        // ends cancelled.
        assertEquals(3, shop.GetActive());
        assertTrue(posts.isEmpty());
        shop.SetActive(0);
        assertEquals(0, shop.GetActive());
    }

    @Test
    public void paidBuyIsVerifiedByTheServerThenConsumed() throws Exception {
        store.payNextBuy();
        ShopPlugin shop = open();
        assertEquals("Bought 5 gems.", buy(shop));
        assertEquals(2, shop.GetActive());
        String post = posts.get(0);
        // The post carries the purchase JSON, its signature, the item code and prefix, and the
        // session id from Buy as the cookie.
        assertTrue(post, post.matches("json=\\{.*\"productId\":\"" + SKU + "\".*\\}&sign=\\S+&item_code=gem100"
                + "&prefix=net.lorlatia.ae.&CakeCookie\\[SID\\]=sid-1"));
        // Consumption runs on a worker thread after the server answers, so the test waits for the
        // owned list to empty.
        Host.waitFor(() -> owned().isEmpty());
        assertTrue(owned().isEmpty());
    }

    @Test
    public void serverErrorCodeEndsUnpaid() throws Exception {
        answer = "{\"code\":\"1\"}";
        store.payNextBuy();
        ShopPlugin shop = open();
        assertEquals("Cancelled.", buy(shop));
        assertEquals(3, shop.GetActive());
        assertEquals(1, posts.size());
        // When the server rejects the receipt, the purchase is not consumed and stays owned.
        assertEquals(List.of(SKU), owned());
    }

    @Test
    public void verifyPurchaseVerifiesAndConsumesWhatIsOwned() throws Exception {
        store.addOwned(SKU);
        ShopPlugin shop = open();
        // 0 before VerifyPurchase and 1 after; the post carries the full SKU of the owned item and
        // the new session id.
        assertEquals(0, shop.isVerifyPurchase());
        Host.unity(() -> { shop.VerifyPurchase("sid-2"); return null; });
        assertEquals(1, shop.isVerifyPurchase());
        assertTrue(posts.get(0).endsWith("&item_code=" + SKU + "&prefix=net.lorlatia.ae.&CakeCookie[SID]=sid-2"));
        Host.waitFor(() -> owned().isEmpty());
        assertTrue(owned().isEmpty());
    }

    @Test
    public void withoutTheStoreABuyFailsAndTheAppKeepsRunning() throws Exception {
        // Makes bindService fail, so billing setup reports unavailable at once and the buy can
        // only fail.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        ShopPlugin shop = launchShop();
        assertEquals("Cancelled.", buy(shop));
        assertEquals(3, shop.GetActive());
    }

    @Test
    public void currencyComesFromSkuDetailsElseJpy() throws Exception {
        assertEquals("USD", open().getCurrencyCode());
        // A freshly bound store with no SKUs gives no details, so the currency falls back to JPY.
        Host.bindStore();
        assertEquals("JPY", open().getCurrencyCode());
    }
}
