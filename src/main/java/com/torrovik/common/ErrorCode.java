/*
 * Defines error codes that pair a module with a numeric value and render both as one code string.
 * The common errors belong to MODULE_COMMON, and success() gives the code string for ERROR_OK.
 */
package com.torrovik.common;

public interface ErrorCode {
    ModuleCode getModuleCode();
    int getValue();
    String code();

    enum CommonError implements ErrorCode {
        ERROR_OK(0),
        ERROR_NO_MEMORY(1),
        ERROR_NO_SUPPORT(2),
        ERROR_INVALID_ARG(3),
        ERROR_PROCESSING(5),
        ERROR_USER_CANCELLED(2000),
        ERROR_USER_TIMEOUT(2002),
        ERROR_COMMAND_NOT_SUPPORTED(2010),
        ;

        private final int code;

        CommonError(int code) {
            this.code = code;
        }

        @Override
        public ModuleCode getModuleCode() {
            return ModuleCode.MODULE_COMMON;
        }

        @Override
        public int getValue() {
            return code;
        }

        @Override
        public String code() {
            // The module value times 1000 is added to the error value, so ERROR_USER_TIMEOUT gives
            // 0*1000+2002, which is "2002".
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }

        /**
         * This returns the bare value without the module offset.
         */
        public String getStringValue() {
            return String.valueOf(code);
        }
    }

    /**
     * Returns "0", since ERROR_OK is 0 in module 0.
     */
    static String success() {
        return CommonError.ERROR_OK.code();
    }
}
