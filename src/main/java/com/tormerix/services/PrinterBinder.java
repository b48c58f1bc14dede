package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnPrinterListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.PrinterInfo;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.models.AIDLPrintModel;
import com.tormerix.models.AIDLPrintTaskManager;
import com.tormerix.models.BitmapPrintLine;
import com.tormerix.models.PrintLine;
import com.tormerix.models.TextPrintLine;
import com.tormerix.printService.PrintJsonFactory;
import com.tormerix.printService.PrintParams;
import com.tormerix.printService.PrintService;
import com.tormerix.utils.FileOperate;
import com.tormerix.utils.SaveBitmap;
import com.tormerix.verify.DataVerify;
import com.tormerix.widgets.PrinterLayout;
import com.pos.sdk.printer.PosPrintStateInfo;
import com.pos.sdk.printer.PosPrinter;
import com.pos.sdk.printer.PosPrinterInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AIDL Printer Service class
 *
 */
public class PrinterBinder extends BaseService {

    private static String TAG = "AIDLPrinterService";
    /**
     * Error codes passed to OnPrinterListener.onError, coming from driver error states, from
     * the battery check in beginPrint and from print data that fails to parse.
     */
    public static final int PRINTER_ERROR_NO_PAPER = -40002;// No paper
    public static final int PRINTER_ERROR_OVER_HEAT = -40003;// over_heat
    public static final int PRINTER_ERROR_OTHER = -40005;// Other errors
    public static final int PRINTER_ERROR_LOW_BATTERY = -40006;//The battery is too low to be printed.

    // Print icon url
    private static String jpg_url = "/sdcard/com.android.cuppos_aidl/sign/sign/sign/sign/jpg.bmp";
    // define AIDL callback method
    private OnPrinterListener printer_callback = null;
    // define information class of the printer
    private PrinterInfo mPrinterInfo = null;
    // define print format
    private PrintParams printParams = new PrintParams(1, 0, 10);
    // define to save the bitmap
    private SaveBitmap bitmapSaver = null;

    /**
     * Serves both as the counter for saved image file names and as the read position in bitmapList
     * for print(). It is reset to 0 after print() and printNoFeed(), and by cleanCache() in pos
     * typesetting.
     */
    private int index = 0;//print picture serial number
    /**
     * Added on top of the three newlines print() always appends. printNoFeed() ignores it.
     */
    private int feedlineNum = 0;//number of extra feed lines at the bottom

    private JSONObject Jpaser = null;// JSONObject
    private String feedline = "";//line change
    private PosPrinter mPosPrinter = null;// Define the printer object
    private int printerNum = 0;// Define the number of printers
    /**
     * Height of the last bitmap rendered from the layout: 0 until then, and again after
     * cleanCache.
     */
    private int printPixelheight = 0; // Define the height of the printed pixel
    /**
     * The default of 2 means layout typesetting until setPrintTypesettingType is called.
     */
    private int printType = 2;// Typesetting type: 0 pos, 1 json, 2 layout
    private PrinterLayout printerLayout;// define layoutview
    /**
     * Lines queued in pos typesetting when print optimization is supported. beginPrint sends them
     * in one batch, and only cleanCache empties the list.
     */
    private List<PosPrinter.PrintData> list_printData = new ArrayList<>();

    /**
     * constructed function
     *
     * @param androidContext
     *            AIDL Context objects in class
     */
    public PrinterBinder(@NonNull Context androidContext) {
        this.androidContext = androidContext;
        // mPosPrinter is always null during construction, so this block always runs. When no
        // printer is reported, mPosPrinter stays null here.
        if (mPosPrinter == null) {
            // Get the number of printers of the device
            printerNum = PosPrinter.getNumberOfPrinters();
            if (printerNum > 0) {
                if (LogUtil.LOG_PRINT) {
                    LogUtil.si(PrinterBinder.class, "打印机数量为:"
                            + printerNum);
                    LogUtil.si(PrinterBinder.class, "The number of printers is:"
                            + printerNum);
                }
                // Get the information of the device
                PosPrinterInfo info = new PosPrinterInfo();
                PosPrinter.getPrinterInfo(0, info);// Get the information of the
                // first printer
                if (info.mPixelX != 1048575) {
                    if (LogUtil.LOG_PRINT) {
                        LogUtil.si(PrinterBinder.class, "获取打印机X轴像素点长度为"
                                + info.mPixelX);// Length of X-axis pixel point
                        LogUtil.si(PrinterBinder.class, "Get the printer X axis pixel point length "
                                + info.mPixelX);// X-axis pixel point length
                    }
                }
                // Get the print object
                mPosPrinter = PosPrinter.open(0);// Open the printer
            } else {
                if (LogUtil.LOG_PRINT) {
                    LogUtil.se(PrinterBinder.class, "无打印机！请检查设备！");
                    LogUtil.se(PrinterBinder.class, "No printer!Please check the equipment!");
                }
            }
        }

        // A RECONNECT_POS_SERVICE broadcast can replace mPosPrinter at any time, including while a
        // job is being built.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pos.action.RECONNECT_POS_SERVICE");
        this.androidContext.registerReceiver(myReceiver, intentFilter);
        // printerLayout is created up front, so layout typesetting, the default printType 2, has a
        // view before any setter runs.
        printerLayout = new PrinterLayout(androidContext);
    }

