/*
 * Turns TLV-encoded terminal parameters into EMV kernel records: AIDs for the contact and
 * contactless kernels, RSA or SM CA public keys, and a card-BIN exception list. A shared static
 * PosEmvCoreManager, created and initialised by getInstance, receives every add and delete call,
 * so getInstance must run before any other method. Each loader walks the input as (tag, value
 * offset, value length) triples, fills one parameter object field by field, adds fixed defaults
 * and then registers the object. Contactless records and CAPKs also go to PiccParam, but only when
 * overseas cards are supported.
 */
package com.tormerix.utils;

import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.bw.jni.PiccParam;
import com.bw.jni.entity.PiccAid;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvSmCapk;

/**
 * Holds no per-instance state; the singleton and the EMV core handle are both static fields.
 */
public class LoadParamManage {

	/**
	 * Lazily created by getInstance and never reset, so all callers share one instance.
	 */
	private static LoadParamManage loadParam = null;

	/**
	 * Returns the shared instance. On the first call it also binds the default EMV core and runs
	 * its environment init, which every loader and delete method depends on.
	 */
	public static LoadParamManage getInstance() {
		if (loadParam == null) {
			loadParam = new LoadParamManage();
		}

		// Checked apart from the singleton so that EmvEnvInit runs once, when the core handle is
		// first bound, and not on every later call.
		if (mPosEmv == null) {

			mPosEmv = PosEmvCoreManager.getDefault();

			mPosEmv.EmvEnvInit();

		}

		return loadParam;

	}

	/**
	 * Shared EMV kernel handle. It is null until getInstance runs, and every add and delete call
	 * goes through it.
	 */
	private static PosEmvCoreManager mPosEmv = null;



	/**
	 * Load AID parameters (contactless and contact)
	 * @param data
	 * @param len
	 * @param tagValueCUP
	 * @param tagValueVISA
	 * @param tagValueNoCUPNoVISA
	 * @return		the status of the loading result
	 */
	public int LoadAIDParam(byte[] data, int len, byte[] tagValueCUP, byte[] tagValueVISA,byte[] tagValueNoCUPNoVISA) {

		LogUtil.si(LoadParamManage.class, "AID[" + len + "]" + BCDHelper.hex2DebugHexString(data,len));

		// The contactless status is discarded, so the caller gets only the contact kernel's
		// result.
		LoadContactlessAIDParam(data, len, tagValueVISA);

		// 加载接触式参数
		return LoadContactAIDParam(data, len, tagValueCUP,tagValueNoCUPNoVISA);
	}

