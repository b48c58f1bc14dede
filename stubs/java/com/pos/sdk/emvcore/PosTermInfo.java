// Stand-in for the device SDK's terminal information record (codes and identity the EMV core
// puts into each transaction).
package com.pos.sdk.emvcore;

public class PosTermInfo {
    /** 9F1A, 5F2A, 5F36. */
    public byte[] TermCountryCode = {0x01, 0x56};
    public byte[] TransCurrCode = {0x01, 0x56};
    public byte TransCurrExp = 2;
    /** 9F35, 9F33, 9F40. */
    public byte TermType = 0x22;
    public byte[] TermCapab = {(byte) 0xE0, (byte) 0xF8, (byte) 0xC8};
    public byte[] TermAddCapab = {(byte) 0xF0, 0x00, (byte) 0xF0, (byte) 0xA0, 0x01};
    /** 9F1E, 9F1C, 9F16, 9F4E, 9F15 (ASCII, ASCII, ASCII, ASCII, BCD). */
    public byte[] IFDSerialNum = "00000001".getBytes();
    public byte[] TermId = "00000001".getBytes();
    public byte[] MerchId = "000000000000001".getBytes();
    public byte[] MerchName = "TEST MERCHANT".getBytes();
    public byte[] MerchCateCode = {0x00, 0x00};
}
