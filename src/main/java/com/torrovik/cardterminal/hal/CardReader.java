/*
 * Wraps the platform SDK's contactless, chip and magnetic-stripe readers behind BaseCardReader.
 * enable opens each requested reader and keeps it in a field. The polling methods
 * magneticCardSwiped, cardInserted and ctlsCardTapped then record which kind of card is present,
 * and magneticCardSwiped also buffers the three tracks for readMagneticCard. exchangeAPDU sends a
 * command through whichever reader the last polls flagged, contactless first, and writes status
 * words, response data and timing back into the command. disable clears the flags and buffered
 * tracks and closes the enabled readers.
 */
package com.torrovik.cardterminal.hal;

import android.content.Context;
import android.os.Environment;

import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderErrors;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException;
import com.torrovik.cardterminal.hal.utils.ByteUtils;
import com.tormerix.define.ApduResult;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.cardreader.PosIccCardReader;
import com.pos.sdk.cardreader.PosMagCardReader;
import com.pos.sdk.cardreader.PosPiccCardReader;
import com.pos.sdk.utils.PosByteArray;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements the magnetic stripe, chip and contactless card reader
 *
 */
public class CardReader implements BaseCardReader {
    private static final String TAG = CardReader.class.getCanonicalName();

    /**
     * detect() returns this value when a card is present; any other result counts as no card.
     */
    private static final int CARD_DETECTED = 0;

    private static final int TRACK1_INDEX = 1;
    private static final int TRACK2_INDEX = 2;
    private static final int TRACK3_INDEX = 3;

    private static final int APDU_EXCHANGE_STATUS_SUCCESS = 0;

    /**
     * Requested-reader switches set by enable; disable only closes a reader whose switch is still
     * set.
     */
    private boolean enableCTLS;
    /**
     * Set by ctlsCardTapped and checked before iccCard in exchangeAPDU, so a tapped card takes the
     * exchange ahead of an inserted one until a later poll or disable clears it.
     */
    private boolean contactlessCard;

    private boolean enableMagnetic;
    private boolean magneticCard;
    /**
     * Filled only on a detected swipe; a poll that detects nothing leaves earlier tracks in place
     * until enable or disable clears them.
     */
    private byte[] track1;
    private byte[] track2;
    private byte[] track3;

    private boolean enableICC;
    private boolean iccCard;

    private PosPiccCardReader ctlsCardReader;
    private PosIccCardReader iccCardReader;
    private PosMagCardReader magnCardReader;

    CardReader() {
    }
    
    /**
     * Returns a readable name for known CLA/INS pairs, e.g. cla 0x00 with ins 0xA4 gives "SELECT".
     * With shortVersion, or for any pair not listed, it returns the two bytes as the hex text
     * produced by ByteUtils.
     */
    private String getAPDUCommandName(byte cla, byte ins, boolean shortVersion) {
    	String name = ByteUtils.bytesToHexString(new byte[]{cla, ins});
        if(shortVersion)
        	return name;

        if( cla == (byte)0x00 )
        {
            if( ins == (byte)0x82 )
                return "EXTERNAL AUTHENTICATE";
            if( ins == (byte)0x84 )
                return "GET CHALLENGE";
            if( ins == (byte)0x88 )
                return "INTERNAL AUTHENTICATE";
            if( ins == (byte)0xa4 )
                return "SELECT";
            if( ins == (byte)0xb2 )
                return "READ RECORD";
            if( ins == (byte)0x20 )
                return "VERIFY";
        }
        else if( cla == (byte)0x80 )
        {
            if( ins == (byte)0xa6 )
                return "PERFORM TRANSACTION";
            if( ins == (byte)0xa8 )
                return "GET PROCESSING OPTIONS";
            if( ins == (byte)0xaa )
                return "COMPLETE TRANSACTION";
            if( ins == (byte)0xae )
                return "GENERATE AC";
            if( ins == (byte)0xca )
                return "GET DATA";
            if( ins == (byte)0xea )
                return "EXCHANGE RELAY RESISTANCE DATA";
        }
        else if( cla == (byte)0x84 || cla == (byte)0x8c)
        {
            if( ins == (byte)0x16 )
                return "CARD BLOCK";
            if( ins == (byte)0x18 )
                return "APPLICATION UNBLOCK";
            if( ins == (byte)0x1e )
                return "APPLICATION BLOCK";
            if( ins == (byte)0x24 )
                return "PIN CHANGE/UNBLOCK";
        }
        return name;
    }

    private void logApdu(APDUCommand command, boolean shortVersion)
    {
    	
    }
    