	/**

	 * 载入非接AID参数
	 * @param data
	 * @param len
	 * @param tagValue	终端性能（9F33），3字节
	 * @return
	 */
	public int LoadContactlessAIDParam(byte[] data, int len, byte[] tagValue) {

		LogUtil.si(LoadParamManage.class,
				"AID[" + len + "]" + BCDHelper.hex2DebugHexString(data,len));

		// 加载非接触参数
		PiccAid appParam = new PiccAid();
		// i is the offset of the next TLV in data. Each pass jumps it to the end of the value just
		// read, and the loop stops once i reaches len.
		int i = 0;
		while (true) {
			if (i >= len) {
				break;
			}
			// From how it is used below, tagInfo holds the tag, the value's offset in data and the
			// value's length. Anything else aborts the whole load with -1.
			int[] tagInfo = AppUtil.TLVParse_new(data, i);
			if ((tagInfo == null) || (tagInfo.length != 3)) {
				return -1; // TLV parse border error
			}
			// Rejects a value that runs past the end of the array before it is copied. This stops
			// arraycopy from throwing on a truncated record.
			if (data.length < (tagInfo[1] + tagInfo[2])) {
				return -1; // TLV parse border error
			}
			byte[] buffer = new byte[tagInfo[2]];
			System.arraycopy(data, tagInfo[1], buffer, 0, tagInfo[2]);
			// Tags not listed are skipped without error; only their bytes are stepped over.
			switch (tagInfo[0]) {
				case 0x9F06: // AID
					// Byte-array fields are checked with fitsInto before copying, so an oversized
					// value fails the whole load instead of throwing.
					if (!fitsInto(appParam.AID, 0, tagInfo[2])) {
						return -1;
					}
					System.arraycopy(buffer, 0, appParam.AID, 0, tagInfo[2]);
					appParam.AidLen = (byte) tagInfo[2];
					break;
				case 0x9F09: // Version
				case 0x9F08:
					if (!fitsInto(appParam.Version, 0, tagInfo[2])) {
						return -1;
					}
					System.arraycopy(buffer, 0, appParam.Version, 0, tagInfo[2]);
					break;
				case 0xDF01: // SelFlag
					// Reads only the first value byte, so the value must be at least one byte
					// long.
					appParam.SelFlag = buffer[0];
					break;
				case 0x97: // TDOL
					// DOL fields keep their length in byte 0 and the data from byte 1 on, hence
					// offset 1. For a 32-byte field, at most 31 data bytes fit.
					if (!fitsInto(appParam.tDOL, 1, tagInfo[2])) {
						return -1;
					}
					appParam.tDOL[0] = (byte) tagInfo[2];
					System.arraycopy(buffer, 0, appParam.tDOL, 1, tagInfo[2]);
					break;
				case 0x9F1B: // FloorLimit
					// The floor limit's digit string is read as hex. Bytes 00 00 27 10 give
					// "00002710", which parses to 10000.
					String TermFloorLimit = BCDHelper.bcdToString(buffer, 0, tagInfo[2]);
					appParam.FloorLimit = Long.parseLong(TermFloorLimit, 16);
					LogUtil.si(LoadParamManage.class, "[0x9F1B]" + appParam.FloorLimit);
					break;
				case 0xDF20: // ContactlessTransMoneyLimit
					// Unlike the floor limit, the amount limits are parsed as decimal. Bytes 00 00
					// 00 01 00 00 give "000000010000", which is 10000. A non-decimal digit throws
					// NumberFormatException.
					String ContactlessTransMoneyLimit = BCDHelper.bcdToString(buffer, 0, tagInfo[2]);
					appParam.IfContactlessTransMoneyLimitExist = (byte) 0x01;
					appParam.ContactlessTransMoneyLimit = Long.parseLong(ContactlessTransMoneyLimit);
					LogUtil.si(LoadParamManage.class, "[0xDF20]" + appParam.ContactlessTransMoneyLimit);
					break;
				case 0xDF19: // ContactlessOfflineTransMoneyLimit
					String ContactlessOfflineTransMoneyLimit = BCDHelper.bcdToString(buffer, 0, tagInfo[2]);
					appParam.IfContactlessOfflineTransMoneyLimitExist = (byte) 0x01;
					appParam.ContactlessOfflineTransMoneyLimit = Long.parseLong(ContactlessOfflineTransMoneyLimit);

					LogUtil.si(LoadParamManage.class,
							"[0xDF19]" + appParam.ContactlessOfflineTransMoneyLimit);
					break;
				case 0xDF21: // TermDoCvmMoneyLimit
					String TermDoCvmMoneyLimit = BCDHelper.bcdToString(buffer, 0, tagInfo[2]);
					appParam.IfTermDoCvmMoneyLimitExist = (byte) 0x01;
					appParam.TermDoCvmMoneyLimit = Long.parseLong(TermDoCvmMoneyLimit);

					LogUtil.si(LoadParamManage.class, "[0xDF21]" + appParam.TermDoCvmMoneyLimit);
					break;
				case 0xDF11: // TACDefault
					if (!fitsInto(appParam.TACDefault, 0, tagInfo[2])) {
						return -1;
					}
					System.arraycopy(buffer, 0, appParam.TACDefault, 0, tagInfo[2]);
					break;
				case 0xDF12: // TACOnline
					if (!fitsInto(appParam.TACOnline, 0, tagInfo[2])) {
						return -1;
					}
					System.arraycopy(buffer, 0, appParam.TACOnline, 0, tagInfo[2]);
					break;
				case 0xDF13: // TACDenial
					if (!fitsInto(appParam.TACDenial, 0, tagInfo[2])) {
						return -1;
					}
					System.arraycopy(buffer, 0, appParam.TACDenial, 0, tagInfo[2]);
					break;
				case 0xDF14: // DDOL
					if (!fitsInto(appParam.dDOL, 1, tagInfo[2])) {
						return -1;
					}
					appParam.dDOL[0] = (byte) tagInfo[2];
					System.arraycopy(buffer, 0, appParam.dDOL, 1, tagInfo[2]);
					break;
				case 0xDF15: // Threshold
					// The threshold is parsed as hex, like the floor limit.
					String Threshold = BCDHelper.bcdToString(buffer, 0, tagInfo[2]);
					appParam.Threshold = Long.parseLong(Threshold, 16);
					LogUtil.si(LoadParamManage.class, "[0xDF15]" + appParam.Threshold);
					break;
				case 0xDF16: // MaxTargetPer
					String MaxTargetPer = BCDHelper.bcdToString(buffer, 0, tagInfo[2]);
					// Parsed as a decimal byte, so BCD 0x50 gives 50, and any value above 127
					// throws NumberFormatException.
					appParam.MaxTargetPer = Byte.parseByte(MaxTargetPer);
					break;
				case 0xDF17: // TargetPer
					String TargetPer = BCDHelper.bcdToString(buffer, 0, tagInfo[2]);
					appParam.TargetPer = Byte.parseByte(TargetPer);
					break;
				case 0xDF18: // OnlinePinSpt
					appParam.OnlinePinSpt = buffer[0];
					break;
				case 0xDF8119: //NoCVM
					// Fixed-size fields such as NoCVM, Capability, TTQ, DF8B02 and TMRD take at
					// most their own width and drop extra bytes. For example, a 6-byte 9F66 keeps
					// only its first 4 bytes.
					if (tagInfo[2] > 1) {
						System.arraycopy(buffer, 0, appParam.NoCVM, 0, 1);
					} else {
						System.arraycopy(buffer, 0, appParam.NoCVM, 0, tagInfo[2]);
					}

					appParam.useNoCVM = (byte) 0x01;
					LogUtil.si(LoadParamManage.class,
							"[0xDF8119]" + BCDHelper.bcdToString(buffer, 0, tagInfo[2]));
					break;
				// The 9F33 value from the TLV is used only when the property allows per-AID
				// capability, and a valid tagValue argument later overwrites it.
				case 0x9F33: //Termial Capability
					if (Property.getInstance().ifSupportSetAidCapability()) {
						if (tagInfo[2] > 3) {
							System.arraycopy(buffer, 0, appParam.Capability, 0, 3);
						} else {
							System.arraycopy(buffer, 0, appParam.Capability, 0, tagInfo[2]);
						}

						appParam.useTC = (byte) 0x01;
						LogUtil.si(LoadParamManage.class,
								"[0x9F33]" + BCDHelper.bcdToString(buffer, 0, tagInfo[2]));
					}
					break;
				case 0x9F66: //Terminal transaction attributes
					if (tagInfo[2] > 4) {
						System.arraycopy(buffer, 0, appParam.TTQ, 0, 4);
					} else {
						System.arraycopy(buffer, 0, appParam.TTQ, 0, tagInfo[2]);
					}

					appParam.useTTQ = (byte) 0x01;
					LogUtil.si(LoadParamManage.class,
							"[0x9F66]" + BCDHelper.bcdToString(buffer, 0, tagInfo[2]));
					break;
				case 0xDF8B02: //CUP terminal configuration
					if (tagInfo[2] > 4) {
						System.arraycopy(buffer, 0, appParam.DF8B02, 0, 4);
					} else {
						System.arraycopy(buffer, 0, appParam.DF8B02, 0, tagInfo[2]);
					}

					appParam.useDF8B02 = (byte) 0x01;
					LogUtil.si(LoadParamManage.class,
							"[0xDF8B02]" + BCDHelper.bcdToString(buffer, 0, tagInfo[2]));
					break;
				case 0x9F1D: //TMRD
					if (tagInfo[2] > 8) {
						System.arraycopy(buffer, 0, appParam.TMRD, 0, 8);
					} else {
						System.arraycopy(buffer, 0, appParam.TMRD, 0, tagInfo[2]);
					}

					appParam.useTMRD = (byte) 0x01;
					LogUtil.si(LoadParamManage.class,
							"[0x9F1D]" + BCDHelper.bcdToString(buffer, 0, tagInfo[2]));
					break;
				// Tag 9F7B turns on all three EC flags and stores its value, parsed as decimal.
				case 0x9F7B: //Emergency transaction threshold TTL
					String ectttl = BCDHelper.bcdToString(buffer, 0, tagInfo[2]);
					appParam.ucECTSIFlg = (byte) 0x01;
					appParam.ucECTSIVal = (byte) 0x01;
					appParam.ucECTTLFlg = (byte) 0x01;
					appParam.ulECTTLVal = Long.parseLong(ectttl);

					LogUtil.si(LoadParamManage.class, "[0x9F7B]" + appParam.ulECTTLVal);
					break;
			}

			// Steps to the end of the current value so the next parse starts at the following tag.
			i = tagInfo[1] + tagInfo[2];
		}

		// These checks and the least transaction limit are set to fixed values whatever the TLV
		// held. The AID-init flag is raised even when the record is not saved below.
		appParam.RandTransSel = (byte) 0x01;
		appParam.VelocityCheck = (byte) 0x01;
		appParam.FloorLimitCheck = (byte) 0x01;
		appParam.TermLeastTransLimit = 10000;
		GlobalTransData.getInstance().setAidInit(true);


		// 仅在支持境外卡时保存非接AID参数
		if(Property.getInstance().isIfSupportOverseaCards()) {
			// A caller-supplied 3-byte capability takes priority over any 9F33 in the TLV, because
			// it is copied after parsing. Other lengths and null are ignored.
			if (tagValue != null && tagValue.length == 3) {
				if(Property.getInstance().ifSupportSetAidCapability()) {
					appParam.useTC = (byte) 0x01;
					System.arraycopy(tagValue, 0, appParam.Capability, 0, 3);           //终端性能（9F33）由终端决定
					LogUtil.si(LoadParamManage.class, "appParam.useTC:" + appParam.useTC);
					LogUtil.si(LoadParamManage.class, "appParam.Capability:" + BCDHelper.bcdToString(appParam.Capability, 0, appParam.Capability.length));
				}
			}
			LogUtil.si(LoadParamManage.class, "save aidParam");
			LogUtil.si(LoadParamManage.class, "appParam " + "contactless" + ":"+ appParam.toString());
			// Registration happens only inside the overseas-card branch. In every other case the
			// parsed contactless record is dropped, yet 0 is still returned.
			PiccParam.getInstance().PiccAddAid(appParam);
		}
		return 0;
	}

