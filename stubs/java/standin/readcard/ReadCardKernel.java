// Stand-in for the card kernel inside the native libReadCard: the C stand-in
// (stubs/native/ReadCard.c) hands each of its six natives on to the methods here, which do the
// kernel's work through the HAL (AbstractTerminal's card reader and crypto device, forms through
// AbstractLogic): EMV application selection, GET PROCESSING OPTIONS, READ RECORD, GENERATE AC,
// EXTERNAL AUTHENTICATE and issuer scripts against the presented card, magstripe track 2, card
// data encrypted under the DK and PIN blocks built by the crypto device.
package standin.readcard;

import android.content.Context;

import com.google.gson.Gson;

import com.sdk.common.AbstractLogic;
import com.sdk.common.entities.Option;
import com.sdk.common.messages.terminal.BeginEmvTransactionMessage;
import com.sdk.common.messages.terminal.BeginOfflineTrxMessage;
import com.sdk.common.messages.terminal.CompleteEmvTransactionMessage;
import com.sdk.common.messages.terminal.EnterPinMessage;
import com.sdk.common.messages.terminal.ReadCardMessage;
import com.sdk.common.ui.FormResult;
import com.torrovik.cardterminal.hal.APDUCommand;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.MagneticCardInfo;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.cardterminal.hal.utils.ByteUtils;
import com.torrovik.common.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Runs one card through an EMV transaction across separate calls that must come in order. readCard
 * first closes any earlier session, then polls the reader until a swipe, insert or tap. A chip
 * read leaves its card powered in the static session field. beginTransaction or
 * beginOfflineTransaction then sends the first GENERATE AC on that card, and completeTransaction
 * runs issuer authentication, the scripts and the second GENERATE AC. completeTransaction and
 * beginOfflineTransaction power the card off, disable the reader and clear the field, so after a
 * swipe, a failed read or a finished transaction the EMV steps answer NOT_SUPPORTED. Every APDU
 * goes through send, which follows the 61 and 6C status words; Tlv.parseAll flattens card answers
 * into tag-keyed maps, and DOLs are filled from the terminal map before the card map.
 */
public final class ReadCardKernel {

    static final String OK = ErrorCode.CommonError.ERROR_OK.code();
    static final String CANCELLED = ErrorCode.CommonError.ERROR_USER_CANCELLED.code();
    static final String TIMEOUT = ErrorCode.CommonError.ERROR_USER_TIMEOUT.code();
    static final String NOT_SUPPORTED = ErrorCode.CommonError.ERROR_NO_SUPPORT.code();
    static final String PROCESSING = ErrorCode.CommonError.ERROR_PROCESSING.code();

    /** Terminal parameters (EMV terminal configuration). */
    static final String TERM_TYPE = "22";
    static final String TERM_CAPS = "E0F8C8";
    static final String TERM_COUNTRY = System.getProperty("readcard.terminal.country", "0643");

    private static final long POLL_MS = 50;
    private static final long PIN_TIMEOUT_MS = 60000;

    /** The card read by the last ReadCard, still powered for the EMV steps. */
    private static Session session;

    private static final class Session {
        final BaseCardReader reader;
        final boolean ctls;
        final Map<String, byte[]> card = new HashMap<>();
        final Map<String, byte[]> terminal = new HashMap<>();
        final byte[] tvr = new byte[5];
        final byte[] tsi = new byte[2];

        Session(BaseCardReader reader, boolean ctls) {
            this.reader = reader;
            this.ctls = ctls;
        }
    }

    private ReadCardKernel() {
    }

    // ---------------------------------------------------------------- ReadCard

