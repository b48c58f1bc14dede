/*
 * Drives a printer through PosAccessoryManager. Callers queue text and bitmaps into a preparation
 * service, then print() registers an event listener and starts a thread that pulls chunks from the
 * shared PrintStack and sends each one as a numbered raw command. The listener counts replies
 * against the number of sends and reports at most one onFinish or onError, guarded by
 * claimCallback. A watchdog thread started after the last chunk finishes the job if replies stop
 * coming. cleanCache resets the queue, counters and flags before a new job, and printText and
 * printBmp skip the queue and send packages directly.
 */
package com.tormerix.printService;

import android.graphics.Bitmap;

import com.tormerix.aidl.OnPrinterListener;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.print.DataCollecter;
import com.tormerix.utils.BCDHelper;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.printer.PosPrinterInfo;
import com.pos.sdk.utils.PosByteArray;

public class PrintService {
    private  PosAccessoryManager mPosAccessoryManager;
    private PrintEventListener printEventListener = new PrintEventListener();
    private PosPrinterInfo posPrinterInfo = new PosPrinterInfo();
/**
 * Lazily created by getInstance and then shared by every caller.
 */
private static PrintService instance;
    public static final  int NORMALPRINTER = 0X01;  //通用型打印机
    public  static  final int DOCPRINTER = 4;
    int position = 0;
     /**
      * Set by the listener on any error status; the sending loop in print() stops when it sees it,
      * and only cleanCache clears it again.
      */
     volatile boolean exit = false;// 用来标记是否继续读取打印数据
    private PrintPrepareService service = null;
    private PrintParams printParams =null;
    private OnPrinterListener listener = null;
    private int printIndex = 0;
    volatile boolean printFinish = false;
 volatile boolean ifcallback = false;//是否已经回调，防止重复onError|onFinish
    /**
     * Incremented once per chunk sent by print(); the job counts as finished when callbacktime
     * catches up with it after printFinish is set.
     */
    volatile int printTime = 0;//打印次数
    volatile int callbacktime = 0;//回调次数
    /**
     * Being a byte, it wraps from 0xFF to 0x00 after 255 packages.
     */
    byte  pkgNum = 1;//打印包的编号,0x01-0xFF递增
    int printerType =NORMALPRINTER;
    /**
     * Applies the default parameters and sends gray level 1500 to the printer as soon as the
     * singleton is first created.
     */
    private  PrintService(){
        mPosAccessoryManager = PosAccessoryManager.getDefault();
        service =new PrintPrepareService();
        printParams =new PrintParams(1,0,10);
        setPrintGray(1500);
    }
    public static PrintService getInstance(){
    if(instance==null){
        instance = new PrintService();
    }
    return instance;
    }
    /**
     * Synchronized check-and-set: of the listener callbacks and the watchdog, only the first
     * caller gets true. Every later caller gets false until cleanCache clears ifcallback.
     */
    private synchronized boolean claimCallback(){
        if(ifcallback){
            return false;
        }
        ifcallback = true;
        return true;
    }
    public class PrintEventListener implements PosAccessoryManager.EventListener {

        @Override
        public void onError(PosAccessoryManager posAccessoryManager, int i, int i1) {
          LogUtil.si(PrintEventListener.class,LogUtil.LOG_PRINT,"onError "+ i + " "+ i1);
            // This stops the sending loop in print() and reports the error once.
            exit = true;
            // The listener is checked first so that the single callback slot is not used up when
            // nobody is listening.
            if (listener != null && claimCallback()) {
                listener.onError(-40005, "Other errors");
            }
        }

        @Override
        public void onInfo(PosAccessoryManager posAccessoryManager, int i, int i1) {
            LogUtil.si(PrintEventListener.class,LogUtil.LOG_PRINT,"onInfo "+ i + " "+ i1);
        }


