/*
 * Integer error code constants, each named after its own value. The list is not in numeric order;
 * for example, CODE_150 sits between CODE_107 and CODE_114.
 */
package com.sdk.common.ui;

/**
 * Error Codes
 *
 */

public class UiErrorCodes {

    /**
     * Each field is a compile-time constant, so it can serve as a switch case label. It is also
     * inlined into the code that uses it, so changing a value requires recompiling that code.
     */
    public static final int CODE_16 = 16;
    public static final int CODE_102 = 102;
    public static final int CODE_103 = 103;
    public static final int CODE_104 = 104;
    public static final int CODE_105 = 105;
    public static final int CODE_106 = 106;
    public static final int CODE_107 = 107;
    public static final int CODE_150 = 150;
    public static final int CODE_114 = 114;
    public static final int CODE_115 = 115;
    public static final int CODE_118 = 118;
    public static final int CODE_119 = 119;
    public static final int CODE_122 = 122;
    public static final int CODE_128 = 128;
    public static final int CODE_129 = 129;
    public static final int CODE_130 = 130;
    public static final int CODE_138 = 138;
    public static final int CODE_140 = 140;
    public static final int CODE_146 = 146;
    public static final int CODE_147 = 147;
    public static final int CODE_153 = 153;
    public static final int CODE_156 = 156;
    public static final int CODE_170 = 170;
    public static final int CODE_174 = 174;
    public static final int CODE_175 = 175;
    public static final int CODE_176 = 176;
    public static final int CODE_177 = 177;
    public static final int CODE_302 = 302;
    public static final int CODE_303 = 303;
    public static final int CODE_178 = 178;
    public static final int CODE_179 = 179;
    public static final int CODE_180 = 180;
    public static final int CODE_189 = 189;
    public static final int CODE_190 = 190;
    public static final int CODE_301 = 301;
    /**
     * Values range from 16 to 40005, and none equals the -1 that FormResult.getErrorCodeInt
     * returns for an unparsable code, so -1 never collides with an entry here.
     */
    public static final int CODE_8000 = 8000;
    public static final int CODE_10000 = 10000;
    public static final int CODE_10300 = 10300;
    public static final int CODE_10301 = 10301;
    public static final int CODE_10302 = 10302;
    public static final int CODE_10303 = 10303;
    public static final int CODE_10304 = 10304;
    public static final int CODE_10305 = 10305;
    public static final int CODE_10306 = 10306;
    public static final int CODE_10307 = 10307;
    /**
     * CODE_40000 through CODE_40005 form a run of six consecutive values, just as CODE_10300
     * through CODE_10307 form a run of eight.
     */
    public static final int CODE_40000 = 40000;
    public static final int CODE_40001 = 40001;
    public static final int CODE_40002 = 40002;
    public static final int CODE_40003 = 40003;
    public static final int CODE_40004 = 40004;
    public static final int CODE_40005 = 40005;
}
