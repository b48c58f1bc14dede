// Stand-in for the UVC camera library's device-choice dialog (com.serenegiant.usb.CameraDialog): only the
// parent interface the host implements.
package com.serenegiant.usb;

public class CameraDialog {

    public interface CameraDialogParent {
        USBMonitor getUSBMonitor();

        void onDialogResult(boolean canceled);
    }
}
