/*
 * Mutable holder for the three track byte arrays of a swiped card; each setter stores the given
 * array reference and each getter returns it, so an unset track reads as null.
 */
package com.torrovik.cardterminal.hal;

/**
 * Tracks of a swiped magnetic card, as read from the reader.
 */
public class MagneticCardInfo {

    private byte[] track1;
    private byte[] track2;
    private byte[] track3;

    public byte[] getTrack1() {
        return track1;
    }

    public void setTrack1(byte[] track1) {
        this.track1 = track1;
    }

    public byte[] getTrack2() {
        return track2;
    }

    public void setTrack2(byte[] track2) {
        this.track2 = track2;
    }

    public byte[] getTrack3() {
        return track3;
    }

    public void setTrack3(byte[] track3) {
        this.track3 = track3;
    }
}