	/**
	 * Load contact AID parameters
	 */
	public int LoadContactAIDParam(byte[] data, int len, byte[] tagValueCUP, byte[] tagValueNoCUPNoVISA) {
		LogUtil.si(LoadParamManage.class,
				"AID[" + len + "]" + BCDHelper.hex2DebugHexString(data,len));
		// 设置交易参数
		PosEmvAppList emvParam = new PosEmvAppList();
		// Same TLV walk as the contactless loader, but the result fills PosEmvAppList, whose
		// amount fields are int.
		for (int i = 0; i < len;) {
			int[] tagInfo = AppUtil.TLVParse_new(data, i);
			if ((tagInfo == null) || (tagInfo.length != 3)) {
				return -1; // TLV parse border error
			}
			if (data.length < (tagInfo[1] + tagInfo[2])) {
				return -1; // TLV parse border error
			}
			byte[] buffer = new byte[tagInfo[2]];
			System.arraycopy(data, tagInfo[1], buffer, 0, buffer.length);
			// Values are copied using buffer.length, which equals tagInfo[2], so both sizes mean
			// the same thing.
			switch (tagInfo[0]) {
			case 0x9F06: // AID
				if (!fitsInto(emvParam.AID, 0, buffer.length)) {
					return -1;
				}
				System.arraycopy(buffer, 0, emvParam.AID, 0, buffer.length);
				emvParam.AidLen = (byte) tagInfo[2];
				break;
			case 0x9F09: // Version
			case 0x9F08:
				if (!fitsInto(emvParam.Version, 0, buffer.length)) {
					return -1;
				}
				System.arraycopy(buffer, 0, emvParam.Version, 0, buffer.length);
				break;
			case 0xDF01: // SelFlag
				emvParam.SelFlag =  buffer[0];
				break;
			case 0x97: // TDOL
				if (!fitsInto(emvParam.tDOL, 1, tagInfo[2])) {
					return -1;
				}
				emvParam.tDOL[0] = (byte) tagInfo[2];
				System.arraycopy(buffer, 0, emvParam.tDOL, 1, tagInfo[2]);
				break;
			case 0x9F1B: // FloorLimit
				String TermFloorLimit = BCDHelper.bcdToString(buffer, 0, tagInfo[2]);
				// Parsed as hex into a long, then capped because the field is int. For example,
				// "FFFFFFFF" gives 4294967295, which is stored as 2147483647.
				long  FloorLimit = Long.parseLong(TermFloorLimit, 16);
				if(FloorLimit > Integer.MAX_VALUE){
					emvParam.FloorLimit  = Integer.MAX_VALUE;
				}else{
					emvParam.FloorLimit = (int) FloorLimit;
				}

				LogUtil.si(LoadParamManage.class, "[0x9F1B]" + emvParam.FloorLimit);
				break;
			case 0xDF20: // ContactlessTransMoneyLimit
				String ContactlessTransMoneyLimit = BCDHelper.bcdToString(buffer, 0, tagInfo[2]);
				emvParam.IfContactlessTransMoneyLimitExist = (byte) 0x01;
				// Decimal amounts above Integer.MAX_VALUE are capped, not wrapped. The same cap is
				// used for the offline, CVM, threshold and EC limits below.
				long  Limit = Long.parseLong(ContactlessTransMoneyLimit);
				if(Limit > Integer.MAX_VALUE){
					emvParam.ContactlessTransMoneyLimit  = Integer.MAX_VALUE;
				}else{
					emvParam.ContactlessTransMoneyLimit = (int) Limit;
				}

				LogUtil.si(LoadParamManage.class, "[0xDF20]" + emvParam.ContactlessTransMoneyLimit);
				break;
			case 0xDF19: // ContactlessOfflineTransMoneyLimit
				String ContactlessOfflineTransMoneyLimit = BCDHelper.bcdToString(buffer, 0, tagInfo[2]);
				emvParam.IfContactlessOfflineTransMoneyLimitExist = (byte) 0x01;

				long  OfflineTransMoneyLimit = Long.parseLong(ContactlessOfflineTransMoneyLimit);
				if(OfflineTransMoneyLimit > Integer.MAX_VALUE){
					emvParam.ContactlessOfflineTransMoneyLimit  = Integer.MAX_VALUE;
				}else{
					emvParam.ContactlessOfflineTransMoneyLimit = (int) OfflineTransMoneyLimit;
				}

				LogUtil.si(LoadParamManage.class,
						"[0xDF19]" + emvParam.ContactlessOfflineTransMoneyLimit);
				break;
			case 0xDF21: // TermDoCvmMoneyLimit
				String TermDoCvmMoneyLimit = BCDHelper.bcdToString(buffer, 0, tagInfo[2]);
				emvParam.IfTermDoCvmMoneyLimitExist = (byte) 0x01;
				long  DoCvmMoneyLimit = Long.parseLong(TermDoCvmMoneyLimit);
				if(DoCvmMoneyLimit > Integer.MAX_VALUE){
					emvParam.TermDoCvmMoneyLimit  = Integer.MAX_VALUE;
				}else{
					emvParam.TermDoCvmMoneyLimit = (int) DoCvmMoneyLimit;
				}
				LogUtil.si(LoadParamManage.class, "[0xDF21]" + emvParam.TermDoCvmMoneyLimit);
				break;
			case 0xDF11: // TAC_Default
				if (!fitsInto(emvParam.TACDefault, 0, tagInfo[2])) {
					return -1;
				}
				System.arraycopy(buffer, 0, emvParam.TACDefault, 0, tagInfo[2]);
				break;
			case 0xDF12: // TAC_Online
				if (!fitsInto(emvParam.TACOnline, 0, tagInfo[2])) {
					return -1;
				}
				System.arraycopy(buffer, 0, emvParam.TACOnline, 0, tagInfo[2]);
				break;
			case 0xDF13: // TAC_Denial
				if (!fitsInto(emvParam.TACDenial, 0, tagInfo[2])) {
					return -1;
				}
				System.arraycopy(buffer, 0, emvParam.TACDenial, 0, tagInfo[2]);
				break;
			case 0xDF14: // DDOL
				if (!fitsInto(emvParam.dDOL, 1, tagInfo[2])) {
					return -1;
				}
				emvParam.dDOL[0] = (byte) tagInfo[2];
				System.arraycopy(buffer, 0, emvParam.dDOL, 1, tagInfo[2]);
				break;
			// The threshold is hex-parsed like the floor limit and then capped to int.
			case 0xDF15:
				String Threshold = BCDHelper.bcdToString(buffer, 0, tagInfo[2]);
				long  Limit1 = Long.parseLong(Threshold, 16);
				if(Limit1 > Integer.MAX_VALUE){
					emvParam.Threshold  = Integer.MAX_VALUE;
				}else{
					emvParam.Threshold = (int) Limit1;
				}

				LogUtil.si(LoadParamManage.class, "[0xDF15]" + emvParam.Threshold);
				break;
			case 0xDF16: // MaxTargetPer
				String MaxTargetPer = BCDHelper.bcdToString(buffer, 0, tagInfo[2]);
				emvParam.MaxTargetPer = Byte.parseByte(MaxTargetPer);
				break;
			case 0xDF17: // TargetPer
				String TargetPer = BCDHelper.bcdToString(buffer, 0, tagInfo[2]);
				emvParam.TargetPer = Byte.parseByte(TargetPer);
				break;
			case 0xDF18: // OnlinePinSpt
				emvParam.OnlinePinSpt = buffer[0];
				break;
			case 0x9F7B: //Emergency transaction threshold TTL

				String ectttl = BCDHelper.bcdToString(buffer, 0, tagInfo[2]);
				emvParam.ucECTSIFlg = (byte) 0x01;
				emvParam.ucECTSIVal = (byte) 0x01;
				emvParam.ucECTTLFlg = (byte) 0x01;

				long  MoneyLimit = Long.parseLong(ectttl);
				if(MoneyLimit > Integer.MAX_VALUE){
					emvParam.ulECTTLVal  = Integer.MAX_VALUE;
				}else{
					emvParam.ulECTTLVal = (int) MoneyLimit;
				}

				LogUtil.si(LoadParamManage.class, "[0x9F7B]" + emvParam.ulECTTLVal);
				break;
			// Only the first 3 value bytes are used. The value is ignored unless per-AID
			// capability is allowed.
			case 0x9F33:  //Termial Capability
				if (Property.getInstance().ifSupportSetAidCapability()) {
					if (tagInfo[2] > 3) {
						System.arraycopy(buffer, 0, emvParam.Capability, 0, 3);
					} else {
						System.arraycopy(buffer, 0, emvParam.Capability, 0, tagInfo[2]);
					}

					emvParam.useTC = (byte) 0x01;
					LogUtil.si(LoadParamManage.class, "[0x9F33]" + BCDHelper.bcdToString(buffer, 0, tagInfo[2]));
				}

				break;
			}
			i = tagInfo[1] + tagInfo[2];
		}

		// Same fixed defaults as the contactless path. The init flag is set before the record is
		// added, even if the add then fails.
		emvParam.RandTransSel = (byte) 0x01;
		emvParam.VelocityCheck = (byte) 0x01;
		emvParam.FloorLimitCheck = (byte) 0x01;
		emvParam.TermLeastTransLimit = 10000;
		GlobalTransData.getInstance().setAidInit(true);

		// 附加终端性能（ExCapability），5字节
		if (tagValueNoCUPNoVISA != null && tagValueNoCUPNoVISA.length == 5) {
			// A 5-byte additional-capability value is written only with the matching property. It
			// switches on useATC, and other lengths are ignored.
			if(Property.getInstance().ifSupportSetAidExCapability()) {
				emvParam.useATC = (byte) 0x01;
				System.arraycopy(tagValueNoCUPNoVISA, 0, emvParam.ExCapability, 0, 5);
				LogUtil.si(LoadParamManage.class, "appParam.useATC:" + emvParam.useATC);
				LogUtil.si(LoadParamManage.class, "appParam.ExCapability:" + BCDHelper.bcdToString(emvParam.ExCapability, 0, emvParam.ExCapability.length));
			}


		}
		// 终端性能（9F33），3字节
		if (tagValueCUP != null && tagValueCUP.length == 3) {
			// The caller's 3-byte CUP capability overrides any 9F33 parsed from the TLV, because
			// it is applied last.
			if(Property.getInstance().ifSupportSetAidCapability()) {
				emvParam.useTC = (byte) 0x01;
				System.arraycopy(tagValueCUP, 0, emvParam.Capability, 0, 3);            //终端性能（9F33）由终端决定
				LogUtil.si(LoadParamManage.class, "appParam.useTC:" + emvParam.useTC);
				LogUtil.si(LoadParamManage.class, "appParam.Capability:" + BCDHelper.bcdToString(emvParam.Capability, 0, emvParam.Capability.length));
			}
		}

		// 导入AID 参数
		LogUtil.si(LoadParamManage.class, "save aidParam");
		LogUtil.si(LoadParamManage.class, "appParam " + "contact" + ":"+ emvParam.toString());
		// The kernel's return code becomes the method's result and is also what
		// LoadAIDParam(byte[]...) reports.
		int ret = mPosEmv.EmvAddTermSptApp(emvParam);
		return ret;

	}

