/*
 * Holds 33 string constants naming command kinds, each valued as its own name without the _COMMAND
 * suffix. Nothing here checks or maps them, so a value must match exactly the string it is
 * compared with.
 */
package com.sdk.common.messages.aria.common;

/**
 * Only static constants; the class is used without instances.
 */
public class CommandNames {

    public static final String LOAD_KEYS_COMMAND = "LOAD_KEYS";
    public static final String EXEC_FORM_COMMAND = "EXEC_FORM";
    public static final String READ_CARD_COMMAND = "READ_CARD";
    public static final String CHECK_FILES_COMMAND = "CHECK_FILES";
    public static final String REINIT_COMMAND = "REINIT";
    /**
     * The EMV values begin with BEGIN and COMPLETE, while END_TRX has no EMV in it.
     */
    public static final String BEGIN_EMV_TRX_COMMAND = "BEGIN_EMV_TRX";
    public static final String END_TRX_COMMAND = "END_TRX";
    public static final String PRINT_COMMAND = "PRINT";
    public static final String CONFIGURE_COMMAND = "CONFIGURE";
    public static final String COMPLETE_EMV_TRX_COMMAND = "COMPLETE_EMV_TRX";
    public static final String LOAD_KLK_COMMAND = "LOAD_KLK";
    public static final String SEND_CERT_COMMAND = "SEND_CERT";
    public static final String SET_CLOCK_COMMAND = "SET_CLOCK";
    public static final String ENTER_PIN_COMMAND = "ENTER_PIN";
    public static final String UPGRADE_SW_COMMAND = "UPGRADE_SW";
    public static final String IDLE_COMMAND = "IDLE";
    public static final String EXEC_FLOW_COMMAND = "EXEC_FLOW";
    public static final String CHECK_BIN_RANGE_COMMAND = "CHECK_BIN_RANGE";
    /**
     * Offline values put OFFLINE in the middle, e.g. BEGIN_OFFLINE_TRX and UPLOAD_OFFLINE_LOG.
     */
    public static final String BEGIN_OFFLINE_TRX_COMMAND = "BEGIN_OFFLINE_TRX";
    public static final String LOG_SAVE_TRX_COMMAND = "LOG_SAVE_TRX";
    public static final String LOG_SEARCH_COMMAND = "LOG_SEARCH";
    public static final String FINISH_COMMAND = "FINISH";
    public static final String UPLOAD_OFFLINE_LOG_COMMAND = "UPLOAD_OFFLINE_LOG";
    public static final String UPLOAD_OFFLINE_TRX_COMMAND = "UPLOAD_OFFLINE_TRX";
    public static final String RESET_OFFLINE_LOG_COMMAND = "RESET_OFFLINE_LOG";
    public static final String PRINT_OFFLINE_LOG_COMMAND = "PRINT_OFFLINE_LOG";
    public static final String SET_RCPT_COUNTER_COMMAND = "SET_RCPT_COUNTER";
    public static final String ECR_RESULT_COMMAND = "ECR_RESULT";
    public static final String NO_OP_COMMAND = "NO_OP";
    public static final String ENCRYPT_COMMAND = "ENCRYPT";
    public static final String DECRYPT_COMMAND = "DECRYPT";
    /**
     * The update value spells STOPLISTS in the plural and the check value below spells STOPLIST in
     * the singular; the strings must match exactly.
     */
    public static final String UPDATE_STOPLISTS_COMMAND = "UPDATE_STOPLISTS";
    public static final String CHECK_STOPLIST_COMMAND = "CHECK_STOPLIST";

}
