// Stand-in for the CAD device at the far end of the terminal's RS232 line (CadClient's peer).
package standin;

import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvBuilder;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;

import java.io.ByteArrayOutputStream;
import java.security.cert.X509Certificate;

/**
 * Serves CadClient's frames (STX, 2-byte big-endian payload length, BER-TLV payload, XOR LRC over
 * all earlier bytes) on a byte line, e.g. the master side of a pseudo-terminal whose slave the
 * terminal opens as its tty. A frame with a good LRC is ACKed (06), a bad one NAKed (15); then:
 * <ul>
 * <li>command 40=00 (serial number): answers 44 = the CAD's serial number;</li>
 * <li>command 40=05 (load) with 42 = CSR PEM, 44 = terminal SN, 46 = terminal info: answers
 * 41=00 and three 43 PEM texts [root, CAD, terminal] (the CSR signed by the test CA); a CAD
 * without a CA, or a CSR that does not verify, answers 41=01 alone;</li>
 * <li>another command: 41=02.</li>
 * </ul>
 * The client's ACK/NAK of the answer is read and kept.
 */
public class CadDevice {

    /** The device's end of the serial line. */
    public interface Line {
        void send(byte[] data);

        /** Up to length bytes arriving within timeout ms (fewer, or none, on timeout). */
        byte[] receive(int length, int timeout);
    }

    private static final int STX = 0x02;
    private static final byte ACK = 0x06;
    private static final byte NAK = 0x15;
    private static final BerTag COMMAND = new BerTag(0x40);
    private static final BerTag RESULT = new BerTag(0x41);
    private static final BerTag PARAM = new BerTag(0x42);
    private static final BerTag LIST = new BerTag(0x43);
    private static final BerTag SN = new BerTag(0x44);
    private static final BerTag INFO = new BerTag(0x46);

    private final TestCa ca;
    private final String serialNumber;
    private final Line line;
    private final Thread thread = new Thread(this::serve, "cad-device");
    private volatile boolean running;
    private volatile String terminalSn;
    private volatile String terminalInfo;
    private volatile int lastReply = -1;

    public CadDevice(TestCa ca, String serialNumber, Line line) {
        this.ca = ca;
        this.serialNumber = serialNumber;
        this.line = line;
    }

    public void start() {
        running = true;
        thread.start();
    }

    public void stop() throws InterruptedException {
        running = false;
        thread.join();
    }

    /** The SN text (44) of the last load request, null before one. */
    public String getTerminalSn() {
        return terminalSn;
    }

    /** The info text (46) of the last load request, null before one. */
    public String getTerminalInfo() {
        return terminalInfo;
    }

    /** The client's answer (06 or 15) to the last frame sent, -1 when none came. */
    public int getLastReply() {
        return lastReply;
    }

    private void serve() {
        while (running) {
            byte[] first = line.receive(1, 100);
            if (first.length == 0 || first[0] != STX) {
                continue;
            }
            byte[] length = line.receive(2, 500);
            if (length.length < 2) {
                continue;
            }
            int size = ((length[0] & 0xFF) << 8) | (length[1] & 0xFF);
            byte[] rest = line.receive(size + 1, 2000);
            if (rest.length < size + 1) {
                continue;
            }
            byte[] payload = new byte[size];
            System.arraycopy(rest, 0, payload, 0, size);
            if (frame(payload)[size + 3] != rest[size]) {
                line.send(new byte[]{NAK});
                continue;
            }
            line.send(new byte[]{ACK});
            line.send(frame(answer(new BerTlvParser().parse(payload))));
            byte[] reply = line.receive(1, 5000);
            lastReply = reply.length == 0 ? -1 : reply[0];
        }
    }

    private byte[] answer(BerTlvs request) {
        BerTlv command = request.find(COMMAND);
        BerTlvBuilder answer = new BerTlvBuilder();
        int code = command == null ? -1 : command.getIntValue();
        if (code == 0x00) {
            answer.addText(SN, serialNumber);
        } else if (code == 0x05) {
            BerTlv csr = request.find(PARAM);
            BerTlv sn = request.find(SN);
            BerTlv info = request.find(INFO);
            terminalSn = sn == null ? null : sn.getTextValue();
            terminalInfo = info == null ? null : info.getTextValue();
            X509Certificate terminalCert = ca == null || csr == null ? null : ca.sign(csr.getTextValue());
            if (terminalCert == null) {
                answer.addByte(RESULT, (byte) 0x01);
            } else {
                answer.addByte(RESULT, (byte) 0x00);
                answer.addText(LIST, TestCa.pem(ca.getRootCert()));
                answer.addText(LIST, TestCa.pem(ca.getCadCert()));
                answer.addText(LIST, TestCa.pem(terminalCert));
            }
        } else {
            answer.addByte(RESULT, (byte) 0x02);
        }
        return answer.buildArray();
    }

    private static byte[] frame(byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(STX);
        out.write(payload.length >> 8);
        out.write(payload.length);
        out.write(payload, 0, payload.length);
        byte lrc = 0;
        for (byte b : out.toByteArray()) {
            lrc ^= b;
        }
        out.write(lrc);
        return out.toByteArray();
    }
}
