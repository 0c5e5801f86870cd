/*
 * Checks how FCMPlugin hands out the launch event and the registration token. Launching the
 * activity clears posted notifications, and so does restarting it. The event passed to Host.launch
 * is not in the intent's event extra; GetEvent gives null on its first call and the event on its
 * second, and after ClearEvent it gives null again. GetRegistrationId likewise gives null first
 * and then Firebase's current token.
 */
package jp.belmeria.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

import net.lorlatia.ae.Host;
import net.lorlatia.ae.UnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FCMPluginTest {
    private final FCMPlugin fcm = new FCMPlugin();

    @Test
    public void launchEventIsTakenOnceAndNotificationsAreCleared() throws Exception {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted before launch, to show that starting the activity removes it.
        notifications.notify(1, new Notification());
        ActivityController<UnityActivity> controller = Host.launch(null, "campaign");
        assertEquals(0, shadowOf(notifications).size());
        // The launch event is not left in the intent's extra, so it can only be got through
        // GetEvent.
        assertEquals("", controller.get().getIntent().getStringExtra("event"));

        fcm.Init("PushObject");
        assertNull(Host.unity(fcm::GetEvent));
        assertEquals("campaign", Host.unity(fcm::GetEvent));
        Host.unity(() -> { fcm.ClearEvent(); return null; });
        assertNull(Host.unity(fcm::GetEvent));
        assertNull(Host.unity(fcm::GetEvent));

        // Posted again to show that a restart also clears notifications, not only the first
        // launch.
        notifications.notify(2, new Notification());
        controller.pause().stop().restart();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void registrationIdIsFirebasesToken() throws Exception {
        Host.launch(null, null);
        fcm.Init("PushObject");
        assertNull(Host.unity(fcm::GetRegistrationId));
        String token = Host.unity(fcm::GetRegistrationId);
        assertNotNull(token);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token);
    }
}
