// Stand-in for the device's EMV parameter loader library. The EMV kernel stand-in keeps its
// parameters in memory, so there are no parameter files to move into place; deleting the loaded
// contactless parameters clears what the contactless kernel (PiccParam) holds.
package com.bw.jni;

public class LoadParam {
    private static LoadParam instance;

    public static synchronized LoadParam getInstance() {
        if (instance == null) {
            instance = new LoadParam();
        }
        return instance;
    }

    /** Moves the parameter files shipped with the system into the kernel's place: none here. */
    public static void MoveParaFile() {
    }

    public void DeleteAidLoadParam() {
        PiccParam.getInstance().deleteAids();
    }

    public void DeleteCapkLoadParam() {
        PiccParam.getInstance().deleteCapks();
    }
}
