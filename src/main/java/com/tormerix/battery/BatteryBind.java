package com.tormerix.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Battery state of the device, read from the system's sticky battery broadcast.
 */
public class BatteryBind {
    private final Context context;

    public BatteryBind(Context context) {
        this.context = context;
    }

    /**
     * Charge in percent, or -1 when the system reports no battery state.
     */
    public int getBatteryLevel() {
        Intent status = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (status == null) {
            return -1;
        }
        int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        if (level < 0 || scale <= 0) {
            return -1;
        }
        return level * 100 / scale;
    }

    @Override
    public String toString() {
        return "BatteryBind{level=" + getBatteryLevel() + "}";
    }
}
