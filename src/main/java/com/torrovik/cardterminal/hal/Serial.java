/*
 * Adapts a binder-backed serial device to the BaseSerial contract: initPort picks the binder for
 * the chosen port, and initOpen, write, read and close then forward to it. Each call throws
 * SerialHardwareException while no binder is chosen. Binder exceptions become typed serial
 * exceptions by matching text in their messages, such as "Unopened" for a device that was never
 * opened. The chunked read gathers bytes over several short binder reads until the requested
 * length arrives or the overall timeout passes.
 */
package com.torrovik.cardterminal.hal;

import com.torrovik.cardterminal.hal.exception.serial.SerialCloseException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataReadException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataWriteException;
import com.torrovik.cardterminal.hal.exception.serial.SerialHardwareException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialNotOpenedException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;

import java.io.ByteArrayOutputStream;

public class Serial  extends  BaseSerial{
        private Logger logger;
        /**
         * Chosen by initPort and shared by every later call; it stays null for a port other than
         * USB or RS232.
         */
        private BaseBinder serialPortBinder;

        /**
         * A negative timeout never expires; otherwise 20 ms of slack is allowed, so with timeout
         * 500 the check fires only once more than 520 ms have passed since startTime.
         */
        private boolean isTimeout(final long startTime, int timeout) {
            if (timeout < 0) {
                return false;
            }

            return (System.currentTimeMillis() - startTime) > (timeout + 20);
        }

        /**
         * Maps EVEN to 1, ODD to 2 and every other parity to 0, the byte then passed to init.
         */
        private byte getParityValue(Parity parity) {
            byte value = 0;

            switch (parity){
                case EVEN:
                    value = 1;
                    break;
                case ODD:
                    value = 2;
                    break;
            }

            return value;
        }
        @Override
        public void setLogger(Logger logger) {
            this.logger = logger;
        }

        @Override
        protected void initPort(Port port) {
            switch (port) {
                case USB:
                    serialPortBinder = new RS232USBBinder();
                    break;
                case RS232:
                    serialPortBinder = new RS232BaseStationBinder();
                    break;
            }
        }

        @Override
        public void initOpen(BaudRate baudrate, DataBits dataBits, Parity parity, StopBits stopbit) throws SerialOpenException, SerialInvalidParamsException, SerialHardwareException {
            if (serialPortBinder == null) {
                throw new SerialHardwareException();
            }

            // The device must be open before init configures it; a failed open is reported as
            // SerialOpenException and init is not attempted.
            try {
                serialPortBinder.open();
            } catch (Exception e) {
                throw new SerialOpenException();
            }

            try {
                serialPortBinder.init(baudrate.getValue(), (byte) dataBits.getValue(), getParityValue(parity), (byte) stopbit.getValue());
            } catch (Exception e) {
                // The binder's message text decides the exception type: an unopened device maps to
                // SerialOpenException, and any other failure maps to invalid parameters.
                if (e.getMessage().contains("Unopened")) {
                    throw new SerialOpenException();
                } else {
                    throw new SerialInvalidParamsException();
                }
            }
        }

        @Override
        public void close() throws SerialNotOpenedException, SerialCloseException, SerialHardwareException {
            if (serialPortBinder == null) {
                throw new SerialHardwareException();
            }

            try {
                serialPortBinder.close();
            } catch (Exception e) {
                if (e.getMessage().contains("Unopened")) {
                    throw new SerialNotOpenedException();
                } else {
                    throw new SerialCloseException();
                }
            }
        }

        @Override
        public void write(byte[] data) throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataWriteException, SerialHardwareException {
            if (serialPortBinder == null) {
                throw new SerialHardwareException();
            }

            if (data == null) {
                throw new SerialInvalidParamsException();
            }

            try {
                serialPortBinder.sendData(data);
            } catch (Exception e) {
                if (e.getMessage().contains("Unopened")) {
                    throw new SerialNotOpenedException();
                } else {
                    throw new SerialDataWriteException();
                }
            }
        }

        @Override
        public byte[] read(int timeout, int rxLen) throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException, SerialHardwareException {
            if (serialPortBinder == null) {
                throw new SerialHardwareException();
            }

            if (timeout < 0) {
                throw new SerialInvalidParamsException();
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int totalReadLen = 0;
            byte[] readData;
            int readLenThisTime;
            int readLenTOOnce = 2 * 1024;			//return data no more than 2048
            int readtimeout = 100;
            long startTime;

            // Small requests shrink the chunk: rxLen 10 gives a chunk of 10 instead of 2048.
            if (rxLen < readLenTOOnce) {
                readLenTOOnce = rxLen;
            }

            // The per-read wait never exceeds the overall timeout; for example, timeout 50 gives
            // 50 ms per read instead of 100.
            if (readtimeout > timeout) {
                readtimeout = timeout;
            }

            startTime = System.currentTimeMillis();
            while (true) {
                readData = null;
                try {
                    // Asks only for what remains: with rxLen 3000 the first read asks for 2048
                    // and, if all of them arrive, the next asks for 952.
                    readData = serialPortBinder.readData(readtimeout, Math.min(readLenTOOnce, rxLen - totalReadLen));
                } catch (Exception e) {
                    // Only unopened and block-read errors end the read early; any other error
                    // counts as an empty read, and the loop retries until data arrives or the
                    // timeout passes.
                    if (e.getMessage().contains("Unopened")) {
                        throw new SerialNotOpenedException();
                    } else if (e.getMessage().contains("ttyReadBlock error")) {
                        throw new SerialDataReadException();
                    } else {
                        // do nothing
                    }
                }

                readLenThisTime = 0;
                if(readData != null) {
                    readLenThisTime = readData.length;
                    outputStream.write(readData, 0, readLenThisTime);
                }
                totalReadLen += readLenThisTime;

                if (totalReadLen >= rxLen) {
                    break;
                }

                // On timeout the bytes gathered so far are discarded along with the exception.
                if (isTimeout(startTime, timeout)) {
                    throw new SerialTimeoutException();
                }
            }

            return outputStream.toByteArray();
        }

        @Override
        public byte[] read(int timeout) throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException, SerialHardwareException {
            if (serialPortBinder == null) {
                throw new SerialHardwareException();
            }

            if (timeout < 0) {
                throw new SerialInvalidParamsException();
            }

            try {
                return serialPortBinder.readData(timeout);
            } catch (Exception e) {
                if (e.getMessage().contains("Unopened")) {
                    throw new SerialNotOpenedException();
                } else if (e.getMessage().contains("ttyReadBlock error")) {
                    throw new SerialDataReadException();
                }
                throw new SerialTimeoutException();
            }
        }
    }
