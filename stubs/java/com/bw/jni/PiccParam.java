// Stand-in for the device's overseas contactless kernel parameter library: keeps the AIDs, CA
// keys and options it is given.
package com.bw.jni;

import com.bw.jni.entity.PiccAid;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvParam;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one shared instance's added AIDs, CA keys, EMV parameters and a copy of the TRMD; a
 * force-online setting takes effect only after synchronParams.
 */
public class PiccParam {
    private static PiccParam instance;

    private final List<PiccAid> aids = new ArrayList<>();
    private final List<PosEmvCapk> capks = new ArrayList<>();
    private boolean forceOnline;
    private boolean activeForceOnline;
    private PosEmvParam emvParam;
    private byte[] masterTrmd;

    public static synchronized PiccParam getInstance() {
        if (instance == null) {
            instance = new PiccParam();
        }
        return instance;
    }

    public synchronized void setM_Force_Online(boolean force) {
        forceOnline = force;
    }

    /** Makes the options set since the last call take effect. */
    public synchronized void synchronParams() {
        activeForceOnline = forceOnline;
    }

    public synchronized void PiccEmvParamHandle(PosEmvParam param) {
        emvParam = param;
    }

    public synchronized void UpdateTRMD_Master(byte[] trmd) {
        masterTrmd = trmd == null ? null : trmd.clone();
    }

    public synchronized int PiccAddAid(PiccAid aid) {
        aids.add(aid);
        return 0;
    }

    public synchronized int PiccAddCapk(PosEmvCapk capk) {
        capks.add(capk);
        return 0;
    }

    synchronized void deleteAids() {
        aids.clear();
    }

    synchronized void deleteCapks() {
        capks.clear();
    }
}