    public static ReadCardMessage readCard(Context context, long mode, long timeout, String emvTrxType, String amount,
                                           String amountOther, String currency, boolean icc, boolean magstripe,
                                           boolean ctls, boolean manualEntry, String dk, boolean stopped) {
        ReadCardMessage message = new ReadCardMessage();
        closeSession();
        if (stopped) {
            message.setErrorCode(CANCELLED);
            return message;
        }
        if (mode >= 0) {
            AbstractLogic.getInstance().showFormAsync((int) mode, new ArrayList<>());
        }
        BaseCardReader reader = AbstractTerminal.getInstance().getCardReader();
        try {
            reader.enable(context, magstripe, icc, ctls);
        } catch (CardReaderException e) {
            message.setErrorCode(e.getErrorCode());
            return message;
        }
        long end = System.currentTimeMillis() + (timeout > 0 ? timeout : 45000);
        while (true) {
            if (magstripe && reader.magneticCardSwiped()) {
                readMagstripe(reader, message);
                disable(reader);
                break;
            }
            boolean inserted = icc && reader.cardInserted();
            if (inserted || (ctls && reader.ctlsCardTapped())) {
                Session card = new Session(reader, !inserted);
                String error = readChip(card, message, emvTrxType, amount, amountOther, currency);
                if (error != null) {
                    message.setErrorCode(error);
                    reader.powerOffCard();
                    disable(reader);
                    return message;
                }
                session = card;
                break;
            }
            String userError = formError(mode >= 0);
            if (userError != null || System.currentTimeMillis() > end) {
                message.setErrorCode(userError != null ? userError : TIMEOUT);
                disable(reader);
                return message;
            }
            sleep();
        }
        message.setFormattedAmount(formatAmount(amount));
        try {
            encryptCardData(message);
        } catch (CryptoDeviceException e) {
            message.setErrorCode(e.getErrorCode());
            return message;
        }
        message.setErrorCode(OK);
        return message;
    }

    private static void readMagstripe(BaseCardReader reader, ReadCardMessage message) {
        MagneticCardInfo info = new MagneticCardInfo();
        reader.readMagneticCard(info);
        String track2 = info.getTrack2() == null ? "" : new String(info.getTrack2(), StandardCharsets.US_ASCII)
                .replace(";", "").replace("?", "").trim();
        int separator = track2.indexOf('=');
        String pan = separator > 0 ? track2.substring(0, separator) : track2;
        message.setPan(pan);
        message.setPanMasked(mask(pan));
        if (separator > 0 && track2.length() >= separator + 5) {
            message.setExpDate(track2.substring(separator + 1, separator + 5));
        }
        message.setEntryMode("90");
        message.setCardHolderName(trackOneName(info.getTrack1()));
        // Track 2 packed as nibbles ('=' as D), the same form as tag 57 on a chip.
        message.setEncryptedCardData(track2.replace('=', 'D'));
    }

    private static String trackOneName(byte[] track1) {
        if (track1 == null) {
            return null;
        }
        String[] parts = new String(track1, StandardCharsets.US_ASCII).split("\\^");
        return parts.length > 2 ? parts[1].trim() : null;
    }

