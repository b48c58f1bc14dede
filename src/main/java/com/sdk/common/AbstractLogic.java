/*
 * Defines the singleton contract that the service layer drives: a concrete subclass must store
 * itself in ourInstance, and callers then reach it through getInstance. Besides forms, receipts,
 * cameras and the ECR lifecycle, it holds the ECR command and ECR result, which a request thread
 * and the logic layer both touch. lock and lockWithResult run caller code under the
 * implementation's own locking.
 */
package com.sdk.common;

import android.app.Activity;
import android.content.Context;

import com.sdk.common.entities.Option;
import com.sdk.common.messages.aria.commands.ItemParams;
import com.sdk.common.ui.FormResult;

import java.util.List;

public abstract class AbstractLogic {

    /**
     * Only subclasses can set this. Until one does, every getInstance call throws.
     */
    protected static AbstractLogic ourInstance;


    /**
     * Throws UnsupportedOperationException instead of returning null, so a call made before a
     * subclass has registered itself fails at once.
     */
    public static AbstractLogic getInstance() {
        if (ourInstance != null) {
            return ourInstance;
        }
        throw new UnsupportedOperationException();
    }

    public abstract void init(Activity activity, Context context, boolean terminalInit);

    public abstract void back();

    public abstract void start();

    public abstract void setLocationInfo(LocationFix locationFix);

    public abstract boolean isECR();

    public abstract void stop();

    public abstract void resume();

    public abstract void backPressed();

    public abstract FormResult showForm(int formId, List<Option> options, long timeout);

    public abstract void showForm(int formId);

    public abstract void showForm(int formId, boolean ins);

    public abstract void showFormAsync(int formId, List<Option> options);

    public abstract void removeCard(String cardId);

    public abstract void changeScreenshotEnable(boolean check);

    public abstract boolean openAllCameras();

    public abstract void closeAllCameras();

    public abstract void setECRCommand(ItemParams ecrCommand);

    public abstract void startECR();

    public abstract void stopECR();

    public abstract com.sdk.common.entities.TransactionResponse getECRResult();

    public abstract void setECRResult(com.sdk.common.entities.TransactionResponse result);

    public abstract void clearReceipt();

    public abstract void addReceipt(String data);

    public abstract String getReceipt();

    public abstract void resetApplication();

    public abstract void setResult(FormResult result);

    public abstract FormResult getResult();

    /**
     * Code passed to lock. CashboxService uses it to clear or reset the shared ECR command, result
     * and activity.
     */
    public interface LockAction {
        void run();
    }

    public abstract void lock(LockAction action);

    public abstract void setActivity(Activity activity);

    /**
     * Supplies a value computed inside lockWithResult. waitEcrResult uses it to read the ECR
     * result under the lock.
     */
    public interface ResultProvider<T> {
        T supply();
    }

    public abstract ItemParams getEcrCommand();

    public abstract <T> T lockWithResult(ResultProvider<T> provider);
}
