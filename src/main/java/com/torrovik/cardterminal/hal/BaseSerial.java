/*
 * Base for a serial link over a USB or RS232 port: enums describe the line settings, open records
 * the port and hands setup to two subclass hooks, and subclasses supply close, write, both reads
 * and logging. Errors are reported through a family of serial exceptions, and SerialErrors gives
 * each failure a numeric code under the serial module.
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
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;

public abstract class BaseSerial {

    public enum Port {
        USB,
        RS232
    }

    /**
     * Constants are not in ascending order, since BAUD_RATE_56000 comes before 19200, so ordinal()
     * or compareTo does not rank speeds; use getValue.
     */
    public enum BaudRate {
        BAUD_RATE_110(110),
        BAUD_RATE_300(300),
        BAUD_RATE_600(600),
        BAUD_RATE_1200(1200),
        BAUD_RATE_2400(2400),
        BAUD_RATE_4800(4800),
        BAUD_RATE_9600(9600),
        BAUD_RATE_14400(14400),
        BAUD_RATE_56000(56000),
        BAUD_RATE_19200(19200),
        BAUD_RATE_38400(38400),
        BAUD_RATE_57600(57600),
        BAUD_RATE_115200(115200),
        BAUD_RATE_230400(230400);

        private final int value;

        BaudRate(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum DataBits {
        DATA_BITS_5(5),
        DATA_BITS_6(6),
        DATA_BITS_7(7),
        DATA_BITS_8(8);

        private final int value;

        DataBits(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Unlike the other setting enums, Parity carries no numeric value, so each subclass must
     * translate it itself.
     */
    public enum Parity {
        NO,
        EVEN,
        ODD
    }

    public enum StopBits {
        STOP_BITS_1(1),
        STOP_BITS_2(2);

        private final int value;

        StopBits(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Null until open is first called; it keeps the last port passed, even if that open then
     * failed.
     */
    private Port port;

    protected Port getPort() {
        return port;
    }

    protected abstract void initPort(Port port);

    /**
     * The port is stored before initPort runs, so getPort already returns the new port inside
     * initPort and initOpen; initPort always runs before initOpen, and if initOpen throws, the
     * stored port is not reverted.
     */
    public final void open(BaudRate baudRate,
                           DataBits dataBits,
                           Parity parity,
                           StopBits stopBits,
                           Port port) throws SerialOpenException, SerialInvalidParamsException, SerialHardwareException {
        this.port = port;
        initPort(port);
        initOpen(baudRate, dataBits, parity, stopBits);
    }

    protected abstract void initOpen(BaudRate baudRate,
                                     DataBits dataBits,
                                     Parity parity,
                                     StopBits stopBits) throws SerialOpenException, SerialInvalidParamsException, SerialHardwareException;

    public abstract void close() throws SerialNotOpenedException, SerialCloseException, SerialHardwareException;

    public abstract void write(byte[] data) throws SerialNotOpenedException, SerialInvalidParamsException, SerialDataWriteException, SerialHardwareException;

    /**
     * The two read overloads differ in that this one takes an expected length; both declare
     * timeout and invalid-parameter failures.
     */
    public abstract byte[] read(int timeout, int expectedLength) throws SerialNotOpenedException,
            SerialInvalidParamsException, SerialDataReadException, SerialTimeoutException, SerialHardwareException;

    public abstract byte[] read(int timeout) throws SerialNotOpenedException, SerialInvalidParamsException,
            SerialDataReadException, SerialTimeoutException, SerialHardwareException;

    public abstract void setLogger(Logger logger);

    public interface Logger {

        void log(String message);
    }

    public enum SerialErrors implements ErrorCode {
        SERIAL_NOT_AVAILABLE(1),
        SERIAL_CANNOT_OPEN(2),
        SERIAL_INVALID_PARAMS(3),
        SERIAL_NOT_OPENED(4),
        SERIAL_READ_WRITE_ERROR(5),
        SERIAL_TIMEOUT(6);

        private final int code;

        SerialErrors(int code) {
            this.code = code;
        }

        @Override
        public ModuleCode getModuleCode() {
            return ModuleCode.MODULE_SERIAL;
        }

        @Override
        public int getValue() {
            return code;
        }

        /**
         * Builds the code as the module's value times 1000 plus this error's value: with a module
         * value of 12, SERIAL_TIMEOUT (6) gives "12006". Error values stay below 1000 here, so the
         * two parts never overlap.
         */
        @Override
        public String code() {
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }
    }
}
