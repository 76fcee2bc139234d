package iq.rawdati.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class NotifyReplyTest {
    final Context c = RuntimeEnvironment.getApplication();
    final NotificationManager nm = c.getSystemService(NotificationManager.class);

    String send(String url, String token, String reply, int nid) throws Exception {
        // commit() writes synchronously, so the receiver reads these values rather than older
        // ones.
        NotifyJob.prefs(c).edit().putString("url", url).putString("token", token).putString("key", "k").commit();
        c.sendBroadcast(new Intent().setClassName(c, NotifyReply.class.getName())
                .putExtra("row", "r" + nid).putExtra("reply", reply).putExtra("nid", nid));
        shadowOf(Looper.getMainLooper()).idle();
        // Polls up to 200 times at 50 ms (about 10 seconds), since the notification may be posted
        // after the main looper is idle.
        for (int i = 0; i < 200 && shadowOf(nm).getNotification(nid) == null; i++) Thread.sleep(50);
        Notification n = shadowOf(nm).getNotification(nid);
        assertNotNull(n.getSmallIcon());
        assertNotNull(nm.getNotificationChannel("news"));
        return n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test public void eachReplyReachesTheDriverAndShowsItsText() throws Exception {
        SchoolRest s = new SchoolRest("k", "t");
        assertTrue(send(s.url(), "t", "ready", 1).contains("جاهزين"));
        assertTrue(send(s.url(), "t", "wait", 2).contains("ينتظر"));
        assertTrue(send(s.url(), "t", "off", 3).contains("ما يركب"));
        assertEquals(List.of("r1:ready", "r2:wait", "r3:off"), s.replies);
    }

    @Test public void refusedTokenOrPlainHttpShowsTheFailure() throws Exception {
        SchoolRest s = new SchoolRest("k", "t");
        assertTrue(send(s.url(), "bad", "ready", 4).contains("ما گدرنا"));
        // Only the scheme changes and the port stays the same, so the plain HTTP request goes to a
        // TLS-only server.
        assertTrue(send(s.url().replace("https", "http"), "t", "ready", 5).contains("ما گدرنا"));
        assertTrue(s.replies.isEmpty());
    }
}