        @Override
        public void onTransmitRawCmdRet(PosAccessoryManager posAccessoryManager, byte[] bytes) {
            LogUtil.si(PrintEventListener.class,LogUtil.LOG_PRINT,"onTransmitRawCmdRet "+ BCDHelper.hex2DebugHexString(bytes,bytes.length));
            // Replies of one byte or less are ignored and are not counted toward callbacktime.
            if(bytes.length>1){
                callbacktime++;
                LogUtil.si(PrintEventListener.class,LogUtil.LOG_PRINT,"printTime "+printTime);
                LogUtil.si(PrintEventListener.class,LogUtil.LOG_PRINT,"callbacktime "+callbacktime);
                // Bytes 5 and 6 carry the status. On success, finish is reported only when this
                // reply brings the count level with the sends and print() has flagged its last
                // chunk. For example, after three sends the third good reply triggers onFinish.
                if(bytes[5]==0x00&&bytes[6]==0x00){//打印参数返回正常
                    if(callbacktime==printTime&&printFinish&&claimCallback()){
                        mPosAccessoryManager.getSpVersion();
                        listener.onFinish();
                    }

                }else if(bytes[5]==(byte)0xFD &&bytes[6]==(byte)0xA7&&claimCallback()){//缺纸
                    LogUtil.si(PrintEventListener.class,LogUtil.LOG_PRINT,"缺纸");
                    LogUtil.si(PrintEventListener.class,LogUtil.LOG_PRINT,"Paper deficiency");
                    exit=true;
                    listener.onError(-40002, "Printer needs paper");
                }else if (bytes[5]==(byte)0xFD &&bytes[6]==(byte)0xA6&&claimCallback()){//过热
                    LogUtil.si(PrintEventListener.class,LogUtil.LOG_PRINT,"过热");
                    LogUtil.si(PrintEventListener.class,LogUtil.LOG_PRINT,"overheating");
                    exit=true;
                    listener.onError(-40003, "The printer is overheating");
                }else if (claimCallback()){
                    exit=true;
                    listener.onError(-40005, "Other errors");
                }
            }

        }
    }


    /**
     * Splits data into packages of DataCollecter.ONETIME*48 bytes, which is ONETIME dot rows of 48
     * bytes. The count rounds up, so 2.5 packages' worth of bytes become three
     * packages, the last one holding half a package.
     */
    private void printRowData(byte[] data){

        int number = (data.length+DataCollecter.ONETIME*48-1)/(DataCollecter.ONETIME*48);
        // Numbering restarts at 1 on every direct print call, independent of print().
        pkgNum = 1;
        for(int index= 0;index<number;index++){
            byte[] rowdata ;
            if(index==number-1){
                // The last package gets whatever remains. For example, 2.5 packages of data leaves
                // 2.5P − 2P = 0.5P bytes. Empty data gives number 0, and nothing is sent.
                rowdata = new byte[data.length -(DataCollecter.ONETIME*48)*(number-1)];
            }else{
                rowdata = new byte[(DataCollecter.ONETIME*48)];
            }
            System.arraycopy(data, (DataCollecter.ONETIME*48)*index, rowdata, 0, rowdata.length);
            // When the SP-number API exists, the command goes to port spNum-1; otherwise the plain
            // transmit call is used. print() and setPrintGray use the same split.
            if(Property.getInstance().isGetSpNumApiExist()){
                mPosAccessoryManager.transmitRawCmdEx(Property.getInstance().spNum-1, false, PrintCmd.getCmd((byte) 0x32, rowdata, pkgNum),new PosByteArray());
            }else{
                mPosAccessoryManager.transmitRawCmd(false, PrintCmd.getCmd((byte) 0x32, rowdata, pkgNum),new PosByteArray());
            }
            pkgNum++;
        }
    }


    /**
     * Must run before each new job, because exit, printFinish and ifcallback are only reset here.
     */
    public void cleanCache(){//清除缓存数据
        service.clean();
        PrintStack.getInstance().clear();
        printTime = 0;
        callbacktime = 0;
        exit=false;
        printFinish = false;
        ifcallback = false;
        // Re-registers the listener that setPrintGray unregistered, so replies are counted again.
        mPosAccessoryManager.registerListener(printEventListener);
    }
    public void setPrintGray(int gray){
        byte[] parm = new byte[4];
        parm[0] = 'A';
        parm[1] = 2;
        // The gray level is split high byte then low byte, so 1500 becomes 5 (1500/256) and 220
        // (1500%256).
        parm[2] = (byte)(gray/256);
        parm[3] = (byte)(gray%256);
        // The listener is detached while the gray command is sent, so its reply does not count as
        // a print reply.
        mPosAccessoryManager.unregisterListener(printEventListener);
        if(Property.getInstance().isGetSpNumApiExist()){
            mPosAccessoryManager.transmitRawCmdEx(Property.getInstance().spNum-1, true, PrintCmd.getCmdGray((byte) 0x31,parm ,(byte) 1),new PosByteArray());
        }else{
            mPosAccessoryManager.transmitRawCmd(true,PrintCmd.getCmdGray((byte) 0x31,parm ,(byte) 1),new PosByteArray());
        }
    }

