// Stand-in for the device's EMV parameter loader library. The EMV kernel stand-in keeps its
// parameters in memory, so there are no parameter files to move into place.
package com.bw.jni;

public class LoadParam {
    /** Moves the parameter files shipped with the system into the kernel's place: none here. */
    public static void MoveParaFile() {
    }
}
