// Stand-in for the UVC camera library's USB monitor (com.serenegiant.usb.USBMonitor): only the type is
// used; the stand-in helper (com.jiangdg.usbcamera.UVCCameraHelper) does the device handling itself.
package com.serenegiant.usb;

public class USBMonitor {
}