    /** Application selection and reading of the application data; null or an error code. */
    private static String readChip(Session card, ReadCardMessage message, String emvTrxType, String amount,
                                   String amountOther, String currency) {
        try {
            if (!card.ctls) {
                card.reader.resetICC();
            }
        } catch (CardReaderException e) {
            return e.getErrorCode().code();
        }
        List<byte[]> aids = new ArrayList<>();
        String directory = card.ctls ? "2PAY.SYS.DDF01" : "1PAY.SYS.DDF01";
        Apdu select = send(card, 0x00, 0xA4, 0x04, 0x00, directory.getBytes(StandardCharsets.US_ASCII), 0);
        if (select.ok()) {
            Map<String, byte[]> fci = Tlv.parseAll(select.data);
            collect(select.data, "4F", aids);
            byte[] sfi = fci.get("88");
            if (aids.isEmpty() && sfi != null) {
                for (int record = 1; record < 16; record++) {
                    Apdu read = send(card, 0x00, 0xB2, record, (sfi[0] << 3) | 4, null, 0);
                    if (!read.ok()) {
                        break;
                    }
                    collect(read.data, "4F", aids);
                }
            }
        }
        if (aids.isEmpty()) {
            return NOT_SUPPORTED;
        }
        // Only the first AID found is selected. Unlike an EMV kernel, this stub builds no
        // candidate list against the AIDs the terminal supports and ignores priority indicators.
        // It also has no list-of-AIDs fallback when the PSE or PPSE is missing or empty; it
        // answers NOT_SUPPORTED instead.
        Apdu app = send(card, 0x00, 0xA4, 0x04, 0x00, aids.get(0), 0);
        if (!app.ok()) {
            return NOT_SUPPORTED;
        }
        card.card.putAll(Tlv.parseAll(app.data));
        card.card.put("4F", aids.get(0));

        setTerminalData(card, emvTrxType, amount, amountOther, currency);
        byte[] pdol = dol(card, card.card.get("9F38"));
        Apdu gpo = send(card, 0x80, 0xA8, 0x00, 0x00, concat(new byte[]{(byte) 0x83, (byte) pdol.length}, pdol), 0);
        if (!gpo.ok()) {
            return PROCESSING;
        }
        Map<String, byte[]> options = Tlv.parseAll(gpo.data);
        byte[] afl;
        if (options.containsKey("80")) {
            byte[] format1 = options.get("80");
            card.card.put("82", Arrays.copyOfRange(format1, 0, 2));
            afl = Arrays.copyOfRange(format1, 2, format1.length);
        } else {
            card.card.putAll(options);
            afl = options.get("94");
        }
        for (int i = 0; afl != null && i + 3 < afl.length; i += 4) {
            int sfi = (afl[i] & 0xFF) >> 3;
            for (int record = afl[i + 1] & 0xFF; record <= (afl[i + 2] & 0xFF); record++) {
                Apdu read = send(card, 0x00, 0xB2, record, (sfi << 3) | 4, null, 0);
                if (!read.ok()) {
                    return PROCESSING;
                }
                for (Map.Entry<String, byte[]> tag : Tlv.parseAll(read.data).entrySet()) {
                    card.card.putIfAbsent(tag.getKey(), tag.getValue());
                }
            }
        }
        if (!card.card.containsKey("9F36")) {
            Apdu atc = send(card, 0x80, 0xCA, 0x9F, 0x36, null, 0);
            if (atc.ok()) {
                card.card.putAll(Tlv.parseAll(atc.data));
            }
        }

        if (!card.card.containsKey("5A") && !card.card.containsKey("57")) {
            return PROCESSING;
        }
        String pan = sessionPan(card);
        message.setPan(pan);
        message.setPanMasked(mask(pan));
        String expiry = hex(card.card.get("5F24"));
        message.setExpDate(expiry == null ? null : expiry.substring(0, 4));
        message.setAID(hex(card.card.get("4F")));
        message.setAIP(hex(card.card.get("82")));
        message.setAppLabel(text(card.card.get("50")));
        message.setAppPrefName(text(card.card.get("9F12")));
        message.setIssuerCodeTableIndex(hex(card.card.get("9F11")));
        message.setCountry(hex(card.card.get("5F28")));
        message.setCurrency(hex(card.card.get("9F42")));
        message.setPanSn(hex(card.card.get("5F34")));
        message.setATC(hex(card.card.get("9F36")));
        message.setCardHolderName(text(card.card.get("5F20")));
        message.setEntryMode(card.ctls ? "07" : "05");
        byte[] track2 = card.card.get("57");
        message.setEncryptedCardData(track2 != null ? hex(track2) : pan + "D" + (expiry == null ? "" : expiry.substring(0, 4)));
        return null;
    }

    /** Encrypts the card data (held in clear in ENCRYPTED_CARD_DATA until here), PAN and expiry under the DK. */
    private static void encryptCardData(ReadCardMessage message) throws CryptoDeviceException {
        BaseCryptoDevice crypto = AbstractTerminal.getInstance().getCryptoDevice();
        message.setEncryptedCardData(encrypt(crypto, message.getEncryptedCardData()));
        message.setEncryptedPan(encrypt(crypto, message.getPan()));
        message.setEncryptedExpDate(encrypt(crypto, message.getExpDate()));
    }

    /** Nibbles packed (odd length padded with F), zero-padded to whole 8-byte blocks, encrypted. */
    private static String encrypt(BaseCryptoDevice crypto, String nibbles) throws CryptoDeviceException {
        if (nibbles == null) {
            return null;
        }
        if (nibbles.length() % 2 != 0) {
            nibbles += "F";
        }
        byte[] data = ByteUtils.hexStringToByteArray(nibbles);
        byte[] padded = Arrays.copyOf(data, (data.length + 7) / 8 * 8);
        return ByteUtils.bytesToHexString(crypto.encryptData(padded));
    }

    // ------------------------------------------------------------- BeginTransaction

