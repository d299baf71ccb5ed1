// Stands in for the Android support library's ContextCompat: hands the calls on to the framework.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void startForegroundService(Context context, Intent intent) {
        // No startService fallback below API 26.
        context.startForegroundService(intent);
    }
}