    /**
     * Description: Receives broadcasts from the bottom layer, and if the bottom
     * layer is lost, notifies the top layer through the broadcast so that the
     * top layer can be reinitialized to prevent exceptions that cannot be
     * restored.
     *
     **/
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LogUtil.LOG_PRINT) {
                LogUtil.se(getClass(), "底层service出现异常，重新初始化打印机实例");
                LogUtil.se(getClass(), "The underlying service has an exception，reinitializes the printer instance");
            }
            // Always reopens printer 0, whatever index selectPosPrinter chose, and leaves
            // printerNum unchanged. When no printer is reported, mPosPrinter keeps its previous
            // value.
            if (PosPrinter.getNumberOfPrinters() > 0) {
                // Get the information of the device
                PosPrinterInfo info = new PosPrinterInfo();
                PosPrinter.getPrinterInfo(0, info);// Get the information of the
                // first printer
                if (info.mPixelX != 1048575) {
                    if (LogUtil.LOG_PRINT) {
                        LogUtil.si(getClass(), "获取打印机X轴像素点长度为" + info.mPixelX);// Length of X-axis pixel point
                        LogUtil.si(getClass(), "Get the printer X axis pixel point length " + info.mPixelX);// X-axis pixel point length
                    }
                }
                // Get the print object
                mPosPrinter = PosPrinter.open(0);// Open the printer
            }
        }
    };

    /**
     * Description:Print result processing
     **/
    PosPrinter.EventListener mPrintEventListener = new PosPrinter.EventListener() {
        @Override
        public void onError(PosPrinter printer, int state, int extra) {
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "打印onError返回 status = " + state + " extra = " + extra);
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "Print onError to return status = " + state + " extra = " + extra);
            // Maps driver states to the public error codes. State 1 is overheat and 2 is no paper.
            // State 4 only with extra 8, and states 6 or 8, become low battery. Anything else is
            // reported as other. State 4 with any other extra reports nothing to the client, but
            // step printing is still turned back on below.
            switch (state) {
                case 1:
                    printerListener.onError(PRINTER_ERROR_OVER_HEAT, "Printer overheat");
                    break;
                case 2:
                    printerListener.onError(PRINTER_ERROR_NO_PAPER, "Printer needs paper");
                    break;
                case 4:
                    if (extra == 8) {
                        printerListener.onError(PRINTER_ERROR_LOW_BATTERY, "The battery doesn't exist");
                    }
                    break;
                case 6:
                case 8:
                    printerListener.onError(PRINTER_ERROR_LOW_BATTERY, "The battery doesn't exist");
                    break;
                default:
                    printerListener.onError(PRINTER_ERROR_OTHER, "Other errors");
                    break;
            }

            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "finishBroadcast---");
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "unregister");
            // Every error, reported or not, turns key-stroke stepping back on, which undoes the
            // disable done at the start of print() and printNoFeed().
            setPrintStepEnable(true);
        }

        @Override
        public void onInfo(PosPrinter printer, int what, int extra) {
            // what and extra are only logged. Completion is decided by re-reading the printer
            // state, and only mState 1 counts as finished. Any other state leaves the job open
            // with no callback.
            PosPrintStateInfo state = new PosPrintStateInfo();
            // Reads the state from the current mPosPrinter field, not from the printer argument,
            // so after selectPosPrinter or a reconnect it queries the newly opened printer.
            mPosPrinter.getPrintStateInfo(state);// Get the status information
            // of the printer
            int status = state.mState;
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "打印onInfo返回 status = " + status + " what = " + what + " extra = " + extra);
            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "Print onInfo to return status = " + status + " what = " + what + " extra = " + extra);

            switch (status) {
                case 1:// Print completed
                    printerListener.onFinish();
                    setPrintStepEnable(true);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onCursorChanged(PosPrinter printer, int hori, int x0, int x1, int x2) {
        }
    };

    /**
     * definition an interface class
     *
     */
    private interface PrinterListener {
        /**
         * Description: start printing
         */
        void onStart();
        /**
         * Description: print end
         */
        void onFinish();
        /**
         * Description: printer errors
         *
         * @param error
         *            error code
         * @param error_info
         *            error message
         */
        void onError(int error, String error_info);

    }

    /**
     * Define an instance of an interface class
     */
    private PrinterListener printerListener = new PrinterListener() {
        @Override
        public void onStart() {
            // All three callbacks are dropped while no OnPrinterListener is registered.
            // printer_callback is a single shared field, so the latest print, printNoFeed,
            // beginPrint or refreshCallBack call decides who is notified.
            if (printer_callback == null){
                return;
            }
            // Aidl print start processing
            if (LogUtil.LOG_PRINT) {
                LogUtil.si(getClass(), "printerListener.onStart");
            }
            printer_callback.onStart();
        }

        @Override
        public void onFinish() {
            if (printer_callback == null){
                return;
            }
            // Aidl print completion processing
            if (LogUtil.LOG_PRINT) {
                LogUtil.si(getClass(), "printerListener.onFinish");
            }

            printer_callback.onFinish();
        }

        @Override
        public void onError(int error, String error_info) {
            if (printer_callback == null){
                return;
            }
            // Aidl print error handling
            if (LogUtil.LOG_PRINT) {
                LogUtil.si(getClass(), "printerListener.onError:" + error + ":" + error_info);
            }

            printer_callback.onError(error, error_info);
        }

    };

    /**
     * Description: Get print data
     *  @param bean_data_list
     *            Print Data Source
     *
     */
    private void PrintModel(@NonNull AIDLPrintModel bean_data_list, Bitmap[] bitmapList) {
        // Setting the printing parameters
        PosPrinter.Parameters param = mPosPrinter.getParameters();
        PosPrintStateInfo state = new PosPrintStateInfo();


        // Turns one spos entry into printer cache content. Type 1 is text, type 2 is the next
        // bitmap from bitmapList, and types 3 and 4 are images read from the path in getContent().
        // Any other content type adds nothing.
        switch (bean_data_list.getContentType()) { //数据类型判断
            case 1: // Type 1 is text data
                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "-------增加文本打印数据------");
                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "-------Add text print data------");
                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "-------设置字体大小:"
                        + bean_data_list.getSize());
                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "-------Set font size:"
                        + bean_data_list.getSize());

                // Set the size of the font
                param.setFontSize(bean_data_list.getSize());
                // verifyPrint gets the size scaled by 4/3 in integer arithmetic: size 24 gives 32
                // and size 20 gives 26.
                DataVerify.getInstance().verifyPrint(bean_data_list.getSize()*4/3);

                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "-------增加文本打印数据1------");
                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "-------Add text print data1------");
                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "加粗 = " + bean_data_list.getBold());
                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "bold" + " = " + bean_data_list.getBold());
                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "斜体 = " + bean_data_list.getItalic());
                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "italics" + "= " + bean_data_list.getItalic());

                // Is the font thickened or italicized?
                if (bean_data_list.getBold() && bean_data_list.getItalic()) {
                    LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "加粗斜体 ");
                    LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "Bold italic ");

                    param.setFontEffet(3);
                } else if (bean_data_list.getBold() && !bean_data_list.getItalic()) {
                    LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "加粗");
                    LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "bold");
                    param.setFontEffet(1);
                } else if (bean_data_list.getItalic() && !bean_data_list.getBold()) {
                    LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "斜体");
                    LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "italic");
                    param.setFontEffet(2);
                } else {
                    LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "正常");
                    LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "normal");
                    param.setFontEffet(0);
                }

                // print position
                switch (bean_data_list.getPosition()) {
                    case 6://居中 center
                        param.setPrintAlign(1);
                        mPosPrinter.setParameters(param);
                        mPosPrinter.addTextToCurCache(bean_data_list.getContent());
                        LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "center");
                        break;
                    case 7:// 居右 right
                        param.setPrintAlign(2);
                        mPosPrinter.setParameters(param);
                        mPosPrinter.addTextToCurCache(bean_data_list.getContent());
                        LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "right");
                        break;
                    default:// Left aligned default left
                        param.setPrintAlign(0);
                        mPosPrinter.setParameters(param);
                        mPosPrinter.addTextToCurCache(bean_data_list.getContent());
                        LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "left");
                        break;
                }

                break;

            case 2:// Type 2 is JPG picture data
                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "-------增加JPG图片数据------");
                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "-------Add JPG image data------");

                // Determine subscript overflow

                if ((bitmapList != null) && (index < bitmapList.length)
                        && (bitmapList[index++] != null)) {

                    // Type 2 entries take bitmaps from bitmapList in order. index moves on past a
                    // null slot too, and print() and printNoFeed() reset it to 0 after each job.
                    Bitmap bitmap = bitmapList[index - 1];

                    // Processing bitmaps
                    bitmap = getFixedBitmap(bitmap);

                    int width = bitmap.getWidth();// Get the width of the picture
                    DataVerify.getInstance().verifyPrint(bitmap.getHeight() * 4 / 3);

                    // save picture
                    new SaveBitmap();
                    // The file is saved after the increment, so the first image of a job is
                    // written as jpg1.bmp. jpg_url below has to name that same file, because
                    // addBmpToCurCache takes a path, not the bitmap.
                    SaveBitmap.saveBmp(bitmap, "jpg" + index + ".bmp");
                    jpg_url = "/sdcard/com.android.cuppos_aidl/sign/sign/jpg" + index + ".bmp";

                    LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "路径:" + jpg_url + " 宽度为:" + width);
                    LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "path:" + jpg_url + " width is:" + width);

                    // Only widths divisible by 8 are added to the cache
                    if ((width % 8) == 0) {
                        // Unlike text, an image whose position is not 5, 6 or 7 is not added at
                        // all.
                        switch (bean_data_list.getPosition()) {
                            case 6://居中 center
                                param.setPrintAlign(1);
                                mPosPrinter.setParameters(param);
                                mPosPrinter.addBmpToCurCache(jpg_url);
                                break;
                            case 7://居右 right
                                param.setPrintAlign(2);
                                mPosPrinter.setParameters(param);
                                mPosPrinter.addBmpToCurCache(jpg_url);
                                break;
                            case 5:// 左 left
                                param.setPrintAlign(0);
                                mPosPrinter.setParameters(param);
                                mPosPrinter.addBmpToCurCache(jpg_url);
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            case 3:// Type 3 is the data presented by one-dimensional code bitmaps
                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "-------增加一维码图片数据------");
                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "-------Add one-dimensional image data------");
                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "路径:" + bean_data_list.getContent() + " 宽度为:" + bean_data_list.getSize());
                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "path:" + bean_data_list.getContent() + " width is:" + bean_data_list.getSize());
                // Type 3 passes getHeight() here but uses getSize() as the width in the
                // multiple-of-8 test below. Type 4 uses getSize() for both.
                DataVerify.getInstance().verifyPrint(bean_data_list.getHeight()*4/3);

                // 进入到打印缓存,仅支持居左，居中，居右
                if ((bean_data_list.getSize() % 8) != 0) {
                    break;
                }
                // Position of the print one-dimensional code bitmap
                switch (bean_data_list.getPosition()) {
                    case 5:// 左 left
                        param.setPrintAlign(0);
                        mPosPrinter.setParameters(param);
                        mPosPrinter.addBmpToCurCache(bean_data_list.getContent());
                        break;
                    case 6://居中 center
                        param.setPrintAlign(1);
                        mPosPrinter.setParameters(param);
                        mPosPrinter.addBmpToCurCache(bean_data_list.getContent());
                        break;
                    case 7://居右 right
                        param.setPrintAlign(2);
                        mPosPrinter.setParameters(param);
                        mPosPrinter.addBmpToCurCache(bean_data_list.getContent());
                        break;
                    default:
                        break;
                }
                break;
            case 4:// Type 4 is the data presented by the two-dimensional code bitmap in the
                // print-type interface
                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "-------增加二维码图片数据------");
                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "-------Add two-dimensional image data------");
                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "路径:" + bean_data_list.getContent() + " 宽度为:" + bean_data_list.getSize());
                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "path:" + bean_data_list.getContent() + " width is:" + bean_data_list.getSize());
                DataVerify.getInstance().verifyPrint(bean_data_list.getSize()*4/3);

                // 进入到打印缓存,仅支持居左，居中，居右
                if ((bean_data_list.getSize() % 8) != 0) {
                    break;
                }
                // Position of the print two-dimensional code bitmap
                switch (bean_data_list.getPosition()) {
                    case 5:// 左 left
                        param.setPrintAlign(0);
                        mPosPrinter.setParameters(param);
                        mPosPrinter.addBmpToCurCache(bean_data_list.getContent());
                        break;
                    case 6://居中 center
                        param.setPrintAlign(1);
                        mPosPrinter.setParameters(param);
                        mPosPrinter.addBmpToCurCache(bean_data_list.getContent());
                        break;
                    case 7://居右 right
                        param.setPrintAlign(2);
                        mPosPrinter.setParameters(param);
                        mPosPrinter.addBmpToCurCache(bean_data_list.getContent());
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "添加数据成功");
        LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "Add data success");
    }

    /**
     * Description: Handle pictures: the width can not be divided by 8, and the
     * picture beyond 384 is divided by 8 for filling
     *
     * @param bitmap
     *            Picture object
     *
     */
    private Bitmap getFixedBitmap(@NonNull Bitmap bitmap) {
        // Scales a bitmap wider than 384 down to 384 wide (height in proportion), then makes the
        // width a multiple of 8 by removing or adding the same amount on both sides, so the aspect
        // ratio is only roughly kept. Example: 300x200 has remainder 4 and becomes 296x196, and
        // 5x5 has remainder 5, grows by 3 and becomes 8x8. A width that is already a multiple of 8
        // and at most 384 is returned unchanged.
        int fix = 0;// Number of adjustment of bitmap length and width
        LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "getFixedBitmap");

        // Get width
        int width = bitmap.getWidth();
        // Get the height
        int height = bitmap.getHeight();

        LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "原来width = " + width + " 原来height = " + height);
        LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "The original width = " + width + " The original height = " + height);

        // If the image exceeds the range of the printable paper set the
        // picture width to 384
        if (width > 384) {
            height = Math.max(1, height * 384 / width);
            width = 384;
        }
        // At this time, judge that the remainder of the 8 width is not zero
        if ((fix = (width % 8)) != 0) {
            // Widths of 9 and up shrink to the multiple of 8 below them. Widths 1 to 7 grow to 8,
            // because shrinking them would give a width of 0.
            if (width > 8) {
                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "宽度大于8 缩放fix = " + fix);
                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "The width is greater than 8 to scale fix = " + fix);

                width = (width - fix);
                height = Math.max(1, height - fix);

            } else {
                LogUtil.se(PrinterBinder.class, LogUtil.LOG_PRINT, "图片宽度小于8，请确认图片是否存在异常");
                LogUtil.se(PrinterBinder.class, LogUtil.LOG_PRINT, "The image width is less than 8，please confirm whether the picture is abnormal");

                fix = (8 - fix);

                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "宽度小于8 扩大fix = " + fix);
                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "Width less than 8 expands fix = " + fix);

                width = (width + fix);
                height = (height + fix);
            }
            LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "width = " + width);
            LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "height = " + height);
        }
        if (width != bitmap.getWidth()) {
            // Picture size processing, use length and width to scale at the
            // same time
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }

        return bitmap;
    }

    /**
     * Turns key-stroke stepping on (1) or off (0) on the current printer, so an open printer is
     * required. print() turns it off while a job is built. It comes back on after finish, after an
     * error, or after a JSON parse failure.
     */
    private void setPrintStepEnable(boolean stepOnOff) {
        PosPrinter.Parameters param = mPosPrinter.getParameters();
        if (stepOnOff) {
            param.setPrintStepByKeyStroke(1);
        } else {
            param.setPrintStepByKeyStroke(0);
        }
        mPosPrinter.setParameters(param);
    }

    /**
     * Description: get the information of the first printer, created once and
     * then reused
     *
     *
     */
    public PrinterInfo getPrinterInfoForNow() {
        // Filled only on the first call. selectPosPrinter writes into the same object, so after it
        // runs this returns the selected printer's details rather than printer 0's.
        if (mPrinterInfo == null) {
            // Instantiate the information class of the printer
            mPrinterInfo = new PrinterInfo();

            // Generate a new printer object
            PosPrinterInfo boardInfo = new PosPrinterInfo();

            // Call to get the printer object information
            PosPrinter.getPrinterInfo(0, boardInfo);

            // assignment
            mPrinterInfo.setType(boardInfo.mType);// Set the printer type
            mPrinterInfo.setName(boardInfo.mName);// Set the printer name
            mPrinterInfo.setMac(boardInfo.mAddress);// Set the address of the
            // printer
            mPrinterInfo.setId(0);// Set the printer id
        }

        return mPrinterInfo;
    }

    /**
     * Description: get the number of printers
     *
     *
     */
    public int getPrinterNum() {
        return PosPrinter.getNumberOfPrinters();
    }

    /**
     * Description: get the list of printers
     *
     *
     */
    public List<PrinterInfo> getPrinterInfo() {
        // Generate a new PrinterInfo set
        List<PrinterInfo> printerList = new ArrayList<PrinterInfo>();

        // Call to get the number of printers
        printerNum = PosPrinter.getNumberOfPrinters();

        // Returns null, not an empty list, when no printer is reported. It also refreshes
        // printerNum, which selectPosPrinter uses as its upper bound.
        if (printerNum > 0) {
            LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "getNumberOfPrinters numOfPrinter= " + printerNum);

            // Cycle through the printer
            for (int i = 0; i < printerNum; i++) {
                // Generate a new printer object
                PosPrinterInfo boardInfo = new PosPrinterInfo();

                // Instantiate the information class of the printer
                PrinterInfo mPrinterInfo = new PrinterInfo();

                // Call to get the printer object information
                PosPrinter.getPrinterInfo(i, boardInfo);

                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "i = " + i + ", info= " + boardInfo.toString());

                // Assignment
                mPrinterInfo.setType(boardInfo.mType);// Set the printer type
                mPrinterInfo.setName(boardInfo.mName);// Set the printer name
                mPrinterInfo.setMac(boardInfo.mAddress);// Set the address of
                // the printer
                mPrinterInfo.setId(i);// Set the printer id

                // Save to the printer information list
                printerList.add(mPrinterInfo);
            }
        } else {
            return null;
        }

        return printerList;
    }

    /**
     * Description:Choose which printer to use
     *
     * @param index
     *            the index of the printer
     *
     */
    public boolean selectPosPrinter(int index) {
        // Only the upper bound is checked, against printerNum as last read by the constructor or
        // getPrinterInfo. With 3 printers, indices up to 2 pass.
        if (index > (printerNum - 1)) {
            LogUtil.se(PrinterBinder.class, LogUtil.LOG_PRINT, "选择打印机索引溢出，设备打印机数目为" + printerNum + "选择索引不能大于" + (printerNum - 1) + "选择索引" + index);
            LogUtil.se(PrinterBinder.class, LogUtil.LOG_PRINT, "Select printer index overflow，the number of equipment printers is " + printerNum + "select the index cannot be greater than " + (printerNum - 1) + "choose the index " + index);

            return false;
        }

        // Determine if there was an object used before and release the old print object
        if (mPosPrinter != null) {
            LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "release PosPrinter!");

            // The old printer is released before the new one is opened, so if the open fails there
            // is no previous handle to return to, and printer 0 is opened instead.
            mPosPrinter.release();
            mPosPrinter = null;
        }

        LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "selectPosPrinter [" + index + "]");

        // Open the printer object
        mPosPrinter = PosPrinter.open(index);

        // Generate a new printer object
        PosPrinterInfo boardInfo = new PosPrinterInfo();

        if (mPrinterInfo == null) {
            mPrinterInfo = new PrinterInfo();
        }

        // In the fallback branch, false is returned even though printer 0 is open and mPrinterInfo
        // has been rewritten with id 0.
        if (mPosPrinter != null) {
            // Call to get the printer object information
            PosPrinter.getPrinterInfo(index, boardInfo);

            // Assignment
            mPrinterInfo.setType(boardInfo.mType);// Set the printer type
            mPrinterInfo.setName(boardInfo.mName);// Set the printer name
            mPrinterInfo.setMac(boardInfo.mAddress);// Set the address of the
            // printer
            mPrinterInfo.setId(index);// Set the printer id
            return true;
        } else {
            // Reopen the first printer
            mPosPrinter = PosPrinter.open(0);

            // Call to get the printer object information
            PosPrinter.getPrinterInfo(0, boardInfo);

            // assignment
            mPrinterInfo.setType(boardInfo.mType);// Set the printer type
            mPrinterInfo.setName(boardInfo.mName);// Set the printer name
            mPrinterInfo.setMac(boardInfo.mAddress);// Set the address of the
            // printer
            mPrinterInfo.setId(0);// Set the printer id

            return false;
        }

    }

    /**
     * Description: Print according to the json data sent by the JS terminal
     *
     * @param json_Str
     *            Json data
     * @param bitmapList
     *            picture set
     * @param callback
     *            ,the callback event is determined according to the printer
     *            state,the callback detects the printer state feedback by
     *            reference printerlistener
     *
     *
     */
    @Deprecated
    @JavascriptInterface
    public void print(@NonNull final String json_Str, final Bitmap[] bitmapList,
            @NonNull final OnPrinterListener callback) throws Exception {

        // The work runs on a new thread, so this method returns before anything prints and results
        // arrive only through callback. Calls made at the same time take turns, since they share
        // Jpaser, index and the task manager.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (PrinterBinder.this) {
                // Turn on the step-by-step disables printing
                setPrintStepEnable(false);

                printer_callback = callback;

                try {
                    // JSON typesetting hands the whole string and the bitmaps to PrintService.
                    // Every other type goes through the spos array below.
                    if(printType == 1){

                        PrintJsonFactory factory = new PrintJsonFactory(json_Str,bitmapList);
                        factory.AddToPrintService(printParams);
                        PrintService.getInstance().print(printer_callback);
                    }else{
                        // Transformation to json data
                        Jpaser = new JSONObject(json_Str);

                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "-------获取打印单元数据------");
                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "-------Gets the print cell data------");

                        // The root must hold an array under "spos". A missing key throws
                        // JSONException, which turns stepping back on and ends the job with an
                        // onError callback.
                        JSONArray JA = Jpaser.getJSONArray("spos");
                        for (int i = 0; i < JA.length(); i++) {
                            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "获取第" + (i + 1) + "JSON数据");
                            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "Get the " + (i + 1) + " JSON data");

                            // Get the corresponding json model and add it to AIDLPrintTaskManager
                            AIDLPrintTaskManager.addTask(new AIDLPrintModel(JA.getJSONObject(i), i));
                        }

                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "-------开始打印数据------");
                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "-------Start printing data------");

                        // Clear the old printing cache
                        mPosPrinter.cleanCache();

                        // Register the printer listener
                        mPosPrinter.setOnEventListener(mPrintEventListener);

                        // Traverse to get print data
                        for (int i = 0; i < AIDLPrintTaskManager.getTaskSize(); i++) {
                            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "组织第" + (i + 1) + "条打印数据");
                            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "Organizing the " + (i + 1) + " print data");

                            // Filter print data
                            PrintModel(AIDLPrintTaskManager.getTask(i), bitmapList);
                        }
                        // After printing the data is cleared, to prevent the change of
                        // data source from affecting the print result
                        AIDLPrintTaskManager.clearTask();
                        // Reset so the next job reads bitmapList from its first element and names
                        // its saved images from jpg1.bmp again.
                        index = 0;
                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "-------onStart()------");

                        // onStart fires after the cache is filled but before print(), so the
                        // client hears of the start even if the printer then reports an error.
                        printerListener.onStart();
                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "-------组织feedline------");
                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "-------Organization feedline------");

                        // Always three newlines plus feedlineNum more: feedlineNum 2 gives five,
                        // and zero or a negative value gives three.
                        feedline = "";
                        feedline += "\n";
                        feedline += "\n";
                        feedline += "\n";
                        for (int i = 0; i < feedlineNum; i++) {
                            feedline += "\n";
                        }
                        // Add the feed lines to the print cache last
                        mPosPrinter.addTextToCurCache(feedline);

                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "-------Print()------");
                        // Start printing
                        mPosPrinter.print();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Drop the entries already queued for this job
                    AIDLPrintTaskManager.clearTask();
                    index = 0;
                    // Open step step-by-step printing
                    setPrintStepEnable(true);
                    printerListener.onError(PRINTER_ERROR_OTHER, "Print data parse error");
                }
                }
            }
        }).start();
    }

    /**
     * Description: Print according to the json data sent by the JS terminal,
     * without bottom feed lines
     *
     * @param json_Str
     *            Json data
     * @param bitmapList
     *            picture collection
     * @param callback
     *            ,the callback event is determined according to the printer
     *            state,the callback detects the printer state feedback by
     *            reference printerlistener
     *
     *
     */
    @Deprecated
    @JavascriptInterface
    public void printNoFeed(@NonNull final String json_Str, final Bitmap[] bitmapList,
            @NonNull final OnPrinterListener callback) throws Exception {

        // Same flow as print(), but no bottom feed lines are appended, so feedlineNum has no
        // effect here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (PrinterBinder.this) {
                // Turn on the step-by-step disables printing
                setPrintStepEnable(false);

                printer_callback = callback;

                try {
                    if(printType == 1){

                        PrintJsonFactory factory = new PrintJsonFactory(json_Str,bitmapList);
                        factory.AddToPrintService(printParams);
                        PrintService.getInstance().print(printer_callback);
                    }else{
                        // Transformation to json data
                        Jpaser = new JSONObject(json_Str);

                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "-------获取打印单元数据------");
                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "-------Gets the print cell data------");

                        JSONArray JA = Jpaser.getJSONArray("spos");
                        for (int i = 0; i < JA.length(); i++) {
                            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "获取第" + (i + 1) + "JSON数据");
                            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "Get the " + (i + 1) + " JSON data");

                            // Get the corresponding json model and add it to
                            // AIDLPrintTaskManager
                            AIDLPrintTaskManager.addTask(new AIDLPrintModel(JA.getJSONObject(i), i));
                        }

                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "-------开始打印数据------");
                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "-------Start printing data------");

                        // Clear the old print cache
                        mPosPrinter.cleanCache();

                        // Register the printer listener
                        mPosPrinter.setOnEventListener(mPrintEventListener);

                        // Traverse to get print data
                        for (int i = 0; i < AIDLPrintTaskManager.getTaskSize(); i++) {
                            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "组织第" + (i + 1) + "条打印数据");
                            LogUtil.si(getClass(), LogUtil.LOG_PRINT, "Organizing the " + (i + 1) + " print data");

                            // Filter print data
                            PrintModel(AIDLPrintTaskManager.getTask(i), bitmapList);
                        }
                        // After printing the data is cleared, to prevent the
                        // change of data source from affecting the print
                        // result
                        AIDLPrintTaskManager.clearTask();
                        index = 0;

                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "-------onStart()------");

                        printerListener.onStart();

                        LogUtil.si(getClass(), LogUtil.LOG_PRINT, "-------Print()------");

                        // Enable printing
                        mPosPrinter.print();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Drop the entries already queued for this job
                    AIDLPrintTaskManager.clearTask();
                    index = 0;
                    // Open step step-by-step printing
                    setPrintStepEnable(true);
                    printerListener.onError(PRINTER_ERROR_OTHER, "Print data parse error");
                }
                }
            }
        }).start();
    }

    /**
     * Description:Set the number of feedline at the bottom
     *
     * @param feedline
     *            Line feed
     *
     */
    @Deprecated
    @JavascriptInterface
    public void printBottomFeedLine(int feedline) throws Exception {

        // Same effect as setBottomFeedLine. The value is read only by print(), at the next job.
        this.feedlineNum = feedline;
    }

    /**
     * Description:Set up printing feedline
     *
     * @param feedline
     *            Line Line
     *
     */
    @Deprecated
    @JavascriptInterface
    public void setBottomFeedLine(int feedline) throws Exception {

        this.feedlineNum = feedline;
    }

    /**
     * Description: Setting the font size
     *
     * @param font_size
     *            need to set the size of the font
     *
     *
     */
    @Deprecated
    @JavascriptInterface
    public void setFontSize(int font_size) throws Exception {

        // Get the current parameter object
        PosPrinter.Parameters param = mPosPrinter.getParameters();

        // Set the font size
        param.setFontSize(font_size);

        // Printing the configuration object parameters to the print cache
        mPosPrinter.setParameters(param);
    }

    /**
     * Description:Setting printing font
     *
     * @param font_name
     *            need to set the name of the font
     *
     *
     */
    @JavascriptInterface
    public void setPrintFont(String font_name) throws Exception {
        // Only pos (0) and layout (2) typesetting accept a font name. JSON typesetting selects
        // fonts through setPrintFontForCppTypesetting.
        validateInclude(printType, "print typesetting type", new int[]{0, 2});
        // Checked before the name is joined to /system/fonts/.
        checkFontName(font_name);
        if (printType == 0) {
            // Get the current parameter object
            PosPrinter.Parameters param = mPosPrinter.getParameters();
            // Set the printing font
            param.setFontName("/system/fonts/" + font_name);

            // Printing the configuration object parameters to the print cache
            mPosPrinter.setParameters(param);

        } else if (printType == 2) {
            //PrinterLayout
            if (printerLayout != null) {
                printerLayout.setFontPath("/system/fonts/" + font_name);
            } else {
                printerLayout = new PrinterLayout(androidContext);
                printerLayout.setFontPath("/system/fonts/" + font_name);
            }
        }
    }

    /**
     * Description:Setting printing font
     *
     * @param font_name
     *            need to set the name of the font
     *
     *
     */
    public void setPrintFontForLayout(String font_name) throws Exception {
        // There is no printType check, so this always changes the layout font, even while another
        // typesetting type is active.
        checkFontName(font_name);
        if (printerLayout != null) {
            printerLayout.setFontPath("/system/fonts/" + font_name);
        } else {
            printerLayout = new PrinterLayout(androidContext);
            printerLayout.setFontPath("/system/fonts/" + font_name);
        }
    }

    /**
     * Description:Setting printing font
     *
     * @param font_type
     *            Need to set the type of the font
     *
     *
     */
    @Deprecated
    @JavascriptInterface
    public void setPrintFontForCppTypesetting(int font_type) throws Exception {

        validateEqual(printType, "print typesetting type", 1);
        // Only font types 0, 1 and 2 are accepted, and they apply only to JSON typesetting.
        validateInclude(font_type, "font type", new int[]{0, 1, 2});

        if (printType == 1) {
            printParams.setFontType(font_type);
        }

    }

    /**
     * Description:Copying the font file to the specified directory, setting the
     * path of the printing font
     *
     * @param font_name
     *            The name of the print font file to copy from the assets
     *
     */
    @JavascriptInterface
    public void setPrintFontByAsserts(@NonNull String font_name) throws Exception {

        validateInclude(printType, "print typesetting type", new int[]{0, 2});
        checkFontName(font_name);

        // The asset is copied to /sdcard/fonts/ first, because the font is then loaded from that
        // path rather than from the assets.
        if (printType == 0) {
            // Copy the contents of the assets file to the SD card
            FileOperate
                    .copyFileToSD(androidContext, font_name, "/sdcard/fonts/", font_name);

            // Get the current parameter object
            PosPrinter.Parameters param = mPosPrinter.getParameters();
            // Set the printing font
            param.setFontName("/sdcard/fonts/" + font_name);

            // Printing the configuration object parameters to the print cache
            mPosPrinter.setParameters(param);

        } else if (printType == 2) {
            //PrinterLayout
            FileOperate
                    .copyFileToSD(androidContext, font_name, "/sdcard/fonts/", font_name);

            if (printerLayout == null) {
                printerLayout = new PrinterLayout(androidContext);
            }
            printerLayout.setFontPath("/sdcard/fonts/" + font_name);
        }

    }

    /**
     * Description: Ensures a font name refers to a file inside the font folder
     *
     * @param fontName
     *            the name of the font file
     */
    private static void checkFontName(String fontName) {
        // A null name passes. Otherwise the name is split on both / and \, and any segment exactly
        // equal to .. is rejected. "a/../b.ttf" is refused, while "..b.ttf" and "a/b.ttf" pass.
        if (fontName == null) {
            return;
        }
        // The Java literal yields the regex [/\\], which matches either slash.
        for (String part : fontName.split("[/\\\\]")) {
            if ("..".equals(part)) {
                throw new IllegalArgumentException("invalid font name: " + fontName);
            }
        }
    }

    /**
     * Description: Set the grayscale of print fonts
     *
     * @param gray_level
     *            Grayscale value needs to be set
     *
     *
     */
    @JavascriptInterface
    public void setPrintGray(int gray_level) throws Exception {

        // Pos and layout typesetting both set gray on mPosPrinter, since layout output is printed
        // through it as raw data. JSON typesetting keeps its own setting in PrintService.
        if (printType == 0 || printType == 2) {
            // Get the current parameter object
            PosPrinter.Parameters param = mPosPrinter.getParameters();
            // Set font gray
            param.setPrintGray(gray_level);
            // Printing the configuration object parameters to the print cache
            mPosPrinter.setParameters(param);
        } else {
            PrintService.getInstance().setPrintGray(gray_level);
        }
    }

    /**
     * Description: Set the line spacing of the print font
     *
     * @param line_space
     *            Line spacing value needs to be set
     */
    @JavascriptInterface
    public void setLineSpace(int line_space) throws Exception {

        // Each typesetting type keeps its own line spacing, and changing the type later does not
        // carry this value over. cleanCache resets the layout's spacing to 0.
        if (printType == 0) {
            // Get the current parameter object
            PosPrinter.Parameters param = mPosPrinter.getParameters();
            // Set the print font line spacing
            param.setLineSpace(line_space);
            // Printing the configuration object parameters to the print cache
            mPosPrinter.setParameters(param);
        } else if (printType == 1) {
            printParams.setLinespace(line_space);
        } else {
            if (printerLayout != null) {
                printerLayout.setLineSpace(line_space);
            } else {
                printerLayout = new PrinterLayout(androidContext);
                printerLayout.setLineSpace(line_space);
            }
        }
    }

    /**
     * Description: set the print parameters
     *
     * @param posParams
     *            parameter object after setting the parameters
     *
     *
     */
    @Deprecated
    @JavascriptInterface
    public void setParameters(@NonNull PosPrinter.Parameters posParams) throws Exception {
        if (printType == 0 || printType == 2) {
            // Pos and layout typesetting pass the object straight to the printer.
            mPosPrinter.setParameters(posParams);
        } else {
            // Map font size and bold effect to the json typesetting format
            if (posParams.getFontSize() >= 24) {
                if (posParams.getFontEffet() == 1
                        || posParams.getFontEffet() == 3) {
                    printParams.setFormat(12);
                } else {
                    printParams.setFormat(2);
                }
            } else if (posParams.getFontSize() >= 18) {
                if (posParams.getFontEffet() == 1
                        || posParams.getFontEffet() == 3) {
                    printParams.setFormat(11);
                } else {
                    printParams.setFormat(1);
                }


            } else {
                if (posParams.getFontEffet() == 1
                        || posParams.getFontEffet() == 3) {
                    printParams.setFormat(10);
                } else {
                    printParams.setFormat(0);
                }
            }

            // Align values outside 0 to 2 leave the previous align in printParams.
            switch (posParams.getPrintAlign()) {
                case 1:
                    printParams.setAlign(1);
                    break;
                case 0:
                    printParams.setAlign(0);
                    break;
                case 2:
                    printParams.setAlign(2);
                    break;
                default:
                    break;
            }
            printParams.setLinespace(posParams.getLineSpace());
        }
    }

    /**
     * Description: Get print parameters
     * @return parameter object
     *
     *
     */
    @Deprecated
    @JavascriptInterface
    public PosPrinter.Parameters getParameters() throws Exception {
        PosPrinter.Parameters param;

        if (printType == 0 || printType == 2) {
            param = mPosPrinter.getParameters();
        } else {
            param = mPosPrinter.getParameters();
            // Map the json typesetting format back to font size and effect
            switch (printParams.getFormat()) {
                case 0:
                    param.setFontSize(12);
                    param.setFontEffet(0);
                    break;
                case 1:
                    param.setFontSize(18);
                    param.setFontEffet(0);
                    break;
                case 2:
                    param.setFontSize(24);
                    param.setFontEffet(0);
                    break;
                case 10:
                    param.setFontSize(12);
                    param.setFontEffet(1);
                    break;
                case 11:
                    param.setFontSize(18);
                    param.setFontEffet(1);
                    break;
                case 12:
                    param.setFontSize(24);
                    param.setFontEffet(1);
                    break;
                default:
                    param.setFontSize(18);
                    param.setFontEffet(0);
                    break;
            }

            // An unknown align reads back as left.
            switch (printParams.getAlign()) {
                case 1:
                    param.setPrintAlign(1);
                    break;
                case 0:
                    param.setPrintAlign(0);
                    break;
                case 2:
                    param.setPrintAlign(2);
                    break;
                default:
                    param.setPrintAlign(0);

                    break;
            }
            param.setLineSpace(printParams.getLinespace());
        }
        return param;
    }

    /**
     * Description: Set the typesetting type of printing
     *
     * @param printType
     *            0: pos typesetting; 1: json typesetting (needs the print
     *            lib); 2: layout typesetting
     *
     */
    @JavascriptInterface
    public void setPrintTypesettingType(int printType) throws Exception {
        validateInclude(printType, "print type", new int[]{0, 1, 2});
        // Asking for 1 without the print library falls back to 2 (layout), not 0.
        // getPrintTypesettingType returns the type actually in force.
        if (printType == 1 && Property.getInstance().isPrintLibExist()) {
            this.printType = 1;
        } else if (printType == 0) {
            this.printType = 0;
        } else {
            this.printType = 2;
        }
    }

    /**
     * Description: Get the typesetting type of printing
     *
     *
     */
    @JavascriptInterface
    public int getPrintTypesettingType() throws Exception {
        return printType;
    }

    /**
     * Description:Prints the clean cache
     *
     *
     */
    @JavascriptInterface
    public void cleanCache() {
        // Each type clears only its own buffers. Pos clears the printer cache, the queued batch
        // and the image counter. Layout empties the view and resets its line and bottom spacing to
        // 0 before clearing the printer cache. JSON clears PrintService.
        printPixelheight = 0;
        if (printType == 0) {
            // Clear the old print cache
            mPosPrinter.cleanCache();

            list_printData.clear();
            index = 0;
        } else if (printType == 2) {
            //PrinterLayout
            if (printerLayout != null) {
                printerLayout.removeAllViews();
                printerLayout.setLineSpace(0);
                printerLayout.setBottomSpace(0);
            }
            mPosPrinter.cleanCache();
        } else {
            PrintService.getInstance().cleanCache();
        }
    }

    public void release(){
        // The field is not cleared here, unlike in selectPosPrinter.
        if (mPosPrinter != null){
            mPosPrinter.release();
        }
        try {
            this.androidContext.unregisterReceiver(myReceiver);
        } catch (IllegalArgumentException e) {
            // The receiver was already unregistered
        }
    }

    @JavascriptInterface
    public void addPrintLine(@NonNull PrintLine line) throws Exception {
        // Type 0 lines are cast to TextPrintLine and type 1 lines to BitmapPrintLine below.
        // Positions here are 0 left, 1 center and 2 right, unlike the 5, 6 and 7 used by the spos
        // entries in PrintModel.
        validateNull(line,"print model");
        validateInclude(line.getType(), "print type", new int[]{0, 1});
        validateInclude(line.getPosition(), "print align", new int[]{0, 1, 2});
        if (printType == 0) {
            // Without print optimization, each line goes into the printer cache at once. With it,
            // lines are queued in list_printData and sent only by beginPrint.
            if(!(Property.getInstance().ifSupportPrintOptimization())){
                PosPrinter.Parameters param = mPosPrinter.getParameters();
                switch (line.getType()) {
                    case 0:
                        TextPrintLine textLine = (TextPrintLine) line;

                        validateNull(textLine.getContent(),"print text");
                        validateMinNumber(textLine.getSize(),"text size",0);


                        LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "-------text size >>"+textLine.getSize());
                        // Set the size of the font
                        param.setFontSize(textLine.getSize());
                        DataVerify.getInstance().verifyPrint(textLine.getSize() * 4 / 3);
                        LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "bold" + " = " + textLine.isBold());
                        LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "italics" + "= " + textLine.isItalic());
                        // Is the font thickened or italicized?
                        if (textLine.isBold() && textLine.isItalic()) {
                            LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "加粗斜体 ");
                            LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "Bold italic ");

                            param.setFontEffet(3);
                        } else if (textLine.isBold() && !textLine.isItalic()) {
                            LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "加粗");
                            LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "bold");
                            param.setFontEffet(1);
                        } else if (textLine.isItalic() && !textLine.isBold()) {
                            LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "斜体");
                            LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "italic");
                            param.setFontEffet(2);
                        } else {
                            LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "正常");
                            LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "normal");
                            param.setFontEffet(0);
                        }

                        switch (textLine.getPosition()) {
                            case 1:
                                param.setPrintAlign(1);
                                mPosPrinter.setParameters(param);
                                mPosPrinter.addTextToCurCache(textLine.getContent());

                                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "center");
                                break;
                            case 2:
                                param.setPrintAlign(2);
                                mPosPrinter.setParameters(param);
                                mPosPrinter.addTextToCurCache(textLine.getContent());
                                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "right");
                                break;
                            case 0:
                            default:
                                param.setPrintAlign(0);
                                mPosPrinter.setParameters(param);
                                mPosPrinter.addTextToCurCache(textLine.getContent());
                                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "left");
                                break;
                        }


                        break;
                    case 1:
                        LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "-------Add JPG image data------");

                        BitmapPrintLine bitmapLine = (BitmapPrintLine) line;

                        validateNull(bitmapLine.getBitmap(),"print bitmap");

                        Bitmap bitmap = getFixedBitmap(bitmapLine.getBitmap());

                        LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "width:" + bitmap.getWidth() + " height:" + bitmap.getHeight());
                        DataVerify.getInstance().verifyPrint(bitmap.getHeight() * 4 / 3);
                        // save image
                        if (bitmapSaver == null) {
                            bitmapSaver = new SaveBitmap();
                        }

                        bitmapSaver.saveBmp(bitmap, "jpg" + index + ".bmp");
                        jpg_url = "/sdcard/com.android.cuppos_aidl/sign/sign/jpg" + index + ".bmp";
                        LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "path:" + jpg_url);

                        switch (bitmapLine.getPosition()) {
                            case 1://居中 center
                                param.setPrintAlign(1);
                                mPosPrinter.setParameters(param);
                                mPosPrinter.addBmpToCurCache(jpg_url);
                                break;
                            case 2://居右 right
                                param.setPrintAlign(2);
                                mPosPrinter.setParameters(param);
                                mPosPrinter.addBmpToCurCache(jpg_url);
                                break;
                            case 0:// 左 left
                                param.setPrintAlign(0);
                                mPosPrinter.setParameters(param);
                                mPosPrinter.addBmpToCurCache(jpg_url);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }else{

                PosPrinter.Parameters param = mPosPrinter.getParameters();
                switch (line.getType()) {
                    case 0:
                        TextPrintLine textLine = (TextPrintLine) line;

                        validateNull(textLine.getContent(),"print text");
                        validateMinNumber(textLine.getSize(),"text size",0);


                        LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "-------text size >>"+textLine.getSize());
                        // Set the size of the font
                        param.setFontSize(textLine.getSize());
                        DataVerify.getInstance().verifyPrint(textLine.getSize() * 4 / 3);
                        LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "bold" + " = " + textLine.isBold());
                        LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "italics" + "= " + textLine.isItalic());
                        // Is the font thickened or italicized?
                        if (textLine.isBold() && textLine.isItalic()) {
                            LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "加粗斜体 ");
                            LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "Bold italic ");

                            param.setFontEffet(3);
                        } else if (textLine.isBold() && !textLine.isItalic()) {
                            LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "加粗");
                            LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "bold");
                            param.setFontEffet(1);
                        } else if (textLine.isItalic() && !textLine.isBold()) {
                            LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "斜体");
                            LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "italic");
                            param.setFontEffet(2);
                        } else {
                            LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "正常");
                            LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "normal");
                            param.setFontEffet(0);
                        }

                        switch (textLine.getPosition()) {
                            case 1:
                                param.setPrintAlign(1);
                                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "center");
                                list_printData.add(mPosPrinter.new PrintData(param,true,textLine.getContent()));
                                break;
                            case 2:
                                param.setPrintAlign(2);
                                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "right");
                                list_printData.add(mPosPrinter.new PrintData(param,true,textLine.getContent()));
                                break;
                            case 0:
                            default:
                                param.setPrintAlign(0);
                                LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "left");
                                list_printData.add(mPosPrinter.new PrintData(param,true,textLine.getContent()));
                                break;
                        }


                        break;
                    case 1:
                        LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "-------Add JPG image data------");

                        BitmapPrintLine bitmapLine = (BitmapPrintLine) line;

                        validateNull(bitmapLine.getBitmap(),"print bitmap");

                        Bitmap bitmap = getFixedBitmap(bitmapLine.getBitmap());

                        LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "width:" + bitmap.getWidth() + " height:" + bitmap.getHeight());
                        DataVerify.getInstance().verifyPrint(bitmap.getHeight() * 4 / 3);
                        if (bitmapSaver == null) {
                            bitmapSaver = new SaveBitmap();
                        }


                        // In this mode the bitmap itself is queued, and no file is saved.
                        switch (bitmapLine.getPosition()) {
                            case 1://居中 center
                                param.setPrintAlign(1);
                                list_printData.add(mPosPrinter.new PrintData(param,bitmap));
                                break;
                            case 2://居右 right
                                param.setPrintAlign(2);
                                list_printData.add(mPosPrinter.new PrintData(param,bitmap));
                                break;
                            case 0:// 左 left
                                param.setPrintAlign(0);
                                list_printData.add(mPosPrinter.new PrintData(param,bitmap));
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }

            }
        } else {
            if (printType == 1) {
                switch (line.getType()) {
                    case 1:
                        LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "-------增加JPG图片数据------");
                        LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "-------Add JPG image data------");

                        BitmapPrintLine bitmapLine = (BitmapPrintLine) line;

                        validateNull(bitmapLine.getBitmap(),"print bitmap");

                        Bitmap bitmap = bitmapLine.getBitmap();
                        Bitmap fixedBitmap = getFixedBitmap(bitmap);


                        LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "图片宽:" + fixedBitmap.getWidth() + " 图片高:" + fixedBitmap.getHeight());
                        LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "width:" + fixedBitmap.getWidth() + " height:" + fixedBitmap.getHeight());
                        DataVerify.getInstance().verifyPrint(fixedBitmap.getHeight() * 4 / 3);
                        // Alignment is written into the shared printParams and stays in force for
                        // later lines until another line sets it.
                        int actualPosition = bitmapLine.getPosition();
                        if (1 == actualPosition) {
                            printParams.setAlign(1);
                        } else if (0 == actualPosition) {
                            printParams.setAlign(0);

                        } else if (2 == actualPosition) {
                            printParams.setAlign(2);
                        }

                        DataVerify.getInstance().verifyPrint(bitmap.getHeight());

                        PrintService.getInstance().addBmpToCurCache(bitmap, printParams);
                        break;
                    case 0:
                        TextPrintLine textLine = (TextPrintLine) line;

                        validateNull(textLine.getContent(),"print text");
                        validateMinNumber(textLine.getSize(),"text size",0);


                        LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "-------text size >>" + textLine.getSize());
                        DataVerify.getInstance().verifyPrint(textLine.getSize() * 4 / 3);
                        LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "bold" + " = " + textLine.isBold());
                        LogUtil.si(PrinterBinder.class, LogUtil.LOG_PRINT, "italics" + "= " + textLine.isItalic());
                        // Set the format from the size of the font
                        if (textLine.getSize() >= 24) {
                            if (textLine.isBold()) {
                                printParams.setFormat(12);
                            } else {
                                printParams.setFormat(2);
                            }
                        } else if (textLine.getSize() >= 18) {
                            if (textLine.isBold()) {
                                printParams.setFormat(11);
                            } else {
                                printParams.setFormat(1);
                            }
                        } else {
                            if (textLine.isBold()) {
                                printParams.setFormat(10);
                            } else {
                                printParams.setFormat(0);
                            }
                        }
                        int actualPosition1 = textLine.getPosition();
                        if (1 == actualPosition1) {
                            printParams.setAlign(1);
                        } else if (0 == actualPosition1) {
                            printParams.setAlign(0);

                        } else if (2 == actualPosition1) {
                            printParams.setAlign(2);
                        }
                        PrintService.getInstance().addTextToCurCache(textLine.getContent(), printParams);
                        break;
                    default:
                        break;
                }
            } else {
                //PrinterLayout
                if (printerLayout == null) {
                    printerLayout = new PrinterLayout(androidContext);
                }
                switch (line.getType()) {
                    case 1:
                        printerLayout.addBitmap((BitmapPrintLine) line);
                        break;
                    case 0:
                        printerLayout.addText((TextPrintLine) line);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    @JavascriptInterface
    public void beginPrint(@NonNull final OnPrinterListener printer_callback) {
        LogUtil.si(PrinterBinder.class,"printType:"+printType);
        try {
            // The battery check applies only to models whose name contains P8000 and that report a
            // battery. Below 15 the job is refused (14 refuses, 15 prints), the callback is not
            // stored, and error_info is null. Any exception from the check is swallowed and
            // printing goes ahead.
            if (Build.MODEL.contains("P8000") && ServiceManager.getInstence().getBattery() != null) {
                int batteryLevel = ServiceManager.getInstence().getBattery().getBatteryLevel();
                LogUtil.si(getClass(),"BatteryInfo:"+ServiceManager.getInstence().getBattery().toString());
                if (batteryLevel<15){
                    //The battery is too low to be printed.
                    printer_callback.onError(PRINTER_ERROR_LOW_BATTERY,null);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stored only after the battery check passes.
        this.printer_callback = printer_callback;
        if (printType == 0) {
            printerListener.onStart();
            mPosPrinter.setOnEventListener(mPrintEventListener);
            LogUtil.si(PrinterBinder.class,"list_printData size"+list_printData.size());
            LogUtil.si(PrinterBinder.class,"Property.getInstance().ifSupportPrintOptimization()："+Property.getInstance().ifSupportPrintOptimization());
            // The batch is added on every call. list_printData is emptied only by cleanCache, not
            // after it is sent.
            if(Property.getInstance().ifSupportPrintOptimization()){
                if (list_printData != null && list_printData.size() > 0){
                    mPosPrinter.addBatchDataToCache(list_printData);
                }
            }
            mPosPrinter.print();
        } else {
            if (printType == 1) {
                PrintService.getInstance().print(printer_callback);
            } else {
                // Rendering is asynchronous, and onStart fires only once a non-null bitmap has
                // been turned into raw bytes. A null bitmap or null bytes report
                // PRINTER_ERROR_OTHER through failure().
                printerLayout.viewToBitmap(new PrinterLayout.ViewToBitmapListener() {
                    @Override
                    public void success(Bitmap bitmap) {
                        if (bitmap == null) {
                            failure();
                            return;
                        }
                        // Kept for getPrintPixelHeight and set before the print starts.
                        printPixelheight = bitmap.getHeight();
                        LogUtil.se(getClass(), "printPixelheight:" + printPixelheight);
                        byte[] printbytes = SaveBitmap.bitmapToByteArray(bitmap, false);
                        if (printbytes != null) {
                            printerListener.onStart();
                            mPosPrinter.setOnEventListener(mPrintEventListener);

                            mPosPrinter.addRawDataToCache(printbytes);
                            mPosPrinter.print();
                        } else {
                            failure();
                        }
                    }

                    @Override
                    public void failure() {
                        printerListener.onError(PRINTER_ERROR_OTHER, "PrinterLayout get bitmap error!");
                    }
                });
            }
        }
    }

    /**
     * Description:Print string data
     *
     * @param str
     *            needs to be printed string data
     *
     *
     */
    @Deprecated
    @JavascriptInterface
    public void printText(@NonNull String str) {
        // Directly print text
        mPosPrinter.printText(str);
    }

    public int getPrintPixelHeight() {
        // Returns -1 outside layout typesetting, and 0 before the first layout print or after
        // cleanCache.
        if (printType == 2) {
            return printPixelheight;
        }
        return -1;
    }

    @JavascriptInterface
    public void PrintStep(int strength) throws Exception {
        mPosPrinter.setPrintCtrlFeed(strength);
    }

    @Deprecated
    @JavascriptInterface
    public int PrintStepI(int strength) throws Exception {
        return mPosPrinter.setPrintCtrlFeed(strength);
    }

    @Deprecated
    @JavascriptInterface
    public int PrintStepByBlackTag(int blackTag, int strength) {
        return mPosPrinter.setPrintCtrlFeed(blackTag,strength);
    }

    @Deprecated
    @JavascriptInterface
    public int PrintStepByBlackTagMax(int strength, int blackTag, int Max) {
        return mPosPrinter.setPrintCtrlFeed(strength,blackTag,Max);
    }

    public Bitmap getPrintBitmap() throws Exception{
        // Only layout typesetting can render a bitmap; other types throw.
        if (printType == 2) {
            if (printerLayout != null) {
                return printerLayout.viewToBitmap();
            }
        }else{
            throw new Exception("Not PRINTERLAYOUT_TYPESETTING, Do not support get Bitmap");
        }
        return null;
    }

    @JavascriptInterface
    public boolean queryIfHavePaper(){
        // Always queries printer 0, whichever printer selectPosPrinter opened.
        PosPrinterInfo info = new PosPrinterInfo();
        PosPrinter.getPrinterInfo(0, info);
        if (info.mHavePaper > 0){
            return true;
        }
        return false;
    }

    @JavascriptInterface
    public void refreshCallBack(OnPrinterListener callback){
        // Also replaces the callback for a job already in progress. Passing null stops further
        // notifications.
        printer_callback = callback;
    }
}