    public static BeginEmvTransactionMessage beginTransaction(Context context, long timeout, String amount,
                                                              String currency, String emvTrxType, String opType) {
        BeginEmvTransactionMessage message = new BeginEmvTransactionMessage();
        Session card = session;
        if (card == null) {
            message.setErrorCode(NOT_SUPPORTED);
            return message;
        }
        setTerminalData(card, emvTrxType, amount, null, currency);
        String[] pin = cardholderVerification(context, card, amount, currency, opType);
        if (pin[0] != null && !OK.equals(pin[0])) {
            message.setErrorCode(pin[0]);
            return message;
        }
        // P1 0x80 asks the card for an ARQC every time. An EMV kernel chooses the cryptogram it
        // requests through terminal action analysis, checking the TVR against the issuer and
        // terminal action codes; this stub does none of that.
        Map<String, byte[]> ac = generateAc(card, 0x80, card.card.get("8C"));
        if (ac == null) {
            message.setErrorCode(PROCESSING);
            return message;
        }
        message.setAC1(hex(ac.get("9F26")));
        message.setATC(hex(ac.get("9F36")));
        message.setCID1(hex(ac.get("9F27")));
        message.setIAPPD(hex(ac.get("9F10")));
        message.setCVMRes(hex(card.terminal.get("9F34")));
        message.setRND(hex(card.terminal.get("9F37")));
        message.setTermCaps(TERM_CAPS);
        message.setTermType(TERM_TYPE);
        message.setTermCountry(TERM_COUNTRY);
        message.setTrxDate(hex(card.terminal.get("9A")));
        message.setTrxTime(hex(card.terminal.get("9F21")));
        message.setTVR(hex(card.tvr));
        message.setTSI(hex(card.tsi));
        message.setPinBlock(pin[1]);
        message.setErrorCode(OK);
        return message;
    }

    // ---------------------------------------------------------- CompleteTransaction

    public static CompleteEmvTransactionMessage completeTransaction(Context context, String cid2, String responseCode,
                                                                    String issuerAppData, String authCode, String scriptResult) {
        CompleteEmvTransactionMessage message = new CompleteEmvTransactionMessage();
        Session card = session;
        if (card == null) {
            message.setErrorCode(NOT_SUPPORTED);
            return message;
        }
        if (issuerAppData != null && !issuerAppData.isEmpty()) {
            byte[] iad = ByteUtils.hexStringToByteArray(issuerAppData);
            card.terminal.put("91", iad);
            Apdu auth = send(card, 0x00, 0x82, 0x00, 0x00, iad, 0);
            card.tsi[0] |= 0x10;
            if (!auth.ok()) {
                card.tvr[4] |= 0x40;
            }
        }
        String rc = responseCode == null ? "" : responseCode;
        card.terminal.put("8A", rc.getBytes(StandardCharsets.US_ASCII));
        if (authCode != null) {
            card.terminal.put("89", authCode.getBytes(StandardCharsets.US_ASCII));
        }
        StringBuilder scripts = new StringBuilder();
        List<byte[][]> templates = scripts(scriptResult);
        for (byte[][] script : templates) {
            if (script[0][0] == 0x71) {
                scripts.append(runScript(card, script));
            }
        }
        Map<String, byte[]> ac = generateAc(card, "00".equals(rc) ? 0x40 : 0x00, card.card.get("8D"));
        for (byte[][] script : templates) {
            if (script[0][0] == 0x72) {
                scripts.append(runScript(card, script));
            }
        }
        card.reader.powerOffCard();
        disable(card.reader);
        session = null;
        if (ac == null) {
            message.setErrorCode(PROCESSING);
            return message;
        }
        message.setCID2(hex(ac.get("9F27")));
        message.setAC2(hex(ac.get("9F26")));
        message.setIappData(hex(ac.get("9F10")));
        message.setTVR(hex(card.tvr));
        message.setTSI(hex(card.tsi));
        message.setScriptRes(scripts.length() == 0 ? null : scripts.toString());
        message.setErrorCode(OK);
        return message;
    }