    @Override
    public void enable(Context context, boolean magnetic, boolean icc, boolean ctls) throws CardReaderException {
        try {
            // The log file is named after the current date, so one file exists per day under
            // TORROVIK.POS on external storage. Any failure here is printed or ignored and does
            // not stop the readers from being opened.
            DateFormat dateFormat = new SimpleDateFormat("MM.dd.yyyy");
            File dir = new File(Environment.getExternalStorageDirectory(), "TORROVIK.POS");
            if (!dir.exists()) {
                dir.mkdirs();
            }

            File myLog = new File(dir, dateFormat.format(new Date()) + ".log");

            if (!myLog.exists()) {
                try {
                    myLog.createNewFile();
                    myLog.setWritable(true);
                } catch (Exception e) {

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        enableMagnetic = magnetic;
        enableICC = icc;
        enableCTLS = ctls;

        // Clearing the tracks keeps a new session from returning data from an earlier swipe.
        track1 = null;
        track2 = null;
        track3 = null;

        // Readers open in the order contactless, chip, magnetic, so an exception from one leaves
        // the later ones unopened. A null reader from the manager raises nothing, and the polling
        // methods then report no card for it.
        if (enableCTLS) {
            PosPiccCardReader reader = PosCardReaderManager
                    .getDefault(context)
                    .getPiccCardReader();
            ctlsCardReader = reader;
            if (reader != null) {
                try {
                    // A negative open result is reported as already opened, while a
                    // NullPointerException from the SDK becomes the cannot-open error.
                    if (reader.open() < 0) {
                        throw new CardReaderException(CardReaderErrors.CTLS_ALREADY_OPENED);
                    }
                } catch (NullPointerException e) {
                    throw new CardReaderException(CardReaderErrors.CTLS_CANNOT_OPEN);
                }
            }
        }

        if (enableICC) {
            PosIccCardReader reader = PosCardReaderManager
                    .getDefault(context)
                    .getIccCardReader();
            iccCardReader = reader;
            if (reader != null) {
                try {
                    if (reader.open() < 0) {
                        throw new CardReaderException(CardReaderErrors.ICC_ALREADY_OPENED);
                    }
                } catch (NullPointerException e) {
                    throw new CardReaderException(CardReaderErrors.ICC_CANNOT_OPEN);
                }
            }
        }

        if (enableMagnetic) {
            PosMagCardReader reader = PosCardReaderManager
                    .getDefault(context)
                    .getMagCardReader();
            magnCardReader = reader;
            if (reader != null) {
                try {
                    if (reader.open() < 0) {
                        throw new CardReaderException(CardReaderErrors.MAG_ALREADY_OPENED);
                    }
                } catch (NullPointerException e) {
                    throw new CardReaderException(CardReaderErrors.MAG_CANNOT_OPEN);
                }
            }
        }
        return;
    }

    @Override
    public void disable() throws CardReaderException {
        // State is reset before any close, so the flags and tracks are cleared even when a close
        // below throws.
        contactlessCard = false;
        magneticCard = false;
        iccCard = false;
        track1 = null;
        track2 = null;
        track3 = null;

        // Only readers that were both obtained and requested are closed; a negative close result
        // maps to the not-opened error.
        if (ctlsCardReader != null && enableCTLS) {
            try {
                if (ctlsCardReader.close() < 0) {
                    throw new CardReaderException(CardReaderErrors.CTLS_NOT_OPENED);
                }
            } catch (NullPointerException e) {
                throw new CardReaderException(CardReaderErrors.CTLS_CANNOT_CLOSE);
            }
        }

        if (iccCardReader != null && enableICC) {
            try {
                if (iccCardReader.close() < 0) {
                    throw new CardReaderException(CardReaderErrors.ICC_NOT_OPENED);
                }
            } catch (NullPointerException e) {
                throw new CardReaderException(CardReaderErrors.ICC_CANNOT_CLOSE);
            }
        }

        if (magnCardReader != null && enableMagnetic) {
            try {
                if (magnCardReader.close() < 0) {
                    throw new CardReaderException(CardReaderErrors.MAG_NOT_OPENED);
                }
            } catch (NullPointerException e) {
                throw new CardReaderException(CardReaderErrors.MAG_CANNOT_CLOSE);
            }
        }
        return;
    }

    @Override
    public boolean isMagneticStripe() {
        return true;
    }

    @Override
    public boolean isICC() {
        return true;
    }

    @Override
    public boolean isCTLS() {
        return true;
    }

    @Override
    public boolean magneticCardSwiped() {
        if (enableMagnetic && magnCardReader != null) {
            // Tracks 1, 2 and 3 are read only when a swipe is detected.
            magneticCard = magnCardReader.detect() == CARD_DETECTED;
            if (magneticCard) {
                track1 = magnCardReader.getTraceData(TRACK1_INDEX);
                track2 = magnCardReader.getTraceData(TRACK2_INDEX);
                track3 = magnCardReader.getTraceData(TRACK3_INDEX);
            }
            return magneticCard;
        }
        return false;
    }

    @Override
    public boolean cardInserted() {
        if (enableICC && iccCardReader != null) {
            // Stores the result so exchangeAPDU can route to the chip reader when no contactless
            // card is flagged.
            iccCard = iccCardReader.detect() == CARD_DETECTED;
            return iccCard;
        }
        return false;
    }

    @Override
    public boolean ctlsCardTapped() {
        if (enableCTLS && ctlsCardReader != null) {
            contactlessCard = ctlsCardReader.detect() == CARD_DETECTED;
            return contactlessCard;
        }
        return false;
    }

    @Override
    public boolean cardInside() {
        // Unlike cardInserted, this ignores enableICC and leaves iccCard unchanged, so it checks
        // for a card without changing where exchangeAPDU routes.
        return iccCardReader != null && iccCardReader.detect() == CARD_DETECTED;
    }

    @Override
    public void readMagneticCard(MagneticCardInfo info) {
        // Copies only the tracks that are non-null, so the fields of info for missing tracks keep
        // their previous values.
        if (info == null) {
            return;
        }
        if (track1 != null) {
            info.setTrack1(track1);
        }
        if (track2 != null) {
            info.setTrack2(track2);
        }
        if (track3 != null) {
            info.setTrack3(track3);
        }
    }

    @Override
    public int resetICC() throws CardReaderException {
        // Returns -1 when no chip reader was obtained; a negative reset result throws instead of
        // being returned.
        int result = -1;
        if (iccCardReader != null) {
            try {
                result = iccCardReader.reset();
                if (result < 0) {
                    throw new CardReaderException(CardReaderErrors.ICC_NOT_OPENED);
                }
            } catch (NullPointerException e) {
                throw new CardReaderException(CardReaderErrors.ICC_CANNOT_RESET);
            }
        }
        return result;
    }

    @Override
    public int exchangeAPDU(APDUCommand command) {
        // Status starts non-zero, so when neither card flag is set, or the flagged reader is
        // missing, nothing is sent and the method returns 1.
        int status = 1;

        // The contactless flag is passed to the command when building the bytes to send.
        byte[] dataIn = command.buildArrayFromCommand(contactlessCard);

        ApduResult apduResult = new ApduResult(new PosByteArray(), new PosByteArray());
        // Time is measured in nanoseconds around the transmit and stored on the command even when
        // the exchange fails.
        long executionStartTime = System.nanoTime();

        if (contactlessCard && ctlsCardReader != null) {
            status = ctlsCardReader.transmitApdu(dataIn, apduResult.getRep(), apduResult.getSw());
        } else if (iccCard && iccCardReader != null) {
            status = iccCardReader.transmitApdu(dataIn, apduResult.getRep(), apduResult.getSw());
        }

        long executionEndTime = System.nanoTime();
        long executionTime = executionEndTime - executionStartTime;

        command.setExecutionTime(executionTime);
        if (status == APDU_EXCHANGE_STATUS_SUCCESS) {
            if (apduResult.getSw() != null) {
                // Status words are copied byte by byte, so a one-byte reply sets only SWA.
                if (apduResult.getSw().len >= 1) {
                    command.setSwa(apduResult.getSw().buffer[0]);
                }
                if (apduResult.getSw().len >= 2) {
                    command.setSwb(apduResult.getSw().buffer[1]);
                }
            }
            if (apduResult.getRep() != null && apduResult.getRep().len > 0) {
                command.setDataOutLen(apduResult.getRep().len);
                // Input and output are both replaced by 256-byte buffers, with existing input
                // copied to the start. For example, a 5-byte input is followed by 251 zero bytes.
                // Input or a response longer than 256 bytes makes arraycopy throw.
                byte[] newDataIn = new byte[256];
                if (command.getDataIn() != null) {
                    System.arraycopy(command.getDataIn(), 0, newDataIn, 0, command.getDataIn().length);
                }
                command.setDataIn(newDataIn);

                command.setDataOut(new byte[256]);
                System.arraycopy(apduResult.getRep().buffer, 0, command.getDataOut(), 0, apduResult.getRep().len);
            }
            // Le is reset to 0 after every successful exchange, whether or not response data came
            // back.
            command.setLe(0);
            return 0;
        } else {
        	return 1;
        }
    }

    @Override
    public void powerOffCard() {

    }
    
}