    /**
     * Used by the add methods that take no parameters.
     */
    public void setPrintParams(PrintParams printParams){
        this.printParams = printParams;
    }
    public  void addTextToCurCache(String text){
        service.addText(text,printParams.DeepClone());
    }
    public  void addBmpToCurCache(Bitmap bmp){
        service.addBitmap(bmp, printParams.DeepClone());
    }
    public  void addTextToCurCache(String text,PrintParams printParams){
        service.addText(text,printParams.DeepClone());
    }
    public  void addBmpToCurCache(Bitmap bmp,PrintParams printParams){
        service.addBitmap(bmp, printParams.DeepClone());
    }
    public void print(OnPrinterListener listener){
    this.listener = listener;
    // onStart and doWork run on the caller's thread; only the sending happens on the new thread.
    listener.onStart();
    service.doWork();
    mPosAccessoryManager.registerListener(printEventListener);
        pkgNum = 1;//打印包的编号初始化
        new Thread(new Runnable() {
            @Override
            public void run() {

                printIndex = 0;
                // While the queue reports status 0 (not enough rows yet), this loop keeps polling
                // getPrintData until data is ready or exit is set.
                while (!exit) {

                    PrintStatusBean bean = PrintStack.getInstance().getPrintData();
                    LogUtil.si(getClass(),LogUtil.LOG_PRINT,"获取打印队列状态  "+bean.getStatus());

                    if (bean.getStatus() == 1) {
                        // The count goes up before the send, so a quick reply is compared against
                        // the updated total.
                        printTime++;
                        if(Property.getInstance().isGetSpNumApiExist()){
                            mPosAccessoryManager.transmitRawCmdEx(Property.getInstance().spNum-1, false, PrintCmd.getCmd((byte) 0x32, bean.getData(),pkgNum),new PosByteArray());
                        }else{
                            mPosAccessoryManager.transmitRawCmd(false, PrintCmd.getCmd((byte) 0x32, bean.getData(),pkgNum),new PosByteArray());
                        }
                        pkgNum++;
                    } else if (bean.getStatus() == 2) {
                        // Status 2 is the final chunk, and its data is null when nothing is left.
                        // A null chunk is neither counted nor sent.
                        if(bean.getData()!=null) {//有剩余的数据
                            printTime++;
                        }
                            // Set before the final send, so the reply to the last package can
                            // already trigger onFinish in the listener.
                            printFinish = true;
                            //异常检查线程，每500ms检测一次
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Watchdog. If all replies have arrived, or no new reply
                                    // arrives within a 500 ms interval, it calls onFinish unless
                                    // a result has already been reported.
                                    int callbacktime1= callbacktime;
                                    while (true) {
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        if (callbacktime == printTime) {
                                            break;
                                        }
                                        if (callbacktime == callbacktime1) {
                                            break;
                                        }
                                        callbacktime1 = callbacktime;
                                    }
                                    // Uses the same single slot as the listener, so if a reply has
                                    // already reported finish or an error, the watchdog does
                                    // nothing.
                                    if (claimCallback()) {
                                        mPosAccessoryManager.getSpVersion();
                                        PrintService.this.listener.onFinish();
                                    }
                                }
                            }).start();
                            if(bean.getData()!=null) {
                            if(Property.getInstance().isGetSpNumApiExist()){
                                mPosAccessoryManager.transmitRawCmdEx(Property.getInstance().spNum-1, false, PrintCmd.getCmd((byte) 0x32, bean.getData(),pkgNum),new PosByteArray());
                            }else{
                                mPosAccessoryManager.transmitRawCmd(false, PrintCmd.getCmd((byte) 0x32, bean.getData(),pkgNum),new PosByteArray());
                            }
                            pkgNum++;
                        }
                         // Ends the sending thread after the last chunk; from here only replies or
                         // the watchdog end the job.
                         break;
                    }
                }
            }
        }).start();
    }
    /**
     * Converts text to dot rows and sends it at once. It does not touch printTime or printFinish,
     * so these sends do not complete a print() job.
     */
    public void printText(String text,PrintParams printParams){
        byte[] rowData = DataCollecter.getTextPrintData(text,printParams);
        printRowData(rowData);
    }
    public void printBmp(Bitmap bitmap,PrintParams printParams){
        byte[] rowData = DataCollecter.getBmpPrintData(bitmap,printParams);
        printRowData(rowData);
    }
}
