// Stand-in for the device's hidden installer system app (reached by the VIEW.HIDE service intent).
package standin.installer;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * Stand-in for the device's hidden installer (a system app): started with
 * "android.intent.action.VIEW.HIDE" and a file:// APK as data, it installs nothing but answers as
 * the installer does, with the broadcast "android.intent.action.INSTALL_APP_HIDE" and the int
 * extra "result": 0 for a package (a zip holding AndroidManifest.xml), -101 for another file,
 * -100 when no file is there.
 */
public class HiddenInstallerService extends Service {

    public static final String ACTION_INSTALL = "android.intent.action.VIEW.HIDE";
    public static final String ACTION_RESULT = "android.intent.action.INSTALL_APP_HIDE";
    public static final String EXTRA_RESULT = "result";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTALL.equals(intent.getAction())) {
            sendBroadcast(new Intent(ACTION_RESULT).putExtra(EXTRA_RESULT, install(intent.getData())));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private static int install(Uri data) {
        if (data == null || data.getPath() == null || !new File(data.getPath()).isFile()) {
            return -100;
        }
        try (ZipFile apk = new ZipFile(data.getPath())) {
            return apk.getEntry("AndroidManifest.xml") != null ? 0 : -101;
        } catch (IOException e) {
            return -101;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