    /** Template tag, script id (9F18, may be empty) and the commands (86) of each 71/72 template. */
    private static List<byte[][]> scripts(String scriptResult) {
        List<byte[][]> result = new ArrayList<>();
        if (scriptResult == null || scriptResult.isEmpty()) {
            return result;
        }
        for (Tlv template : Tlv.parse(ByteUtils.hexStringToByteArray(scriptResult))) {
            List<byte[]> parts = new ArrayList<>();
            parts.add(new byte[]{(byte) template.tag[0]});
            byte[] id = new byte[4];
            for (Tlv item : Tlv.parse(template.value)) {
                if (item.name().equals("9F18")) {
                    id = item.value;
                } else if (item.name().equals("86")) {
                    parts.add(item.value);
                }
            }
            parts.add(1, id);
            result.add(parts.toArray(new byte[0][]));
        }
        return result;
    }

    /** Sends the commands of one script; its result: 2 = done, 1 = failed (with the failing command number), and the id. */
    private static String runScript(Session card, byte[][] script) {
        card.tsi[0] |= 0x04;
        int status = 0x20;
        for (int i = 2; i < script.length; i++) {
            byte[] raw = script[i];
            byte[] data = raw.length > 5 ? Arrays.copyOfRange(raw, 5, 5 + (raw[4] & 0xFF)) : null;
            Apdu reply = send(card, raw[0] & 0xFF, raw[1] & 0xFF, raw[2] & 0xFF, raw[3] & 0xFF, data, 0);
            if (!reply.ok() && (reply.sw1 != 0x62 && reply.sw1 != 0x63)) {
                status = 0x10 | Math.min(i - 1, 0x0F);
                card.tvr[4] |= script[0][0] == 0x71 ? 0x20 : 0x10;
                break;
            }
        }
        return ByteUtils.bytesToHexString(concat(new byte[]{(byte) status}, script[1]));
    }

    // ------------------------------------------------------- BeginOfflineTransaction

    public static BeginOfflineTrxMessage beginOfflineTransaction(Context context, long timeout, String opType,
                                                                 String amount, String currency) {
        BeginOfflineTrxMessage message = new BeginOfflineTrxMessage();
        Session card = session;
        if (card == null) {
            message.setErrorCode(NOT_SUPPORTED);
            return message;
        }
        setTerminalData(card, opType, amount, null, currency);
        // The offline flow runs no cardholder verification and no risk management in this stub.
        // CVM results are fixed to 3F0000 (no CVM performed, result unknown) and a TC (P1 0x40) is
        // requested at once, whereas an EMV kernel would process the CVM list and run terminal
        // action analysis first.
        card.terminal.put("9F34", ByteUtils.hexStringToByteArray("3F0000"));
        Map<String, byte[]> ac = generateAc(card, 0x40, card.card.get("8C"));
        card.reader.powerOffCard();
        disable(card.reader);
        session = null;
        if (ac == null) {
            message.setErrorCode(PROCESSING);
            return message;
        }
        String cid = hex(ac.get("9F27"));
        message.setAC1(hex(ac.get("9F26")));
        message.setATC(hex(ac.get("9F36")));
        message.setCID1(cid);
        message.setCVMRes(hex(card.terminal.get("9F34")));
        message.setIssuerAppData(hex(ac.get("9F10")));
        message.setRND(hex(card.terminal.get("9F37")));
        message.setTrxDate(hex(card.terminal.get("9A")));
        message.setTVR(hex(card.tvr));
        message.setTSI(hex(card.tsi));
        message.setAmountOther(hex(card.terminal.get("9F03")));
        // Y1: approved offline (the card gave a TC), Z1: declined offline.
        message.setBotRC(cid != null && (Integer.parseInt(cid, 16) & 0xC0) == 0x40 ? "Y1" : "Z1");
        message.setErrorCode(OK);
        return message;
    }

    // ---------------------------------------------------------------- EnterPin

    public static EnterPinMessage enterPin(Context context, String pan, String amount, String currency, String opType,
                                           String formId) {
        EnterPinMessage message = new EnterPinMessage();
        String[] pin = pinEntry(pan, formId);
        message.setErrorCode(pin[0]);
        message.setPinblock(pin[1]);
        return message;
    }

