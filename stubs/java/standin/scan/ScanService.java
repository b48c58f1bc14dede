// Stand-in for the system scan service (a system app on devices with ro.scan.ifscanservicesupport = true).
package standin.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the system scan service (on devices with ro.scan.ifscanservicesupport = true):
 * a scan session opens on "android.intent.action.ZXING_SCAN" or "...SPECIAL_SCAN" (int extra
 * timeout in ms, boolean ifContinue) and closes on "...STOP_SCAN", after the timeout, or after the
 * first code unless continuous. A code read by its scanner head (present) is answered on
 * "BarcodeResultAction" with extra "barcode"; a timeout with extra "error".
 */
public class ScanService extends BroadcastReceiver {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private boolean scanning = false;
    private boolean continuous = false;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            if (scanning) {
                scanning = false;
                context.sendBroadcast(new Intent("BarcodeResultAction").putExtra("error", "Scan timeout"));
            }
        }
    };

    public static ScanService install(Context context) {
        ScanService service = new ScanService();
        service.context = context;
        IntentFilter filter = new IntentFilter("android.intent.action.ZXING_SCAN");
        filter.addAction("android.intent.action.SPECIAL_SCAN");
        filter.addAction("android.intent.action.STOP_SCAN");
        context.registerReceiver(service, filter);
        return service;
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        handler.removeCallbacks(timeout);
        if ("android.intent.action.STOP_SCAN".equals(intent.getAction())) {
            scanning = false;
            return;
        }
        scanning = true;
        continuous = intent.getBooleanExtra("ifContinue", false);
        int ms = intent.getIntExtra("timeout", 0);
        if (ms > 0) {
            handler.postDelayed(timeout, ms);
        }
    }

    /** The scanner head read a code: answered while a session is open. */
    public void present(String code) {
        if (!scanning) {
            return;
        }
        if (!continuous) {
            scanning = false;
            handler.removeCallbacks(timeout);
        }
        context.sendBroadcast(new Intent("BarcodeResultAction").putExtra("barcode", code));
    }
}
