package com.torrovik.cardterminal.hal;

import com.tormerix.base.application.BaseService;
import com.cydaza.tty.TtyDevice;

import java.io.ByteArrayOutputStream;

/**
 * Every method here dereferences mTtyDevice without a null check, so a subclass must assign it
 * before any of them is called.
 */
abstract class BaseBinder extends BaseService {

    protected TtyDevice mTtyDevice;

    protected abstract String getTtyDev();

    /**
     * Whether more time than the timeout plus a 20 ms margin has passed since base.
     *
     * @param base    start time, ms
     * @param timeout timeout, ms; negative means no timeout
     * @return true if timed out
     */
    protected boolean isTimeout(long base, int timeout) {
        // A negative timeout disables the limit, so the read loops run until data arrives or an
        // error occurs.
        if (timeout < 0) {
            return false;
        }

        // Example: with timeout 1000, this reports a timeout only after more than 1020 ms have
        // passed since base.
        int interval = 20;
        long time = (System.currentTimeMillis() - base);
        if (time > (timeout + interval)) {
            return true;
        }

        return false;
    }

    /**
     * Open the serial port.
     *
     * @return open result
     * @throws Exception Open exception
     */
    public abstract boolean open() throws Exception;

    /**
     * Close the serial port.
     *
     * @return close result
     * {@code true=ok, false=no},No exception
     * @throws Exception Close the exception
     */
    public boolean close() throws Exception {
        // Returns true or throws. False is never returned, whatever the doc comment says.
        int ret = -1;

        if (mTtyDevice.isOpened()) {
            ret = mTtyDevice.ttyClose();

            if (0 == ret) {
                return true;
            } else {
                throw new Exception("Serial port closure failed");
            }
        } else {
            throw new Exception("Unopened serial port");
        }
    }

    /**
     * Initialization. This interface must be called after the serial port is
     * opened. Open does not configure baud rate, etc..
     *
     * @param bps      baud rate
     * @param databits Data bits
     * {@code 0x07=7 Data bits, 0x08=8 Data bits}
     * @param stopbits Stop bits
     * {@code 0x01=1 stop bit, 0x02=2 stop bit}
     * @param parity   Check digit
     * {@code 0x00=no,0x02=odd,0x01=even}
     * @return Initialization results
     * {@code true=ok, false=no};No exception
     * @throws Exception baud rate, etc configuration exception
     */
    public boolean init(int bps, byte databits, byte stopbits, byte parity)
            throws Exception {
        int ret = -1;

        if (mTtyDevice.isOpened()) {
            // ttyInit takes parity before stopbits, which is the reverse of this method's
            // parameter order.
            ret = mTtyDevice.ttyInit(bps, databits, parity, stopbits);

            if (0 == ret) {
                return true;
            } else {
                throw new Exception("ttyInit failed " + ret);
            }
        } else {
            throw new Exception("Unopened serial port");
        }
    }

    /**
     * Initialization. This interface must be called after the serial port is
     * opened. Open does not configure baud rate, etc..
     *
     * @return Initialization results
     * {@code true=ok, false=no};No exception
     * @throws Exception baud rate, etc configuration exception
     */
    public boolean initUsb() throws Exception {
        int ret = -1;

        if (mTtyDevice.isOpened()) {
            ret = mTtyDevice.ttyUsbInit(false);
            if (0 == ret) {
                return true;
            } else {
                throw new Exception("ttyInit failed " + ret);
            }
        } else {
            throw new Exception("Unopened serial port");
        }
    }

    /**
     * Read data, this interface will block until data is received or the
     * timeout rvtimes passes.
     *
     * @param rvtimes      read timeout, unit: ms
     * @param expectedData expected data length
     * @return data read
     * @throws Exception Read error (timeout, equipment exception)
     */
    public byte[] readData(int rvtimes, int expectedData) throws Exception {
        validateMinNumber(rvtimes, "timeout", 0);

        int ret = -1;

        if (!mTtyDevice.isOpened()) {
            throw new Exception("Unopened serial port");
        }

        // expectedData sizes the buffer. A negative value throws NegativeArraySizeException.
        byte[] rBuffer = new byte[expectedData];
        long base = System.currentTimeMillis();
        // Each pass sleeps 70 ms after reading. With timeout 100, the limit is 120 ms, which
        // allows only about two reads.
        while (!isTimeout(base, rvtimes)) {

            ret = mTtyDevice.ttyRead(rBuffer, expectedData);
            Thread.sleep(70);
            // Returns on the first non-empty read, so the result may be shorter than expectedData.
            // A result of 0, or a negative value other than -1, reads again.
            if (ret > 0) {
                byte[] buffer = new byte[ret];
                System.arraycopy(rBuffer, 0, buffer, 0, ret);
                return buffer;
            }
            if (ret == -1) {
                throw new Exception("ttyReadBlock error " + ret);
            }
        }
        throw new Exception("A serial port timeout");
    }

    /**
     * Read data, collecting it until a read returns no data or the timeout
     * passes.
     *
     * @param rvtimes read timeout, unit: ms
     * @return data read
     * @throws Exception Read data exception (timeout, equipment exception)
     */
    public byte[] readData(int rvtimes) throws Exception {
        validateMinNumber(rvtimes, "timeout", 0);
        int received = -1;

        if (!mTtyDevice.isOpened()) {
            throw new Exception("Unopened serial port");
        }

        // Reads are collected in chunks of up to 1024 bytes.
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        long base = System.currentTimeMillis();

        while (!isTimeout(base, rvtimes)) {
            byte[] rBuffer = new byte[1024];
            received = mTtyDevice.ttyRead(rBuffer);
            Thread.sleep(70);
            if (received > 0) {
                byte[] temp = new byte[received];
                System.arraycopy(rBuffer, 0, temp, 0, received);
                byteOutputStream.write(temp);
            } else if (received == 0) {
                // A read of 0 ends the data. If the first read returns 0, an empty array is
                // returned instead of a timeout.
                return byteOutputStream.toByteArray();
            } else if (received == -1) {
                throw new Exception("ttyReadBlock error " + received);
            }
        }
        // Data already collected is returned when the timeout is reached.
        if (byteOutputStream.size() > 0) {
            return byteOutputStream.toByteArray();
        }
        throw new Exception("A serial port timeout");
    }

    /**
     * Send data to the serial port.
     *
     * @param data byte data stream
     * @return boolean data, but no exception
     * @throws Exception Send error
     */
    public boolean sendData(byte[] data) throws Exception {
        validateNull(data, "data");

        int ret = -1;

        if (mTtyDevice.isOpened()) {
            ret = mTtyDevice.ttyWrite(data, data.length);

            // A partial write is treated as a failure.
            if (ret == data.length) {
                return true;
            } else {
                throw new Exception("The serial port sends the data exception "
                        + ret);
            }
        } else {
            throw new Exception("Unopened serial port");
        }
    }
}
