/*
 * Opens the fixed USB serial device, closing any device left open first, and reports the result as
 * a boolean rather than throwing.
 */
package com.torrovik.cardterminal.hal;

import com.cydaza.tty.TtyDevice;

public class RS232USBBinder extends BaseBinder {
        RS232USBBinder() {}

        @Override
        public boolean open() {
            if (mTtyDevice != null && mTtyDevice.isOpened()) {
                mTtyDevice.ttyClose();
            }
            mTtyDevice = new TtyDevice(getTtyDev());
            // Any non-negative ttyOpen result counts as opened.
            return mTtyDevice.ttyOpen(TtyDevice.O_RDWR | TtyDevice.O_NOCTTY) >= 0;
        }

        @Override
        protected String getTtyDev() {
            return "/dev/ttyUSB20";
        }
}
