/*
 * Talks to an external device over the RS232 serial port using STX-framed BER-TLV messages. A
 * public method builds a TLV payload, and buildFrame wraps it as STX, a two-byte big-endian
 * length, the payload and an XOR checksum. exchange opens the port, writes the frame, and waits
 * for a one-byte ACK, then an STX, a two-byte length, and the payload plus its checksum. The reply
 * is checked by verifyFrame, answered with ACK or NAK, parsed into BerTlvs, and read by
 * getSerialNumber or fetchCertificateList. All I/O uses the shared serial object from
 * AbstractTerminal.getInstance(), which exchange opens and closes on every call, so the private
 * read and write helpers only work while exchange is running.
 */
package com.sdk.common.remotekeyload;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseSerial;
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
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.sdk.common.rkl.exception.CadFrameException;
import com.sdk.common.rkl.exception.CadMissedAckException;
import com.sdk.common.rkl.exception.CadStxException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CadClient {

    /**
     * Frame start byte: buildFrame sends it first, and awaitStx expects it as the first reply byte
     * after the ACK.
     */
    static final int STX = 0x02;
    /**
     * Used both as a one-byte read count and as index 1 of the two-byte length array.
     */
    static final int SINGLE = 1;
    /**
     * Zero length that marks an empty read, or a reply whose declared length is zero.
     */
    static final int EMPTY = 0;
    private static final byte TAG_COMMAND = 0x40;
    private static final byte TAG_RESULT = 0x41;
    private static final byte TAG_PARAM = 0x42;
    private static final byte TAG_LIST = 0x43;
    private static final byte TAG_SN = 0x44;
    private static final byte TAG_INFO = 0x46;
    private static final byte CMD_LOAD = 0x05;
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;
    /**
     * Read timeouts in milliseconds: the ACK must arrive within 500, the STX and the body may take
     * up to 5000, and each length byte up to 100.
     */
    private static final int ACK_TIMEOUT_MS = 500;
    private static final int RESPONSE_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 100;

    /**
     * May be null, in which case awaitAck skips the callback.
     */
    private AckListener listener;

    public CadClient(AckListener ackListener) {
        listener = ackListener;
    }

    /**
     * Performs one request/response round trip and returns the parsed reply. The steps run in this
     * order because the device sends ACK, then STX, then the length, then the body. A missing ACK
     * or STX, or a zero length, is thrown as a Cad exception. Serial exceptions from open, write
     * or the reads propagate, and the port is closed in the finally block either way.
     */
    private BerTlvs exchange(byte[] request)
            throws
            SerialInvalidParamsException,
            SerialOpenException,
            SerialHardwareException,
            SerialTimeoutException,
            SerialDataReadException,
            SerialNotOpenedException,
            SerialDataWriteException,
            CadMissedAckException,
            CadStxException,
            CadFrameException {

        try {
            AbstractTerminal.getInstance().getSerial().open(
                    BaseSerial.BaudRate.BAUD_RATE_115200,
                    BaseSerial.DataBits.DATA_BITS_8,
                    BaseSerial.Parity.NO,
                    BaseSerial.StopBits.STOP_BITS_1,
                    BaseSerial.Port.RS232);

            // The request is already a complete frame from buildFrame, including its checksum.
            AbstractTerminal.getInstance().getSerial().write(request);

            // wait for ACK
            if (!awaitAck()) {
                throw new CadMissedAckException();
            }

            // wait for STX
            if (!awaitStx()) {
                throw new CadStxException();
            }

            // Zero here covers both a missing or empty length byte and a declared length of zero.
            int length = readLength();
            if (length == EMPTY) {
                throw new CadFrameException();
            }

            // One extra byte is read because the checksum follows the payload; for example, a
            // length of 3 reads 4 bytes.
            return readResponse(length + SINGLE);
        } finally {
            // Close failures are printed and swallowed, so they never replace the result or the
            // exception from the try block.
            try {
                BaseSerial serial = AbstractTerminal.getInstance().getSerial();
                if (serial != null) {
                    serial.close();
                }
            } catch (SerialNotOpenedException | SerialCloseException | SerialHardwareException e) {
                e.printStackTrace();
            }
        }
    }

    private static final int ZERO_INT = 0;
    private static final int THREE = 3;
    private static final byte TWO_BYTE = 2;
    private static final byte ZERO_BYTE = 0;

    /**
     * Reads the two length bytes one at a time, high byte first, and returns 0 if either read
     * yields null or no bytes. A timeout on either byte sends NAK to the device before being
     * rethrown; other serial exceptions pass through without a NAK.
     */
    private int readLength()
            throws SerialHardwareException,
            SerialInvalidParamsException,
            SerialNotOpenedException,
            SerialTimeoutException,
            SerialDataReadException,
            SerialDataWriteException {

        byte[] data = new byte[TWO_BYTE];
        try {
            byte[] buffer = AbstractTerminal.getInstance().getSerial().read(READ_TIMEOUT_MS, SINGLE);
            // read high byte
            if (buffer == null) {
                return ZERO_INT;
            }

            if (buffer.length == EMPTY) {
                return ZERO_INT;
            }

            data[ZERO_BYTE] = buffer[ZERO_BYTE];

            // read lower byte
            buffer = AbstractTerminal.getInstance().getSerial().read(READ_TIMEOUT_MS, SINGLE);
            if (buffer == null) {
                return ZERO_INT;
            }

            if (buffer.length == EMPTY) {
                return ZERO_INT;
            }

            data[SINGLE] = buffer[ZERO_BYTE];
        } catch (SerialTimeoutException e) {
            sendNak();
            throw e;
        }

        // For example, the bytes 0x01 0x2C decode to 300.
        return decodeLength(data);
    }

    /**
     * Returns true only when exactly one byte arrives and it equals ACK (0x06); NAK or any other
     * byte gives false. The listener is notified for any single received byte, before its value is
     * compared.
     */
    private boolean awaitAck()
            throws
            SerialHardwareException,
            SerialInvalidParamsException,
            SerialNotOpenedException,
            SerialTimeoutException,
            SerialDataReadException {

        byte[] content;
        if ((content = AbstractTerminal.getInstance().getSerial().read(ACK_TIMEOUT_MS, SINGLE)) == null
                || content.length != SINGLE) {
            return false;
        }

        if (this.listener != null) {
            this.listener.onAck();
        }

        return content[ZERO_BYTE] == ACK;
    }

    /**
     * Waits up to RESPONSE_TIMEOUT_MS for one byte and returns true only if it is STX.
     */
    private boolean awaitStx()
            throws
            SerialHardwareException,
            SerialInvalidParamsException,
            SerialNotOpenedException,
            SerialTimeoutException,
            SerialDataReadException {

        byte[] content;
        if ((content = AbstractTerminal.getInstance().getSerial().read(RESPONSE_TIMEOUT_MS, SINGLE)) == null
                || content.length != SINGLE) {
            return false;
        }

        return content[ZERO_BYTE] == STX;
    }

    /**
     * Reads the payload and checksum in one call, then answers the device. A read failure sends
     * NAK and is rethrown. An empty body or a bad checksum sends NAK and throws CadFrameException.
     * A parse with at least one element sends ACK. Anything else sends NAK and returns an empty
     * BerTlvs instead of throwing.
     */
    private BerTlvs readResponse(int length)
            throws
            SerialHardwareException,
            SerialInvalidParamsException,
            SerialNotOpenedException,
            SerialTimeoutException,
            SerialDataReadException,
            SerialDataWriteException,
            CadFrameException {

        byte[] content;
        try {
            content = AbstractTerminal.getInstance().getSerial().read(RESPONSE_TIMEOUT_MS, length);
        } catch (SerialNotOpenedException |
                SerialInvalidParamsException |
                SerialDataReadException |
                SerialHardwareException |
                SerialTimeoutException error) {
            sendNak();
            throw error;
        }

        if (content == null || content.length == EMPTY || !verifyFrame(content)) {
            sendNak();
            throw new CadFrameException();
        }

        BerTlvs response = parseTlv(content);
        if (response != null && response.getList() != null && !response.getList().isEmpty()) {
            sendAck();
            return response;
        }

        sendNak();
        // Callers then find none of their tags and return null.
        return new BerTlvBuilder().buildTlvs();
    }

    private void sendNak()
            throws
            SerialHardwareException,
            SerialInvalidParamsException,
            SerialNotOpenedException,
            SerialDataWriteException {
        AbstractTerminal.getInstance().getSerial().write(new byte[]{NAK});
    }

    private void sendAck()
            throws
            SerialHardwareException,
            SerialInvalidParamsException,
            SerialNotOpenedException,
            SerialDataWriteException {
        AbstractTerminal.getInstance().getSerial().write(new byte[]{ACK});
    }

    /**
     * Serial number request: one command TLV whose value is 0. It is framed as 02 00 03 40 01 00
     * 40, where the final 0x40 is the XOR of the six bytes before it.
     */
    private byte[] buildSnRequest() {
        BerTlvBuilder builder = new BerTlvBuilder();
        builder.addByte(new BerTag(TAG_COMMAND), (byte) ZERO_INT);
        return buildFrame(builder.buildArray());
    }

    /**
     * Load request with the CMD_LOAD command byte, the caller's token, the terminal's serial
     * number and its info text, in that order.
     */
    private byte[] buildLoadRequest(String token) {
        BerTlvBuilder builder = new BerTlvBuilder();
        builder.addByte(new BerTag(TAG_COMMAND), CMD_LOAD);
        builder.addText(new BerTag(TAG_PARAM), token);
        builder.addText(new BerTag(TAG_SN), AbstractTerminal.getInstance().getSN());
        builder.addText(new BerTag(TAG_INFO), getInfoText());
        return buildFrame(builder.buildArray());
    }

    /**
     * Flattens multi-line terminal info to one line with ", " separators; null info becomes an
     * empty string.
     */
    private String getInfoText() {
        String info = AbstractTerminal.getInstance().getInfo();
        return (info != null) ? info.replace("\n", ", ") : "";
    }

    // the last byte of the frame is the LRC and is not part of the TLV data
    private BerTlvs parseTlv(byte[] frame) {
        BerTlvParser parser = new BerTlvParser();
        // The frame here starts at the payload, because readResponse reads only after the STX and
        // length bytes.
        return parser.parse(frame, 0, frame.length - 1);
    }

    /**
     * The checksum is the XOR of every byte before it, including STX and the two length bytes.
     * That is why it is computed over the stream contents before being appended.
     */
    private byte[] buildFrame(byte[] payload) {
        final byte[] commandLength = lengthBytes(payload.length);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(STX);
        stream.write(commandLength, 0, commandLength.length);
        stream.write(payload, 0, payload.length);
        stream.write(computeLrc(stream.toByteArray()));
        return stream.toByteArray();
    }

    /**
     * XOR of all bytes; an empty array gives 0.
     */
    private byte computeLrc(byte[] content) {
        byte lrc = 0;
        for (byte c : content) {
            lrc ^= c;
        }

        return lrc;
    }

    /**
     * Takes the received payload plus checksum and rebuilds the full frame with STX and the
     * payload's length. It then compares the recomputed checksum with the received last byte. This
     * matches the device's checksum when the length it sent equals the payload length that was
     * read.
     */
    private boolean verifyFrame(byte[] content) {
        if (content == null) {
            return false;
        }

        byte[] subContent = new byte[content.length - 1];
        System.arraycopy(content, 0, subContent, 0, content.length - 1);
        byte[] restoredFrame = buildFrame(subContent);
        return content[content.length - 1] == restoredFrame[restoredFrame.length - 1];
    }

    /**
     * Big-endian 16-bit length; sizes above 65535 lose their upper bits. For example, 300 gives
     * 0x01 0x2C.
     */
    private byte[] lengthBytes(int size) {
        return new byte[]{
                (byte) (size >> 8),
                (byte) size};
    }

    /**
     * Masks each byte with 0xFF so bytes above 0x7F are not sign-extended; for example, 0xFF 0xFF
     * gives 65535, not -1.
     */
    private int decodeLength(byte[] lengthBytes) {
        return ((lengthBytes[ZERO_BYTE] & 0xFF) << 8) | (lengthBytes[SINGLE] & 0xFF);
    }
    
    private BaseSerial.Logger logger;
    /**
     * Installs the logger on the shared serial object as well as keeping it here.
     */
    public void setLogger(BaseSerial.Logger logger) {
        AbstractTerminal.getInstance().getSerial().setLogger(logger);
        this.logger = logger;
    }

    //**** PUBLIC SERVICES ********************************************************************

    public String getSerialNumber()
            throws SerialTimeoutException,
            SerialHardwareException,
            SerialOpenException,
            SerialDataWriteException,
            SerialDataReadException,
            SerialInvalidParamsException,
            SerialNotOpenedException,
            CadMissedAckException,
            CadStxException,
            CadFrameException {

        // Returns the text of the SN tag in the reply, or null when the tag is absent. Transport
        // and framing failures arrive as exceptions from exchange.
        BerTlvs response;
        if ((response = exchange(buildSnRequest())) == null) {
            return null;
        }

        BerTlv serial;
        if ((serial = response.find(new BerTag(TAG_SN))) == null) {
            return null;
        }

        return serial.getTextValue();
    }

    /**
     * Sends the token in a load request and returns the text of exactly three list tags, in reply
     * order. It returns null for a null token, a non-zero result tag, or any other list count. A
     * reply without a result tag is treated like a zero result.
     */
    public List<String> fetchCertificateList(String token)
            throws SerialTimeoutException,
            SerialHardwareException,
            SerialOpenException,
            SerialDataWriteException,
            SerialDataReadException,
            SerialInvalidParamsException,
            SerialNotOpenedException,
            CadMissedAckException,
            CadStxException,
            CadFrameException {

        if (token == null) {
            return null;
        }

        BerTlvs response;
        if ((response = exchange(buildLoadRequest(token))) == null) {
            return null;
        }

        BerTlv status;
        if ((status = response.find(new BerTag(TAG_RESULT))) != null && status.getIntValue() != ZERO_INT) {
            return null;
        }

        List<BerTlv> list;

        // Exactly three list entries are required; two or four give null.
        if ((list = response.findAll(new BerTag(TAG_LIST))) == null || list.isEmpty() || list.size() != THREE) {
            return null;
        }

        List<String> certList = new ArrayList<>();
        for (BerTlv tag : list) {
            if ((tag == null)) {
                return null;
            }

            certList.add(tag.getTextValue());
        }

        return certList;
    }

    //**** INTERFACE **************************************************************************

    public interface AckListener {
        /**
         * Called from awaitAck as soon as the device's one-byte answer to a request has been read.
         */
        void onAck();
    }

    //**** ERRORS CODES ****************************************************************************

    public enum CadError implements ErrorCode {
        /**
         * Numbers are local to the CAD module; code() combines them with the module value.
         */
        CAD_MISSED_ACK(1),
        CAD_MISSED_STX(2),
        CAD_FRAME_ERROR(3);

        private final int code;

        private CadError(int code) {
            this.code = code;
        }

        @Override
        public ModuleCode getModuleCode() {
            return ModuleCode.MODULE_CAD;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            // Module value times 1000 plus the local number; for example, a module value of 7 with
            // CAD_FRAME_ERROR gives "7003".
            return String.valueOf(this.getModuleCode().getValue() * 1000 + this.getValue());
        }
    }
}