    /** {error code, PIN block hex}. */
    private static String[] pinEntry(String pan, String formId) {
        BaseCryptoDevice crypto = AbstractTerminal.getInstance().getCryptoDevice();
        int form = crypto.getPinScreenId();
        try {
            form = Integer.parseInt(formId);
        } catch (Exception ignore) {
        }
        // The PIN field of the form takes its limits from the option's EDIT_MASK.
        List<Option> options = new ArrayList<>();
        options.add(new Gson().fromJson("{\"CONTROL_ID\":\"pin\",\"EDIT_MASK\":\"PIN_4_12\"}", Option.class));
        AbstractLogic.getInstance().showFormAsync(form, options);
        try {
            crypto.startOnlinePinEntry(pan, null);
        } catch (CryptoDeviceException e) {
            return new String[]{e.getErrorCode().code(), null};
        }
        long end = System.currentTimeMillis() + PIN_TIMEOUT_MS;
        byte[] block = new byte[64];
        while (true) {
            int length = crypto.onlinePinEntered(block);
            if (length > 0) {
                return new String[]{OK, ByteUtils.bytesToHexString(Arrays.copyOf(block, length))};
            }
            String userError = formError(true);
            if (length < 0 || userError != null || System.currentTimeMillis() > end) {
                try {
                    crypto.stopOnlinePinEntry();
                } catch (CryptoDeviceException ignore) {
                }
                return new String[]{userError != null ? userError : length < 0 ? CANCELLED : TIMEOUT, null};
            }
            sleep();
        }
    }

    /** First CVM rule of the card: online PIN asks for the PIN; {error code or null, PIN block}. */
    private static String[] cardholderVerification(Context context, Session card, String amount, String currency,
                                                   String opType) {
        byte[] list = card.card.get("8E");
        if (list == null || list.length < 10) {
            card.terminal.put("9F34", ByteUtils.hexStringToByteArray("3F0000"));
            return new String[]{null, null};
        }
        // Only the first rule is read, at bytes 8 and 9 after the two 4-byte amounts X and Y. Its
        // condition byte is recorded but never tested, and a failing rule does not move on to the
        // next one, unlike the CVM list processing of an EMV kernel. Only code 02 (enciphered PIN
        // verified online, with bit 7 masked off by 0x3F) prompts for a PIN.
        byte rule = list[8];
        byte condition = list[9];
        card.tsi[0] |= 0x40;
        if ((rule & 0x3F) == 0x02) {
            String[] pin = pinEntry(sessionPan(card), null);
            card.terminal.put("9F34", new byte[]{rule, condition, 0x00});
            if (OK.equals(pin[0])) {
                card.tvr[2] |= 0x04;
            }
            return pin;
        }
        // Any other rule is recorded without being carried out, so the offline PIN rules 01, 03,
        // 04 and 05 never check a PIN. The result byte is 02 (successful) only for 1F, no CVM
        // required, and 00 (unknown) otherwise; for example, rule 1E with condition 03 gives
        // 1E0300.
        card.terminal.put("9F34", new byte[]{rule, condition, (byte) ((rule & 0x3F) == 0x1F ? 0x02 : 0x00)});
        return new String[]{null, null};
    }

    /** The clear PAN of the card in session. */
    private static String sessionPan(Session card) {
        String pan = hex(card.card.get("5A"));
        if (pan == null) {
            String track2 = hex(card.card.get("57"));
            pan = track2.substring(0, track2.indexOf('D'));
        }
        return pan.replace("F", "");
    }

    // ---------------------------------------------------------------- Reload

    public static void reloadResources(Context context) {
        // The kernel keeps no parameters of its own from files/conffiles: nothing to reload.
    }

    // ---------------------------------------------------------------- helpers