	/**
	 * Load AID parameters
	 */
	public int LoadAIDParam(PosEmvAppList param) {
		// Passes a prepared record straight to the kernel without any TLV parsing or defaults.
		int ret = mPosEmv.EmvAddTermSptApp(param);
		return ret;
	}

	/**
	 * 载入CAPK密钥
	 * @param data
	 * @param len
	 * @return
	 */
	public int LoadCAPKParam(byte[] data, int len) {

		LogUtil.si(LoadParamManage.class,
				"CAPK[" + len + "]" + BCDHelper.hex2DebugHexString(data,len));

		// Same TLV walk as the AID loaders, but it uses the short-based parser, so tags and
		// lengths come back as shorts.
		int i = 0;
		PosEmvCapk logic = new PosEmvCapk();
		new PosEmvCapk();
		while (true) {
			if (i >= len) {
				break;
			}
			// Returns tag, offset and length as shorts; the cases below cast their tag constants
			// to short to match.
			short[] tagInfo = AppUtil.TLVParse(data, i);
			if ((tagInfo == null) || (tagInfo.length != 3)) {
				return -1; // TLV parse border error
			}
			if (data.length < (tagInfo[1] + tagInfo[2])) {
				return -1; // TLV parse border error
			}

			byte[] buffer = new byte[tagInfo[2]];
			System.arraycopy(data, tagInfo[1], buffer, 0, tagInfo[2]);
			switch (tagInfo[0]) {
				case (short) 0x9f06: // RID
					if (!fitsInto(logic.RID, 0, buffer.length)) {
						return -1;
					}
					System.arraycopy(buffer, 0, logic.RID, 0, buffer.length);
					break;
				case (short) 0xdf04: // CAPKE
					if (!fitsInto(logic.Exponent, 0, buffer.length)) {
						return -1;
					}
					System.arraycopy(buffer, 0, logic.Exponent, 0, buffer.length);
					logic.ExponentLen = tagInfo[2];
					break;
				case (short) 0x9f22: // CAPKID
					logic.KeyID = buffer[0];
					break;
				case (short) 0xdf03: // CAPKCS
					if (!fitsInto(logic.CheckSum, 0, buffer.length)) {
						return -1;
					}
					System.arraycopy(buffer, 0, logic.CheckSum, 0, buffer.length);
					break;
				case (short) 0xdf02: // CAPKM
					// The modulus must be at most 248 bytes and must also fit the Modul array;
					// otherwise the load fails with -1.
					if (tagInfo[2] > 248 || !fitsInto(logic.Modul, 0, buffer.length)) {
						return -1;
					}
					System.arraycopy(buffer, 0, logic.Modul, 0, buffer.length);
					logic.ModulLen = tagInfo[2];
					break;
				case (short) 0xdf06: // Hash
					logic.HashInd = buffer[0];
					break;
				case (short) 0xdf07: // Rdigm
					logic.ArithInd = buffer[0];
					// Algorithm indicator 0x04 hands the whole input to the SM loader, which
					// re-parses from offset 0. Its result is returned and no RSA key is added.
					if (logic.ArithInd == (byte) 0x04) {
						return LoadSm4CAPKParam(data, len);
					}
					break;
				case (short) 0xdf05: // ExpDate
					// An 8-byte date value skips its first two ASCII digits and packs the
					// remaining six into 3 BCD bytes. A 4-byte value copies its last 3 bytes as
					// they are. Other lengths leave ExpDate untouched.
					if (tagInfo[2] == 8) {
						byte[] tmp = new byte[6];
						System.arraycopy(buffer, 2, tmp, 0, 6);
						tmp = BCDASCII.fromASCIIToBCD(tmp, 0, tmp.length, false);
						System.arraycopy(tmp, 0, logic.ExpDate, 0, tmp.length);
					} else if (tagInfo[2] == 4) {
						byte[] tmp = new byte[3];
						System.arraycopy(buffer, 1, tmp, 0, 3);
						System.arraycopy(tmp, 0, logic.ExpDate, 0, tmp.length);
					}
					break;
			}
			i = tagInfo[1] + tagInfo[2];
		}
		// Set before the key is added, so it is raised whatever the kernel returns.
		GlobalTransData.getInstance().setCapkInit(true);

		// The contactless store receives the key only when overseas cards are supported. The
		// contact kernel always receives it below.
		if(Property.getInstance().isIfSupportOverseaCards()) {
			LogUtil.si(LoadParamManage.class, "capk结构数据:" + logic.toString());
			PiccParam.getInstance().PiccAddCapk(logic);
		}

		// The kernel's add result is the method's return value.
		int ret = mPosEmv.EmvAddCapk(logic);
		LogUtil.si(LoadParamManage.class, "mPosEmv.EmvAddCapk ret:" + ret);
		return ret;
	}

