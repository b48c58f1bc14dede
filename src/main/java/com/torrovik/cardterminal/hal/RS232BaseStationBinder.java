/*
 * Opens the base-station serial link: any device still open is closed, then /dev/ttyUSB1 and
 * /dev/ttyUSB2 are tried in that order, read-write and without becoming the controlling terminal,
 * and the first one that opens is kept.
 */
package com.torrovik.cardterminal.hal;

import com.cydaza.tty.TtyDevice;

public class RS232BaseStationBinder extends BaseBinder{
        @Override
        public boolean open() throws Exception {
            if (mTtyDevice != null && mTtyDevice.isOpened()) {
                mTtyDevice.ttyClose();
            }
            for (int devnum = 1; devnum < 3; devnum++) {
                mTtyDevice = new TtyDevice(getTtyDev() + devnum);
                if (mTtyDevice.ttyOpen(TtyDevice.O_RDWR | TtyDevice.O_NOCTTY) >= 0) {
                    return true;
                }
            }
            throw new Exception();
        }

        @Override
        protected String getTtyDev() {
            return "/dev/ttyUSB";
        }

}