    private static void setTerminalData(Session card, String emvTrxType, String amount, String amountOther,
                                        String currency) {
        Date now = new Date();
        byte[] random = new byte[4];
        new SecureRandom().nextBytes(random);
        card.terminal.put("9F02", numeric(amount, 6));
        card.terminal.put("9F03", numeric(amountOther, 6));
        card.terminal.put("9F1A", numeric(TERM_COUNTRY, 2));
        card.terminal.put("5F2A", numeric(currency, 2));
        card.terminal.put("9A", ByteUtils.hexStringToByteArray(new SimpleDateFormat("yyMMdd", Locale.US).format(now)));
        card.terminal.put("9F21", ByteUtils.hexStringToByteArray(new SimpleDateFormat("HHmmss", Locale.US).format(now)));
        card.terminal.put("9C", numeric(emvTrxType, 1));
        card.terminal.put("9F37", random);
        card.terminal.put("9F35", ByteUtils.hexStringToByteArray(TERM_TYPE));
        card.terminal.put("9F33", ByteUtils.hexStringToByteArray(TERM_CAPS));
        card.terminal.put("9F66", ByteUtils.hexStringToByteArray("36000000"));
        card.terminal.put("95", card.tvr);
        card.terminal.put("9B", card.tsi);
        // Offline data authentication is not performed by this kernel.
        card.tvr[0] |= (byte) 0x80;
        card.tsi[0] |= 0x08;
    }

    private static Map<String, byte[]> generateAc(Session card, int type, byte[] cdol) {
        card.tsi[0] |= 0x20;
        byte[] data = dol(card, cdol);
        Apdu reply = send(card, 0x80, 0xAE, type, 0x00, data, 0);
        if (!reply.ok()) {
            return null;
        }
        Map<String, byte[]> result = Tlv.parseAll(reply.data);
        byte[] format1 = result.get("80");
        if (format1 != null && format1.length >= 11) {
            result.put("9F27", Arrays.copyOfRange(format1, 0, 1));
            result.put("9F36", Arrays.copyOfRange(format1, 1, 3));
            result.put("9F26", Arrays.copyOfRange(format1, 3, 11));
            if (format1.length > 11) {
                result.put("9F10", Arrays.copyOfRange(format1, 11, format1.length));
            }
        }
        return result;
    }

