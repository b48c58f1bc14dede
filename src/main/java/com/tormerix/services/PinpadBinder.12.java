package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.KeyTools;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.security.PosSecurityManager;

/**
 * Bridges PosSecurityManager pinpad events to one OnPinInputListener and reports each PIN outcome
 * to the EMV core. The listener fields are read from the callbacks without null checks, so a null
 * listener ends up in the empty catch blocks.
 */
public class PinpadBinder extends BaseService {
	private OnPinInputListener pinpad_listener = null;
	private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
	private PinEventListener pinEventListener = new PinEventListener();
	/**
	 * 0 makes onKeyboardShow hand the listener an ordered digit layout. Any other value passes the
	 * device layout through unchanged.
	 */
	private int keyBoardMode = 1;
	private byte randomKeys[] = null;
	private int SpButtonNum = 0;
	private boolean ListenerLock = false;
	private boolean isDukptKey = false;
	private class PinEventListener implements PosSecurityManager.EventListener {

		public void onKeyboardInput(PosSecurityManager manager, int keyCode) {

			LogUtil.si(this.getClass(), "onKeyboardInput:" + keyCode);
			// Only key codes 0x00..0x24 beep and reach the listener. Other codes are only logged.
			if (keyCode >= 0x00 && keyCode <= 0x24) {

				PinBeepStart();
				try {
					pinpad_listener.onInput(keyCode, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public void onKeyboardShow(PosSecurityManager manager, byte[] keys, int timeout) {
			LogUtil.si(this.getClass(), "onKeyboardShow: length = " + keys.length + " data = " + BCDHelper.hex2DebugHexString(keys, keys.length));
			LogUtil.si(this.getClass(), "onKeyboardShow: timeout = " + timeout);
			// Only the first keyboard show while ListenerLock is false reaches the listener. Later
			// shows are ignored until the flag is cleared.
			if (ListenerLock==false) {
			try {
				ListenerLock = true;
				SpButtonNum = keys.length;
				// Keeps the device's key order in randomKeys and gives the listener a copy with
				// ordered digits. keys needs at least 11 entries. A shorter array throws at
				// spButton[10], the empty catch swallows it, and the listener is never shown a pad
				// while ListenerLock stays true.
				if (keyBoardMode == 0) {
					randomKeys = new byte[keys.length];
					byte[] spButton = new byte[keys.length];
					System.arraycopy(keys, 0, randomKeys, 0, keys.length);
					System.arraycopy(keys, 0, spButton, 0, keys.length);
					// digits '1'..'9' in order, '0' at position 10
					spButton[0] = (byte) 0x31;
					spButton[1] = (byte) 0x32;
					spButton[2] = (byte) 0x33;
					spButton[3] = (byte) 0x34;
					spButton[4] = (byte) 0x35;
					spButton[5] = (byte) 0x36;
					spButton[6] = (byte) 0x37;
					spButton[7] = (byte) 0x38;
					spButton[8] = (byte) 0x39;
					// Index 9 and anything past 10 keep the device's bytes. For an 12-key pad,
					// indexes 0..8 become '1'..'9', index 10 becomes '0', and indexes 9 and 11 are
					// unchanged.
					spButton[10] = (byte) 0x30;
					LogUtil.si(this.getClass(), "onKeyboardShow: 乱序按键 " + BCDHelper.hex2DebugHexString(randomKeys, randomKeys.length));
					LogUtil.si(this.getClass(), "onKeyboardShow: Random button " + BCDHelper.hex2DebugHexString(randomKeys, randomKeys.length));
					LogUtil.si(this.getClass(), "onKeyboardShow: 顺序按键" + BCDHelper.hex2DebugHexString(spButton, spButton.length));
					LogUtil.si(this.getClass(), "onKeyboardShow: Sequence button " + BCDHelper.hex2DebugHexString(spButton, spButton.length));
					pinpad_listener.onPinpadShow(spButton);
				} else {
					pinpad_listener.onPinpadShow(keys);
				}
			} catch (Exception e) {
			}
		}
		}

		public void onInfo(PosSecurityManager manager, int info, int extra) {
			LogUtil.si(this.getClass(), "onKeyboardonInfo:" + info + " " + extra);

		}

		public void onError(PosSecurityManager manager, int source, int errorCode) {
			LogUtil.si(this.getClass(), "onError:" + source + " " + errorCode);
			// Every error, including confirm and cancel codes, first unregisters this listener and
			// ends the transaction, so no further pinpad events follow.
			mPosSecManager.unregisterListener(pinEventListener);
			AppUtil.TransEnd();
			// source 131: online PIN, 134/135: offline PIN
			// pin verify type 1: offline cipher PIN, 0: offline plain PIN, 2: online PIN
			switch (errorCode) {
			case 64519:
			case 64520:
			case 64522:
				// Only offline sources get a -2 result here. If that EMV call throws, the return
				// skips listener.onError, as do the other early returns in this switch.
				if (source == 134 || source == 135) {

					try {

						if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
							PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-2);
						} else {
							PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-2);
						}
					} catch (Exception e) {
						return;
					}
				}
				try {
					pinpad_listener.onError(errorCode);
				} catch (Exception e) {

				}

				break;

			case 64524:
			case 65531:
			case 65533://取消pin输入
				try {
					PinBeepStart();
					// In E-Data mode the result is chosen by pin verify type, not by source.
					if (Property.getInstance().getPinPadEDataMode()) {
						LogUtil.si(this.getClass(), "Pinpad input Cancel E-Data Mode, pin verify type--" + GlobalTransData.getInstance().getPinVerifyType());
						LogUtil.si(this.getClass(), "Pinpad input Cancel E-Data Mode, is support pin by pass--" + Property.getInstance().isIfForceSupportPinByPass());
						if (Property.getInstance().isIfForceSupportPinByPass()) {

							if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
								LogUtil.si(this.getClass(), "脱机密文pin直接确认输入,强制pin by pass，验证码 -14");

								PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-14);

							} else if (GlobalTransData.getInstance().getPinVerifyType() == 0) {
								LogUtil.si(this.getClass(), "脱机明文pin直接确认输入,强制pin by pass，验证码 -14");

								PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-14);

							} else if (GlobalTransData.getInstance().getPinVerifyType() == 2) {
								LogUtil.si(this.getClass(), "联机pin直接确认输入,强制pin by pass，验证码 0");

								PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);

							}
							// A forced bypass is reported as a confirm with no PIN instead of a
							// cancel. The break skips onCancel.
							pinpad_listener.onConfirm(null, true);
							break;
						} else {
							if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
								LogUtil.si(this.getClass(), "脱机密文pin取消，验证码 -7");
								PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-7);
							} else if (GlobalTransData.getInstance().getPinVerifyType() == 0) {
								LogUtil.si(this.getClass(), "脱机明文pin取消，验证码 -7");
								PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-7);
							} else if (GlobalTransData.getInstance().getPinVerifyType() == 2) {
								LogUtil.si(this.getClass(), "联机pin取消，验证码 -7");
								PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-7);
							}
						}
					} else {
						LogUtil.si(this.getClass(), "Pinpad input Cancel common Mode");
						if (source == 131) {
							LogUtil.si(this.getClass(), "联机密码用户取消,验证码-7");
							PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-7);

						} else if (source == 134 || source == 135) {
							LogUtil.si(this.getClass(), "脱机密码用户取消,验证码-7");
							if (GlobalTransData.getInstance().getPinVerifyType() == 1) {

								PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-7);

							} else {
								PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-7);
							}
						}
					}
					pinpad_listener.onCancel();

				} catch (Exception e) {

				}
				break;

			case 65535:// 密码输入超时
				if (source == 131) {

					try {
						LogUtil.se(this.getClass(), "联机密码输入超时,验证码-14");
						PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-14);
					} catch (Exception e) {
						return;
					}
				} else if (source == 134) {
					try {
						LogUtil.se(this.getClass(), "脱机密码输入超时,验证码-14");
						if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
							PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-14);
						} else {
							PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-14);
						}
					} catch (Exception e) {
						return;
					}
				}
				try {
					pinpad_listener.onError(errorCode);
				} catch (Exception e) {

				}
				break;
			case 2:// 用户按确认输入
				try {
					PinBeepStart();

					// Only an online PIN reports 0 here. Offline sources are only confirmed to the
					// listener.
					if (source == 131) {

						LogUtil.si(this.getClass(), "联机密码输入完成，验证码0");
						PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
					}
					pinpad_listener.onConfirm(null, true);
				} catch (Exception e) {

				}
				break;
			case 65229:
				try {
					pinpad_listener.onError(errorCode);
				} catch (Exception e) {

				}
				break;

			case 65230:
				if (source == 131) {
					try {
						PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-7);
					} catch (Exception e) {
						return;
					}
				}
				try {
					pinpad_listener.onError(errorCode);
				} catch (Exception e) {

				}
				break;

			case 65231:// 直接确认输入
				if (source == 131) {
					try {
						if (Property.getInstance().ifForceSupportPinByPass) {
							LogUtil.si(this.getClass(), "联机密码直接确认输入,强制pin by pass，验证码 0");
							PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
						} else {
							LogUtil.si(this.getClass(), "联机密码直接确认输入,验证码-14");
							PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-14);
						}

					} catch (Exception e) {
						return;
					}
				} else if (source == 134 || source == 135) {
					try {
						LogUtil.si(this.getClass(), "脱机密码直接确认，验证码-14");
						if (GlobalTransData.getInstance().getPinVerifyType() == 1) {

							PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-14);

						} else {
							PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-14);
						}
					} catch (Exception e) {
						return;
					}
				}
				try {
					pinpad_listener.onConfirm(null, true);
				} catch (Exception e) {

				}
				break;

			case 65532:
				try {
					PinBeepStart();
					if (source == 131) {
						if (Property.getInstance().ifForceSupportPinByPass) {
							LogUtil.si(this.getClass(), "联机密码直接确认输入,强制pin by pass，验证码 0");
							PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
						} else {
							LogUtil.si(this.getClass(), "联机密码直接确认输入,验证码-14");
							PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-14);
						}
					}
					pinpad_listener.onConfirm(null, true);
				} catch (Exception e) {

				}
				break;

			default:
				// An unrecognised code on an online PIN reports -13 before the listener sees the
				// error.
				if (source == 131) {

					try {
						PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
					} catch (Exception e) {
						return;
					}
				}
				try {
					pinpad_listener.onError(errorCode);
				} catch (Exception e) {

				}
				break;
			}
		}

		@Override
		public void onPedKeyManageRet(PosSecurityManager manager, int result) {
			LogUtil.si(this.getClass(), "onPedKeyManageRet:" + result);

		}

		@Override
		public void onPedPinBlockRet(PosSecurityManager manager, int result, byte[] pinBlock) {
			try {

				LogUtil.si(this.getClass(), "onPedPinBlockRet: length = " + pinBlock.length);

				// Without DUKPT, the block is a length-prefixed BCD PIN that is passed on as a
				// digit string. With DUKPT, the raw block is passed on. Both paths report online
				// result 0 whatever the source.
				if (isDukptKey==false) {
					// first byte holds the length of the BCD PIN that follows
					byte[] pin = new byte[pinBlock[0]];
					System.arraycopy(pinBlock, 1, pin, 0, pin.length);
					String pinStr = BCDHelper.bcdToString(pin, 0, pin.length);
					mPosSecManager.unregisterListener(pinEventListener);
					AppUtil.TransEnd();
					PinBeepStart();
					PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
					pinpad_listener.onConfirm(pinStr.getBytes(), false);
				} else {
					mPosSecManager.unregisterListener(pinEventListener);
					AppUtil.TransEnd();
					PinBeepStart();
					PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
					pinpad_listener.onConfirm(pinBlock, false);
				}

			} catch (Exception e) {

			}
		}

		public void onHwSelfCheckRet(PosSecurityManager manager, int result, int extra) {
			LogUtil.si(this.getClass(), "onHwSelfCheckRet:" + result);

		}

		public void onHwSensorTriggered(PosSecurityManager manager, int sensor, byte[] data, byte[] extraData) {
			LogUtil.si(this.getClass(), "onHwSensorTriggered:" + sensor);
		}

	}

	public class sensorBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.si(sensorBroadcastReceiver.class, "进入sensorBroadcastReceiver");
			LogUtil.si(sensorBroadcastReceiver.class, "Enter the sensorBroadcastReceiver");

			int extraIntData = intent.getIntExtra("state", -1);
			// Acts only on state 1. A missing extra reads as -1 and is ignored.
			if (extraIntData == 1) {
				try {

					String masterKeyStr = KeyTools.GetKeyString(1, 16);
					if (masterKeyStr != null) {
						// If this check throws, the persist files below are not deleted, because
						// the exception jumps to the catch.
						validateSdkVersion("2.1.26_20170608");
						mPosSecManager.PedSetWriteKeyResult(1, 0);
					}
					// Runs on every state-1 event without an exception, whether or not a key
					// string was found.
					KeyTools.deleteAllPersistFiles();
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
		}
	}

}
