/*
 * Queue of dot-row blocks, each row 48 bytes, that the print thread drains in chunks of
 * DataCollecter.ONETIME rows. add keeps running totals, and adding null marks the end of input.
 * getPrintData returns one of three results: a full chunk (status 1), the final remainder (status
 * 2), or nothing yet (status 0). CopyData moves a cursor (nowIndex, nowLine) across block
 * boundaries to fill each chunk. clear resets the cursor and totals for a new job.
 */
package com.tormerix.printService;

import com.tormerix.log.LogUtil;
import com.tormerix.print.DataCollecter;
import com.tormerix.utils.BCDHelper;

import java.util.ArrayList;

public class PrintStack extends ArrayList<PrintStackBean> {
    private static PrintStack instance;

    private PrintStack(){
    }
    public static PrintStack getInstance(){
        if(instance==null){
            instance = new PrintStack();

        }
        return instance;
    }
    /**
     * The cursor: nowIndex picks the block, and nowLine is the next unread row inside it.
     */
    private int nowIndex = 0;
    private int nowLine = 0;
    /**
     * totalIndex and totalLine count real blocks and their rows; usedLine counts rows already
     * handed out.
     */
    private int totalIndex = 0;
    private int totalLine = 0;
    private int usedLine = 0;
    int ReadyLine = 0; //点阵行的单位  一行连续48字节
    boolean TransmitFinish = false;//数据是否发送完毕
    /*描述：按照具体的info的内容copy出来
    *  参数：
    *      具体的info里边有行的信息，然后copy出n个点阵放在returnData里边，根据参数copyLine,
    *  队列中已无数据时返回null
    * */
    private byte[] CopyData(int copyLine){
        LogUtil.si(PrintStack.class, LogUtil.LOG_PRINT,"CopyData");
        LogUtil.si(PrintStack.class,LogUtil.LOG_PRINT,"copyLine "+copyLine);
        // The buffer holds exactly copyLine rows of 48 bytes; it is filled from one or more
        // blocks.
        byte[] returnData = new byte[48*copyLine];

        int copyedLine = 0;

        while(true){
            LogUtil.si(PrintStack.class,LogUtil.LOG_PRINT,"nowIndex "+nowIndex);
            LogUtil.si(PrintStack.class,LogUtil.LOG_PRINT,"nowLine "+nowLine);
           // Running past the list or reaching the null end marker returns null.
           if(size()<=nowIndex || get(nowIndex)==null)
               return null;
            PrintStackBean info = get(nowIndex);

            int leftLine = info.getLine() - nowLine;
            LogUtil.si(PrintStack.class,LogUtil.LOG_PRINT,"leftLine "+leftLine);
            // The current block is used up, so the cursor moves to the start of the next block.
            if(leftLine<=0){
                LogUtil.si(PrintStack.class,LogUtil.LOG_PRINT,"leftLine == 0 ");
                nowIndex++;
                nowLine = 0;
            }else if(leftLine>=copyLine-copyedLine){ //当前区域拷贝 ,然后清空当前的区域行，下标不动

                LogUtil.si(PrintStack.class,LogUtil.LOG_PRINT,"leftLine >= copyedLine");
                LogUtil.si(PrintStack.class,LogUtil.LOG_PRINT,"copyLine "+copyLine);
                LogUtil.si(PrintStack.class,LogUtil.LOG_PRINT,"copyedLine "+copyedLine);

                        System.arraycopy(info.getData(), 48 * nowLine, returnData, 48 * copyedLine + 0, 48 * (copyLine - copyedLine));
                usedLine+=(copyLine-copyedLine);
                nowLine+=(copyLine-copyedLine);

                break;
            }else if(leftLine<copyLine-copyedLine){
                LogUtil.si(PrintStack.class,LogUtil.LOG_PRINT,"leftLine < copyedLine");
                LogUtil.si(PrintStack.class,LogUtil.LOG_PRINT,"copyLine "+copyLine);
                LogUtil.si(PrintStack.class,LogUtil.LOG_PRINT,"copyedLine "+copyedLine);
                System.arraycopy(info.getData(),48*nowLine,returnData , 48 * copyedLine + 0, 48 * leftLine);
                usedLine+=leftLine;
                copyedLine+=leftLine;

                LogUtil.si(PrintStack.class,LogUtil.LOG_PRINT,"totalIndex "+totalIndex);
                if(nowIndex<totalIndex-1){
                    nowIndex++;

                }

                nowLine = 0;
            }

        }
        return returnData;
    }
    @Override
    public void clear() {
        super.clear();
        LogUtil.si(PrintStack.class,LogUtil.LOG_PRINT,"初始化打印队列");
        nowIndex = 0;
        nowLine = 0;
        totalIndex = 0;
        usedLine = 0;
        totalLine = 0;
        TransmitFinish =false;
    }