	/**
	 * Load CAPK parameters
	 */
	public int LoadCAPKParam(PosEmvCapk param) {
		int ret = mPosEmv.EmvAddCapk(param);
		return ret;
	}

	/**
	 * Parses the same TLV layout as LoadCAPKParam into an SM key record. It is reached when
	 * LoadCAPKParam sees algorithm indicator 0x04.
	 */
	public int LoadSm4CAPKParam(byte[] data, int len) {

		LogUtil.si(LoadParamManage.class,
				"LoadSm4CAPKParam[" + len + "]" + BCDHelper.hex2DebugHexString(data,len));

		int i = 0;
		PosEmvSmCapk logic = new PosEmvSmCapk();
		new PosEmvSmCapk();
		while (true) {

			if (i >= len) {
				break;
			}
			// The parsed triple and each value buffer are logged on every pass for tracing.
			short[] tagInfo = AppUtil.TLVParse(data, i);
			LogUtil.si(LoadParamManage.class, "tagInfo.length=" + tagInfo.length);
			if ((tagInfo == null) || (tagInfo.length != 3)) {
				return -1; // TLV parse border error
			}
			if (data.length < (tagInfo[1] + tagInfo[2])) {
				return -1; // TLV parse border error
			}

			LogUtil.si(LoadParamManage.class,
					"TLVParse tagInfo[0]=" + StringUtil.toHexString(AppUtil.shortToByte2(tagInfo[0]), false) + " tagInfo[1]=" + tagInfo[1] + " tagInfo[2]=" + tagInfo[2]);

			byte[] buffer = new byte[tagInfo[2]];

			System.arraycopy(data, tagInfo[1], buffer, 0, tagInfo[2]);

			LogUtil.si(LoadParamManage.class, "TLVParse buffer[" + StringUtil.toHexString(buffer) + "]");

			switch (tagInfo[0]) {
				case (short) 0x9f06: // RID
					if (!fitsInto(logic.RID, 0, buffer.length)) {
						return -1;
					}
					System.arraycopy(buffer, 0, logic.RID, 0, buffer.length);
					break;
				case (short) 0xdf04: // CAPKE
					if (!fitsInto(logic.Exponent, 0, buffer.length)) {
						return -1;
					}
					System.arraycopy(buffer, 0, logic.Exponent, 0, buffer.length);
					logic.ExponentLen = tagInfo[2];
					break;
				case (short) 0x9f22: // CAPKID
					logic.KeyID = buffer[0];
					break;
				case (short) 0xdf03: // CAPKCS
					if (!fitsInto(logic.checkSum, 0, buffer.length)) {
						return -1;
					}
					System.arraycopy(buffer, 0, logic.checkSum, 0, buffer.length);
					break;
				case (short) 0xdf02: // CAPKM
					// An SM public key must be exactly 64 bytes. The first 32 bytes become Px and
					// the last 32 become Py.
					if (tagInfo[2] != 64) {
						return -1;
					}
					System.arraycopy(buffer, 0, logic.Px, 0, 32);
					System.arraycopy(buffer, 32, logic.Py, 0, 32);
					break;
				case (short) 0xdf06: // Hash
					logic.HashInd = buffer[0];
					break;
				case (short) 0xdf07: // Rdigm
					logic.ArithInd = buffer[0];
					break;
				case (short) 0xdf05: // ExpDate
					if (tagInfo[2] == 8) {
						byte[] tmp = new byte[6];
						System.arraycopy(buffer, 2, tmp, 0, 6);
						tmp = BCDASCII.fromASCIIToBCD(tmp, 0, tmp.length, false);
						System.arraycopy(tmp, 0, logic.ExpDate, 0, tmp.length);
					} else if (tagInfo[2] == 4) {
						byte[] tmp = new byte[3];
						System.arraycopy(buffer, 1, tmp, 0, 3);
						System.arraycopy(tmp, 0, logic.ExpDate, 0, tmp.length);
					}
					break;
			}
			i = tagInfo[1] + tagInfo[2];

			LogUtil.si(LoadParamManage.class, "TLVParse end i=" + i);
		}
		// Raised before the add, as in the RSA path. Only the contact kernel receives SM keys.
		GlobalTransData.getInstance().setCapkInit(true);
		int ret = mPosEmv.EmvAddSmCapk(logic);
		return ret;

	}

