package com.cydaza.misc;

import android.util.Log;

public class MiscDevice
{
	private static final String TAG = "MiscDevice";

	private String mDevName = null;
	private int mMiscIo = -1;

	static
	{
		try
		{
			// A failed load is only logged, so the class still loads. The first native pin call
			// then throws UnsatisfiedLinkError.
			System.loadLibrary("miscjni");
		}
		catch (UnsatisfiedLinkError ule)
		{
			Log.e(TAG, "WARNING: Could not load libmiscjni.so");
		}
	}

	/*******************************************************************************
	 * 
	 * Function: MiscDevice()
	 * 
	 * Description: Create a pio_config object and initialize its name
	 * 
	 *******************************************************************************/
	public MiscDevice(String devName, int miscIo)
	{
		// Nothing is checked here. A bad name or a negative miscIo only shows up later as -1 from
		// the pin calls.
		mDevName = devName;
		mMiscIo = miscIo;
	}

	/*******************************************************************************
	 * 
	 * Function: getName()
	 * 
	 * Description: Get the pio_config device name
	 * 
	 *******************************************************************************/
	public String getName()
	{
		return mDevName;
	}

	/*******************************************************************************
	 * 
	 * Function: getMiscIo()
	 * 
	 * Description: Get the pio_config device misc_pio
	 * 
	 *******************************************************************************/
	public int getMiscIo()
	{
		return mMiscIo;
	}

	/*******************************************************************************
	 * 
	 * Function: getPinState()
	 * 
	 * Description: Get the pio_config device pin state
	 * 
	 *******************************************************************************/
	public int getPinState(int pin)
	{
		return getPinState(mDevName, mMiscIo, pin);
	}

	/*******************************************************************************
	 * 
	 * Function: setPinState()
	 * 
	 * Description: Set the pio_config device pin state
	 * 
	 *******************************************************************************/
	public int setPinState(int pin, int state)
	{
		return setPinState(mDevName, mMiscIo, pin, state);
	}

	/*******************************************************************************
	 * 
	 * Function: setPinHigh()
	 * 
	 * Description: Set the pio_config device pin high level
	 * 
	 *******************************************************************************/
	public int setPinHigh(int pin)
	{
		// This goes through the static setPinState, so the same argument checks apply.
		return setPinState(mDevName, mMiscIo, pin, 1);
	}

	/*******************************************************************************
	 * 
	 * Function: setPinLow()
	 * 
	 * Description: Set the pio_config device pin low level
	 * 
	 *******************************************************************************/
	public int setPinLow(int pin)
	{
		return setPinState(mDevName, mMiscIo, pin, 0);
	}

	/*******************************************************************************
	 * 
	 * Class function definitions
	 * 
	 *******************************************************************************/

	public static int getPinState(String pioDev, int miscPio, int pin)
	{
		// Returns -1 without touching the device when the name is null or empty, or when miscPio
		// or pin is negative. An instance built with miscIo -1 always ends here.
		if (pioDev == null || pioDev.length() == 0 || miscPio < 0 || pin < 0)
		{
			return -1;
		}

		return nativeGetPinState(pioDev, miscPio, pin);
	}

	public static int setPinState(String pioDev, int miscPio, int pin, int state)
	{
		// This is the same guard as getPinState, plus a check on state. Any state of 0 or more
		// reaches native code unchanged, so values above 1 are not filtered here.
		if (pioDev == null || pioDev.length() == 0 || miscPio < 0 || pin < 0 || state < 0)
		{
			return -1;
		}

		return nativeSetPinState(pioDev, miscPio, pin, state);
	}

	/*******************************************************************************
	 * 
	 * Native function definitions
	 * 
	 *******************************************************************************/

	private static native int nativeGetPinState(String pioDev, int miscPio, int pin);

	private static native int nativeSetPinState(String pioDev, int miscPio, int pin, int state);
}