    @Override
    public synchronized boolean add(PrintStackBean info) {
        LogUtil.si(PrintStack.class,LogUtil.LOG_PRINT,"打印队列收到数据添加请求");

        if(info==null){
            TransmitFinish = true;

        }else{
            totalIndex++;
            LogUtil.si(PrintStack.class, LogUtil.LOG_PRINT, "添加" + info.getLine());
            LogUtil.si(PrintStack.class,LogUtil.LOG_PRINT,"添加"+BCDHelper.hex2DebugHexString(info.getData(),info.getData().length));
            totalLine+=info.getLine();
        }

        return super.add(info);
    }

    public synchronized PrintStatusBean getPrintData(){
        LogUtil.si(PrintStack.class,LogUtil.LOG_PRINT,"getPrintData");
        if(TransmitFinish){
            LogUtil.si(PrintStack.class,LogUtil.LOG_PRINT,"TransmitFinish "+TransmitFinish);
            LogUtil.si(PrintStack.class,LogUtil.LOG_PRINT,"totalLine "+totalLine);
            LogUtil.si(PrintStack.class,LogUtil.LOG_PRINT,"usedLine "+usedLine);
            // After the end marker, any remainder up to ONETIME rows goes out as the last chunk.
            // For example, with 100 rows added and 80 used, the 20 rows left are returned with
            // status 2 if ONETIME is at least 20.
            if(totalLine-usedLine<=DataCollecter.ONETIME){
                LogUtil.si(PrintStack.class,LogUtil.LOG_PRINT,"打印完成，返回最后数据");
                ReadyLine = totalLine-usedLine;
                return new PrintStatusBean( CopyData(ReadyLine),2);
            }else{
                LogUtil.si(PrintStack.class,LogUtil.LOG_PRINT,"返回一次打印的数据");
                ReadyLine = DataCollecter.ONETIME;
                return new PrintStatusBean(CopyData(ReadyLine),1);
            }

        }else{//检索队首有没有数据
            LogUtil.si(PrintStack.class,LogUtil.LOG_PRINT,"TransmitFinish "+TransmitFinish);
            LogUtil.si(PrintStack.class,LogUtil.LOG_PRINT,"usedLine "+usedLine);
            // Before the end marker, a chunk goes out only once ONETIME unread rows exist;
            // otherwise status 0 tells the caller to poll again.
            if(totalLine-usedLine>=DataCollecter.ONETIME&&size()>=1){//可以返回
                LogUtil.si(PrintStack.class,LogUtil.LOG_PRINT,"返回打印数据及状态");
                ReadyLine = DataCollecter.ONETIME;
                return new PrintStatusBean(CopyData(ReadyLine),1);
            }else{
                LogUtil.si(PrintStack.class,LogUtil.LOG_PRINT,"所有行数减去使用行数不满足返回条件，返回PRE状态");
                return new PrintStatusBean(null,0);
            }
        }
    }
}
