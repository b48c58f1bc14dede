/*
 * Turns a receipt string into printer-service lines and blocks until the service reports the
 * result. print queues one PrintLine per CRLF-separated line, with unreadable images skipped. It
 * then starts beginPrint and waits on a latch that onFinish or onError releases, for up to 60
 * seconds. Each failure surfaces as a PrintException, with the service's code mapped through
 * PrinterErrors. The volatile printing flag lets printInProgress report the state from other
 * threads while print is blocked. open and close do nothing.
 */
package com.torrovik.cardterminal.hal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.tormerix.aidl.OnPrinterListener;
import com.tormerix.models.BitmapPrintLine;
import com.tormerix.models.PrintLine;
import com.tormerix.models.TextPrintLine;
import com.tormerix.services.PrinterBinder;
import com.torrovik.cardterminal.hal.exception.printer.PrintException;
import com.torrovik.cardterminal.hal.exception.printer.PrinterErrors;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Prints receipts through the printer service. A receipt is CRLF-separated lines of 32 columns;
 * the first character of a line marks its style: '!', '&' or '#' bold, '~' a logo image named by
 * the rest of the line (in files/conffiles), '$' a Base64 image; other lines are plain text.
 */
public class CheckPrinter implements BaseCheckPrinter {

    private static final int TEXT_SIZE = 20;
    private static final long PRINT_TIMEOUT_S = 60;

    private final PrinterBinder printer;
    /**
     * Volatile because print blocks one thread while printInProgress may be read from another.
     */
    private volatile boolean printing;

    CheckPrinter(PrinterBinder printerBinder) {
        this.printer = printerBinder;
    }

    /**
     * Prints the receipt and returns once the printer is done with it.
     */
    @Override
    public void print(Context context, String data) throws PrintException {
        printing = true;
        try {
            printer.cleanCache();
            // split drops trailing empty strings, so "A\r\n\r\n" prints only "A"; an empty line
            // between two others stays and prints as a blank text line.
            for (String line : data.split("\r\n")) {
                PrintLine printLine = printLine(context, line);
                if (printLine != null) {
                    printer.addPrintLine(printLine);
                }
            }
            final CountDownLatch done = new CountDownLatch(1);
            // A one-element array so the listener can hand its code back; the write happens before
            // countDown, so the code is visible once await returns.
            final int[] error = {0};
            printer.beginPrint(new OnPrinterListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                    done.countDown();
                }

                @Override
                public void onError(int errorCode, String detail) {
                    error[0] = errorCode;
                    done.countDown();
                }
            });
            // await returns false when 60 seconds pass with neither callback, and that is reported
            // as OTHER.
            if (!done.await(PRINT_TIMEOUT_S, TimeUnit.SECONDS)) {
                throw new PrintException(PrinterErrors.OTHER);
            }
            // An onError call with code 0 is treated as success.
            if (error[0] != 0) {
                throw new PrintException(PrinterErrors.of(error[0]));
            }
        } catch (PrintException e) {
            // Rethrown as is so that the generic catch below does not replace the specific printer
            // code with OTHER.
            throw e;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared before reporting the failure.
            Thread.currentThread().interrupt();
            throw new PrintException(PrinterErrors.OTHER);
        } catch (Exception e) {
            e.printStackTrace();
            throw new PrintException(PrinterErrors.OTHER);
        } finally {
            // Clears the flag on every path, including timeouts and exceptions.
            printing = false;
        }
    }

    /** Null for an image that cannot be read. */
    private static PrintLine printLine(Context context, String line) {
        // An empty line gets a placeholder style so that charAt(0) is not called on it; it falls
        // through to plain text.
        char style = line.isEmpty() ? ' ' : line.charAt(0);
        switch (style) {
            case '!':
            case '&':
            case '#':
                // The marker character is dropped, so "!TOTAL" prints "TOTAL" in bold.
                TextPrintLine bold = new TextPrintLine(line.substring(1), PrintLine.LEFT, TEXT_SIZE);
                bold.setBold(true);
                return bold;
            case '~': {
                // The name after '~' is trimmed, so "~ logo.png" and "~logo.png" open the same
                // file.
                File logo = new File(new File(context.getFilesDir(), "conffiles"), line.substring(1).trim());
                Bitmap image = BitmapFactory.decodeFile(logo.getAbsolutePath());
                return image == null ? null : new BitmapPrintLine(image, PrintLine.CENTER);
            }
            case '$': {
                byte[] png;
                try {
                    // Malformed Base64 throws IllegalArgumentException; the line is then skipped,
                    // not the whole receipt.
                    png = Base64.decode(line.substring(1), Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                    return null;
                }
                // decodeByteArray returns null when the bytes are not a decodable image, and that
                // line is skipped too.
                Bitmap image = BitmapFactory.decodeByteArray(png, 0, png.length);
                return image == null ? null : new BitmapPrintLine(image, PrintLine.CENTER);
            }
            default:
                return new TextPrintLine(line, PrintLine.LEFT, TEXT_SIZE);
        }
    }

    @Override
    public boolean printInProgress() {
        return printing;
    }

    @Override
    public boolean isPaperMissing() {
        // The binder answers whether paper is present, so the result is negated.
        return !printer.queryIfHavePaper();
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }
}
