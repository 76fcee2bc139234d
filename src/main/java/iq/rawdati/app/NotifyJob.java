/*
 * Hands every caller the same private SharedPreferences store named "rawdati".
 */
package iq.rawdati.app;

import android.content.Context;
import android.content.SharedPreferences;

public class NotifyJob {
    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("rawdati", Context.MODE_PRIVATE);
    }
}
