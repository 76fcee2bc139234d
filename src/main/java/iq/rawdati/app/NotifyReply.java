/*
 * Handles a reply chosen from a bus notification: it reads the row, reply and notification id from
 * the intent and removes the original notification. A background thread then posts the token, row
 * and reply as JSON to a REST RPC endpoint, using the base URL, token and key stored in
 * NotifyJob.prefs. Whatever the outcome, it posts a short result notification.
 */
package iq.rawdati.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

// رد ولي الأمر من إشعار الباص: يرسل الرد للسائق عبر RPC بالتوكين، ويعرض النتيجة بإشعار بنفس الرقم.
public class NotifyReply extends BroadcastReceiver {
    @Override public void onReceive(final Context c, Intent in) {
        final String row = in.getStringExtra("row");
        final String reply = in.getStringExtra("reply");
        // The id defaults to 0 when the extra is absent, and the result notification reuses it.
        final int nid = in.getIntExtra("nid", 0);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(nid);
        // goAsync keeps the broadcast alive after onReceive returns. Exceptions are swallowed so
        // that finish is always reached.
        final BroadcastReceiver.PendingResult pr = goAsync();
        new Thread(() -> {
            boolean ok = false;
            try {
                SharedPreferences p = NotifyJob.prefs(c);
                String url = p.getString("url", ""), tok = p.getString("token", "");
                // If the URL is not https, the token is empty, or either extra is missing, no
                // request is sent and the failure text is shown.
                if (url.startsWith("https://") && !tok.isEmpty() && row != null && reply != null) {
                    HttpURLConnection con = (HttpURLConnection) new URL(url + "/rest/v1/rpc/rawda_bus_reply_tok").openConnection();
                    try {
                        con.setConnectTimeout(15000); con.setReadTimeout(20000);
                        con.setRequestMethod("POST"); con.setDoOutput(true);
                        con.setRequestProperty("Content-Type", "application/json");
                        con.setRequestProperty("apikey", p.getString("key", ""));
                        String body = new JSONObject().put("p_token", tok).put("p_row", row).put("p_reply", reply).toString();
                        try (OutputStream os = con.getOutputStream()) { os.write(body.getBytes(StandardCharsets.UTF_8)); }
                        // Only status 200 counts as success, so 204 or any redirect shows the
                        // failure text.
                        ok = con.getResponseCode() == HttpURLConnection.HTTP_OK;
                    } finally { con.disconnect(); }
                }
            } catch (Exception ignored) {}
            // Any reply other than "ready" or "wait" gets the third text.
            String res = ok ? ("ready".equals(reply) ? "بلّغنا السائق إنكم جاهزين \uD83D\uDC4D"
                    : ("wait".equals(reply) ? "بلّغنا السائق ينتظر شوية" : "بلّغنا السائق إنه ما يركب اليوم"))
                    : "ما گدرنا نبلّغ السائق. افتح التطبيق أو اتصل بيه";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) nm.createNotificationChannel(new NotificationChannel("news", "الأخبار", NotificationManager.IMPORTANCE_DEFAULT));
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(c, "news") : new Notification.Builder(c);
            b.setSmallIcon(c.getResources().getIdentifier("ic_notify", "drawable", c.getPackageName()))
                    .setColor(0xFF6A5AE0).setContentTitle("الباص").setContentText(res).setAutoCancel(true);
            // On API 26 and above, the result removes itself after 600000 ms, which is ten
            // minutes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b.setTimeoutAfter(10 * 60 * 1000L);
            nm.notify(nid, b.build());
            pr.finish();
        }).start();
    }
}