	//	配置卡BIN黑名单
	//	 * @param data
	//	 * @param len
	//			 * 返回值： 0
	public int LoadBINParam(byte[] data, int len, boolean isDeleteExistException) {
		// When requested, existing exception entries are cleared first, so the list is replaced
		// instead of extended.
		if (isDeleteExistException) {
			mPosEmv.EmvDelAllExceptionFile();
		}


		int index = 0;
		while (index < len) {
			// 获取每个黑名单数据长度
			byte[] binLen = new byte[2];
			// Each record begins with 2 ASCII decimal length digits, followed by that many ASCII
			// BIN characters.
			if (index + binLen.length > len || index + binLen.length > data.length) {
				return -1;
			}
			System.arraycopy(data, index, binLen, 0, binLen.length);
			// For example, "06" gives blackLen 6. Non-digit bytes throw NumberFormatException
			// instead of returning -1.
			int blackLen = Integer.parseInt(new String(binLen, 0, 2));
			// 每个黑名单数据
			index += binLen.length;
			// The record body must lie inside both len and the array, or the load stops with -1.
			// Entries already added stay in place.
			if (blackLen < 0 || index + blackLen > len || index + blackLen > data.length) {
				return -1;
			}
			byte[] BINValue = new byte[blackLen]; // 黑名单数据
			System.arraycopy(data, index, BINValue, 0, BINValue.length);
			LogUtil.si(LoadParamManage.class,
					"binlen: " +BCDHelper.hex2DebugHexString(binLen,binLen.length));
			LogUtil.si(LoadParamManage.class,
					"BIN[" + blackLen + "]" + BCDHelper.hex2DebugHexString(BINValue,blackLen));

			index += BINValue.length;
			/**
			 * 0到10位保留BIN，11位保留BIN长度
			 */
			byte[] dataBlackList = new byte[12];
			// Odd lengths are rounded down to whole digit pairs. For example, "622588" with length
			// 6 packs into 3 bytes, and a 7-character BIN also keeps only 6 digits.
			byte[] src = BCDHelper.stringToBcd(new String(BINValue), blackLen / 2 * 2);
			// Bytes 0 to 10 hold the BIN, so at most 22 digits fit.
			if (src.length > 11) {
				return -1;
			}
			System.arraycopy(src, 0, dataBlackList, 0, src.length);
			// The last byte records how many packed BIN bytes are stored, which is 3 in the
			// example above.
			dataBlackList[11] = (byte) (blackLen / 2); // BIN长度

			mPosEmv.EmvAddExceptionFile(dataBlackList);

			LogUtil.si(LoadParamManage.class, "index = " + index);
		}
		return 0;
	}

