/*
 * Carries an ECR operation request: operation, amount, currency and receipt number. Each value has
 * an ECR_ field and a matching I_ECR_ field, all written by Gson under their serialized names.
 * getSetVars mirrors the ECR_ values into the I_ECR_ fields and turns the non-null ones into
 * ActionStep variables, so the I_ fields hold the request values only after it runs. The copy
 * constructor copies all eight fields and leaves an empty message for a null source.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.ActionStep;

import java.util.ArrayList;
import java.util.List;

public class EcrOperation extends TerminalMessage {

    @Expose
    @SerializedName("ECR_OP")
    private String ecrOp;

    @Expose
    @SerializedName("I_ECR_OP")
    private String iEcrOp;

    @Expose
    @SerializedName("ECR_AMT")
    private String ecrAmt;

    @Expose
    @SerializedName("I_ECR_AMT")
    private String iEcrAmt;

    @Expose
    @SerializedName("ECR_CUR")
    private String ecrCur;

    @Expose
    @SerializedName("I_ECR_CUR")
    private String iEcrCur;

    @Expose
    @SerializedName("ECR_RNUM")
    private String ecrRnum;

    @Expose
    @SerializedName("I_ECR_RNUM")
    private String iEcrRnum;

    public EcrOperation() {
    }

    public EcrOperation(EcrOperation other) {
        if (other == null)
            return;

        this.commandId = other.commandId;
        this.errorCode = other.errorCode;
        this.MAC = other.MAC;
        this.terminalSN = other.terminalSN;
        this.ecrOp = other.ecrOp;
        this.iEcrOp = other.iEcrOp;
        this.ecrAmt = other.ecrAmt;
        this.iEcrAmt = other.iEcrAmt;
        this.ecrCur = other.ecrCur;
        this.iEcrCur = other.iEcrCur;
        this.ecrRnum = other.ecrRnum;
        this.iEcrRnum = other.iEcrRnum;
    }

    @Override
    public TerminalMessage copy() {
        return new EcrOperation(this);
    }

    public String getEcrOp() {
        return ecrOp;
    }

    public void setEcrOp(String ecrOp) {
        this.ecrOp = ecrOp;
    }

    public String getEcrAmt() {
        return ecrAmt;
    }

    public void setEcrAmt(String ecrAmt) {
        this.ecrAmt = ecrAmt;
    }

    /**
     * The currency accessors read and write ecrCur, the ECR_CUR field; the I_ECR_CUR value has its
     * own getIEcrCur and setIEcrCur.
     */
    public String getCurrency() {
        return ecrCur;
    }

    public void setCurrency(String currency) {
        this.ecrCur = currency;
    }

    public String getEcrRnum() {
        return ecrRnum;
    }

    public void setEcrRnum(String ecrRnum) {
        this.ecrRnum = ecrRnum;
    }

    public String getIEcrOp() {
        return iEcrOp;
    }

    public void setIEcrOp(String ecrOp) {
        this.iEcrOp = ecrOp;
    }

    public String getIEcrAmt() {
        return iEcrAmt;
    }

    public void setIEcrAmt(String ecrAmt) {
        this.iEcrAmt = ecrAmt;
    }

    public String getIEcrCur() {
        return iEcrCur;
    }

    public void setIEcrCur(String ecrCur) {
        this.iEcrCur = ecrCur;
    }

    public String getIEcrRnum() {
        return iEcrRnum;
    }

    public void setIEcrRnum(String ecrRnum) {
        this.iEcrRnum = ecrRnum;
    }

    // Copies the ECR values into their I_ fields and returns the non-null ones as variables.
    public List<ActionStep.Variable> getSetVars() {
        List<ActionStep.Variable> vars = new ArrayList<>();

        // Every I_ field is overwritten, including with null, so values set earlier through the I_
        // setters are lost.
        this.iEcrAmt = this.ecrAmt;
        this.iEcrCur = this.ecrCur;
        this.iEcrOp = this.ecrOp;
        this.iEcrRnum = this.ecrRnum;

        // Variables are added in the fixed order operation, amount, currency, receipt number, each
        // named with its I_ECR_ key; for example ecrOp "SALE" and ecrAmt "1000" with the rest null
        // yield two variables, I_ECR_OP=SALE then I_ECR_AMT=1000.
        if (this.getEcrOp() != null) {
            vars.add(new ActionStep.Variable(
                    "I_ECR_OP", this.getEcrOp()
            ));
        }
        if (this.getEcrAmt() != null) {
            vars.add(new ActionStep.Variable(
                    "I_ECR_AMT", this.getEcrAmt()
            ));
        }
        if (this.getCurrency() != null) {
            vars.add(new ActionStep.Variable(
                    "I_ECR_CUR", this.getCurrency()
            ));
        }
        if (this.getEcrRnum() != null) {
            vars.add(new ActionStep.Variable(
                    "I_ECR_RNUM", this.getEcrRnum()
            ));
        }
        // Empty list when all four ECR values are null.
        return vars;
    }
}
