// Stand-in for the device SDK's accessory manager (versions, buzzer, LEDs, SP clock). No device
// is present: versions and serial number come from system properties (ro.pos.version.<type>,
// ro.pos.sn, ro.pos.ksn) with fixed defaults, the SP clock runs as an offset on the system clock,
// and the buzzer and LEDs keep their last command in the public fields below. Raw SP commands
// go to the SP's printer stand-in (SpPrinter).
package com.pos.sdk.accessory;

import android.os.SystemProperties;

import com.pos.sdk.printer.SpPrinter;
import com.pos.sdk.utils.PosByteArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PosAccessoryManager {

    /** Device events: errors, information and replies to raw SP commands. */
    public interface EventListener {
        void onError(PosAccessoryManager manager, int what, int extra);

        void onInfo(PosAccessoryManager manager, int what, int extra);

        void onTransmitRawCmdRet(PosAccessoryManager manager, byte[] data);
    }

    private static PosAccessoryManager instance;

    /** Last buzzer command: frequency (Hz), duration (ms), and how many were given. */
    public int beepFreq;
    public int beepTime;
    public int beepCount;
    /** LED state by LED index: "on", "off" or "flash:<on ms>/<off ms>"; scanner LEDs by SP index. */
    public final Map<Integer, String> leds = new HashMap<>();
    public final Map<Integer, Boolean> scannerLeds = new HashMap<>();

    protected final List<EventListener> listeners = new ArrayList<>();
    private long clockOffset = 0;

    public static synchronized PosAccessoryManager getDefault() {
        if (instance == null) {
            instance = new PosAccessoryManager();
        }
        return instance;
    }

    /**
     * 1 SP, 2 MP, 3 AP, 4 hardware, 5 SDK ("x.y.z_yyyymmdd"), 6 PSN, 7 SN, 8 KSN, 9 kernel.
     */
    public String getVersion(int type) {
        switch (type) {
            case 7:
                return SystemProperties.get("ro.pos.sn", "00000000000001");
            case 8:
                return SystemProperties.get("ro.pos.ksn", "FFFF0000000001");
            default:
                return SystemProperties.get("ro.pos.version." + type, defaultVersion(type));
        }
    }

    private static String defaultVersion(int type) {
        switch (type) {
            case 1:
                return "3.5.8";
            case 5:
                return "2.1.30_20200619";
            case 6:
                return "P0000000001";
            case 9:
                return "4.9.0";
            default:
                return "1.0.0";
        }
    }

    public String getSpVersion() {
        return getVersion(1);
    }

    public void setBeep(boolean on, int frequency, int timeMs) {
        if (on) {
            beepFreq = frequency;
            beepTime = timeMs;
            beepCount++;
        }
    }

    public void setLed(int index, boolean on) {
        leds.put(index, on ? "on" : "off");
    }

    public void setLedFlash(int index, int onMs, int offMs) {
        leds.put(index, "flash:" + onMs + "/" + offMs);
    }

    public void setScannerLed(int spIndex, boolean on) {
        scannerLeds.put(spIndex, on);
    }

    /** SP clock as 6 BCD bytes YY MM DD hh mm ss. */
    public byte[] getDateTime() {
        String s = new SimpleDateFormat("yyMMddHHmmss", Locale.US)
                .format(new Date(System.currentTimeMillis() + clockOffset));
        byte[] out = new byte[6];
        for (int i = 0; i < 6; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    /** Sets the SP clock from 6 BCD bytes YY MM DD hh mm ss. */
    public void setDateTime(byte[] time) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            sb.append(String.format("%02X", time[i] & 0xFF));
        }
        try {
            Date d = new SimpleDateFormat("yyMMddHHmmss", Locale.US).parse(sb.toString());
            clockOffset = d.getTime() - System.currentTimeMillis();
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad SP time " + sb, e);
        }
    }

    public void registerListener(EventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Sends a raw command to the SP. With sync the reply is put into out; otherwise it comes back
     * through onTransmitRawCmdRet of each registered listener.
     */
    public int transmitRawCmd(boolean sync, byte[] cmd, PosByteArray out) {
        return transmitRawCmdEx(0, sync, cmd, out);
    }

    /** transmitRawCmd to the SP with the given index (this device has one SP). */
    public int transmitRawCmdEx(int spIndex, boolean sync, byte[] cmd, PosByteArray out) {
        byte[] reply = SpPrinter.execute(cmd);
        if (sync) {
            if (out != null) {
                out.buffer = reply;
                out.len = reply.length;
            }
        } else {
            for (EventListener l : new ArrayList<>(listeners)) {
                l.onTransmitRawCmdRet(this, reply);
            }
        }
        return 0;
    }
}
