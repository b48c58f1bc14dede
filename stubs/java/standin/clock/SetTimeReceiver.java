// Stand-in for the device's system-time receiver system app (reached by the setSystemTime broadcast).
package standin.clock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the device's system-time receiver (a system app): on the broadcast
 * "com.sfexpress.setSystemTime" it takes the long extra "system_time" (milliseconds since the
 * epoch) as the new clock; no system clock is set here, the time is kept for whoever reads it.
 */
public class SetTimeReceiver extends BroadcastReceiver {

    public static final String ACTION_SET_TIME = "com.sfexpress.setSystemTime";
    public static final String EXTRA_TIME = "system_time";

    private volatile long systemTime = -1;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_SET_TIME.equals(intent.getAction()) && intent.hasExtra(EXTRA_TIME)) {
            systemTime = intent.getLongExtra(EXTRA_TIME, -1);
        }
    }

    /** The last time set, -1 before any. */
    public long getSystemTime() {
        return systemTime;
    }
}