	public void DelExceptionFile() {
		mPosEmv.EmvDelAllExceptionFile();
	}

	/**
	 * True when length bytes fit into dest starting at offset. For example, a length-16 array with
	 * offset 1 accepts 15 bytes but not 16.
	 */
	private static boolean fitsInto(byte[] dest, int offset, int length) {
		return dest != null && length >= 0 && offset + length <= dest.length;
	}

	/**
	 * Deletes all CA public keys and all terminal-supported applications.
	 */
	public int DeleteAllTerParamFile() {
		// Deleting public key...
		mPosEmv.EmvDelAllCapk();
		// Deleting AID data...
		return mPosEmv.EmvDelAllTermSptApp();
	}

	/**
	 * 写入AID参数
	 */
	public void writeAid() {
		LogUtil.si(LoadParamManage.class, "writeAid() >> ");
		LoadParamManage loadParamManage = LoadParamManage.getInstance();
		// Each CUPParam entry is a hex string that is packed into TLV bytes and loaded as both
		// contact and contactless parameters.
		for (int i = 0; i < CUPParam.aid_data.length; i++) {
			// Rounds up so an odd digit count still gets a byte. For example, 5 characters give 3
			// bytes.
			byte[] aidTlv = new byte[CUPParam.aid_data[i].length() / 2 + CUPParam.aid_data[i].length() % 2];
			BCDASCII.fromASCIIToBCD(CUPParam.aid_data[i].getBytes(), 0, CUPParam.aid_data[i].length(), aidTlv, 0, false);
			LogUtil.si(LoadParamManage.class, "AID[" + i + "]" + BCDASCII.bytesToHexString(aidTlv, aidTlv.length));
			// Null capability arguments mean only the TLV's own 9F33 can set capability. Load
			// results are ignored.
			loadParamManage.LoadAIDParam(aidTlv, aidTlv.length, null, null, null);
		}
		LogUtil.si(LoadParamManage.class, " END writeAid() %%%%%");
	}