    /** Data for a DOL: each listed tag from the terminal (or card) data, cut or zero-padded to its length. */
    private static byte[] dol(Session card, byte[] list) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; list != null && i < list.length; ) {
            int start = i;
            if ((list[i++] & 0x1F) == 0x1F) {
                while ((list[i++] & 0x80) != 0) {
                }
            }
            String tag = ByteUtils.bytesToHexString(Arrays.copyOfRange(list, start, i));
            int length = list[i++] & 0xFF;
            byte[] value = card.terminal.containsKey(tag) ? card.terminal.get(tag) : card.card.get(tag);
            byte[] field = new byte[length];
            if (value != null) {
                // Numeric data is right-aligned, everything else left-aligned.
                if (tag.equals("9F02") || tag.equals("9F03") || value.length > length) {
                    System.arraycopy(value, Math.max(0, value.length - length), field,
                            Math.max(0, length - value.length), Math.min(length, value.length));
                } else {
                    System.arraycopy(value, 0, field, 0, value.length);
                }
            }
            out.write(field, 0, length);
        }
        return out.toByteArray();
    }

    private static final class Apdu {
        byte[] data = new byte[0];
        int sw1;
        int sw2;

        boolean ok() {
            return sw1 == 0x90 && sw2 == 0x00;
        }
    }

    private static Apdu send(Session card, int cla, int ins, int p1, int p2, byte[] data, int le) {
        Apdu result = new Apdu();
        APDUCommand command = new APDUCommand((byte) cla, (byte) ins, (byte) p1, (byte) p2, data, data == null ? 256 : le);
        if (card.reader.exchangeAPDU(command) != 0) {
            result.sw1 = 0x6F;
            return result;
        }
        result.sw1 = command.getSwa() & 0xFF;
        result.sw2 = command.getSwb() & 0xFF;
        if (command.getDataOut() != null) {
            result.data = Arrays.copyOf(command.getDataOut(), command.getDataOutLen());
        }
        if (result.sw1 == 0x61) {
            return send(card, 0x00, 0xC0, 0x00, 0x00, null, result.sw2);
        }
        if (result.sw1 == 0x6C) {
            return send(card, cla, ins, p1, p2, data, result.sw2);
        }
        return result;
    }

    /** Values of every {@code tag} in the TLV data, at any depth, in order. */
    private static void collect(byte[] data, String tag, List<byte[]> into) {
        for (Tlv tlv : Tlv.parse(data)) {
            if (tlv.name().equals(tag)) {
                into.add(tlv.value);
            } else if (tlv.constructed()) {
                collect(tlv.value, tag, into);
            }
        }
    }

    /** The user's answer to the form on screen: cancel (2000) or a timed-out form; null while none. */
    private static String formError(boolean formShown) {
        if (!formShown) {
            return null;
        }
        FormResult result = AbstractLogic.getInstance().getResult();
        if (result == null) {
            return null;
        }
        if (result.isExpiredTimeout()) {
            return TIMEOUT;
        }
        return CANCELLED.equals(result.getErrorCode()) ? CANCELLED : null;
    }

    private static void closeSession() {
        Session old = session;
        session = null;
        if (old != null) {
            old.reader.powerOffCard();
            disable(old.reader);
        }
    }

    private static void disable(BaseCardReader reader) {
        try {
            reader.disable();
        } catch (CardReaderException ignore) {
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(POLL_MS);
        } catch (InterruptedException ignore) {
        }
    }

    static String mask(String pan) {
        if (pan == null || pan.length() < 10) {
            return pan;
        }
        StringBuilder masked = new StringBuilder(pan.substring(0, 6));
        for (int i = 6; i < pan.length() - 4; i++) {
            masked.append('*');
        }
        return masked.append(pan.substring(pan.length() - 4)).toString();
    }

    private static String formatAmount(String amount) {
        try {
            long minor = Long.parseLong(amount);
            return String.format(Locale.US, "%d.%02d", minor / 100, minor % 100);
        } catch (Exception e) {
            return null;
        }
    }

    /** Decimal digits as BCD of {@code bytes} bytes, right-aligned (zeros for null). */
    private static byte[] numeric(String digits, int bytes) {
        String value = digits == null ? "" : digits.replaceAll("\\D", "");
        StringBuilder padded = new StringBuilder();
        for (int i = value.length(); i < bytes * 2; i++) {
            padded.append('0');
        }
        padded.append(value);
        return ByteUtils.hexStringToByteArray(padded.substring(padded.length() - bytes * 2));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    private static String hex(byte[] value) {
        return value == null ? null : ByteUtils.bytesToHexString(value);
    }

    private static String text(byte[] value) {
        return value == null ? null : new String(value, StandardCharsets.US_ASCII).trim();
    }

    /** One BER-TLV item. */
    static final class Tlv {
        final int[] tag;
        final byte[] value;

        Tlv(int[] tag, byte[] value) {
            this.tag = tag;
            this.value = value;
        }

        String name() {
            StringBuilder name = new StringBuilder();
            for (int b : tag) {
                name.append(String.format("%02X", b));
            }
            return name.toString();
        }

        boolean constructed() {
            return (tag[0] & 0x20) != 0;
        }

        static List<Tlv> parse(byte[] data) {
            List<Tlv> result = new ArrayList<>();
            int i = 0;
            while (i < data.length) {
                if (data[i] == 0x00 || data[i] == (byte) 0xFF) {
                    i++;
                    continue;
                }
                int start = i;
                if ((data[i++] & 0x1F) == 0x1F) {
                    while (i < data.length && (data[i++] & 0x80) != 0) {
                    }
                }
                int[] tag = new int[i - start];
                for (int t = 0; t < tag.length; t++) {
                    tag[t] = data[start + t] & 0xFF;
                }
                if (i >= data.length) {
                    break;
                }
                int length = data[i++] & 0xFF;
                if (length > 0x80) {
                    int count = length & 0x7F;
                    length = 0;
                    for (int n = 0; n < count && i < data.length; n++) {
                        length = (length << 8) | (data[i++] & 0xFF);
                    }
                }
                length = Math.min(length, data.length - i);
                result.add(new Tlv(tag, Arrays.copyOfRange(data, i, i + length)));
                i += length;
            }
            return result;
        }

        /** Every primitive item at any depth by tag name (first occurrence kept). */
        static Map<String, byte[]> parseAll(byte[] data) {
            Map<String, byte[]> result = new HashMap<>();
            for (Tlv tlv : parse(data)) {
                if (tlv.constructed()) {
                    for (Map.Entry<String, byte[]> inner : parseAll(tlv.value).entrySet()) {
                        result.putIfAbsent(inner.getKey(), inner.getValue());
                    }
                } else {
                    result.putIfAbsent(tlv.name(), tlv.value);
                }
            }
            return result;
        }
    }
}