	public void writeCapk() {
		LogUtil.si(LoadParamManage.class, "writeCapk() >> ");
		LoadParamManage loadParamManage = LoadParamManage.getInstance();
		// Loads every built-in CA key hex string the same way. Keys whose algorithm indicator is
		// 0x04 go through the SM path.
		for (int i = 0; i < CUPParam.ca_data.length; i++) {
			byte[] capkTlv = new byte[CUPParam.ca_data[i].length() / 2 + CUPParam.ca_data[i].length() % 2];
			BCDASCII.fromASCIIToBCD(CUPParam.ca_data[i].getBytes(), 0, CUPParam.ca_data[i].length(), capkTlv, 0, false);
			LogUtil.si(LoadParamManage.class, "CAPK[" + i + "]" + BCDASCII.bytesToHexString(capkTlv, capkTlv.length));
			// A failed key is skipped without stopping the loop, because the return code is not
			// checked.
			loadParamManage.LoadCAPKParam(capkTlv, capkTlv.length);
		}
		LogUtil.si(LoadParamManage.class, " END writeCapk() %%%%%");
	}

	/**
	 * @param keyID CAPK索引
	 * @param rid RID
	 */
	public void DeleteCapk(byte keyID,String rid) {
		LogUtil.si(LoadParamManage.class, " DeleteCapk " + keyID);
		LogUtil.si(LoadParamManage.class, " DeleteCapk " + rid);
		// The RID hex string is packed into BCD before the kernel deletes the key matching this
		// index and RID.
		byte[] aid = BCDHelper.stringToBcd(rid, rid.length());
		mPosEmv.EmvDelCapk(keyID, aid);
	}

	/**
	 * Delete specific AID parameters
	 */
	public void DeleteAid(String aid) {
		LogUtil.si(LoadParamManage.class, " DeleteAid " + aid);
		// The packed AID length, not the string length, is passed, so for example a 10-digit AID
		// deletes with length 5.
		byte[] aidTlv = BCDHelper.stringToBcd(aid, aid.length());
		mPosEmv.EmvDelTermSptApp(aidTlv,aidTlv.length);
	}


}
