package com.cydaza.tty;

import android.util.Log;

/**
 * Holds one tty descriptor and the last accepted settings. The usual order is ttyOpen, then
 * ttyInit or ttyUsbInit, then reads and writes, then ttyClose.
 */
public class TtyDevice
{
	private static final String TAG = "TtyDevice";

	public static final int O_RDONLY = 0x0000;
	public static final int O_WRONLY = 0x0001;
	public static final int O_RDWR = 0x0002;
	public static final int O_NOCTTY = 0x0400;
	public static final int O_NONBLOCK = 0x4000;
	public static final int O_APPEND = 0x2000;

	public static final int TTY_B0 = 0;
	public static final int TTY_B1200 = 1200;
	public static final int TTY_B2400 = 2400;
	public static final int TTY_B4800 = 4800;
	public static final int TTY_B9600 = 9600;
	public static final int TTY_B19200 = 19200;
	public static final int TTY_B38400 = 38400;
	public static final int TTY_B57600 = 57600;
	public static final int TTY_B115200 = 115200;
	public static final int TTY_B230400 = 230400;
	public static final int TTY_B460800 = 460800;
	public static final int TTY_B921600 = 921600;

	public static final int TTY_CS5 = 5;
	public static final int TTY_CS6 = 6;
	public static final int TTY_CS7 = 7;
	public static final int TTY_CS8 = 8;

	public static final int TTY_STOPB_1 = 1;
	public static final int TTY_STOPB_2 = 2;

	public static final int TTY_PAR_NONE = 0;
	public static final int TTY_PAR_EVEN = 1;
	public static final int TTY_PAR_ODD = 2;

	/**
	 * The default open passes O_RDWR alone, without O_NOCTTY or O_NONBLOCK.
	 */
	public static final int DEF_OPEN_STATUS = O_RDWR;

	public static final int DEF_DATABITS = TTY_CS8;
	public static final int DEF_STOPBITS = TTY_STOPB_1;
	public static final int DEF_PARITY = TTY_PAR_NONE;
	public static final boolean DEF_READ_BLOCK = false;

	/**
	 * Both values must be above zero for ttyInit to record blocking mode.
	 */
	public static final int BLOCK_VMIN = 1;
	public static final int BLOCK_VTIME = 10; // 10*0.1s

	/**
	 * Zero for both values makes ttyInit record non-blocking mode.
	 */
	public static final int NOBLOCK_VMIN = 0;
	public static final int NOBLOCK_VTIME = 0;

	private String mDevName = null;

	/**
	 * Stays TTY_B0 until a ttyInit call passes its checks.
	 */
	private int mSpeed = TTY_B0;
	/**
	 * -1 means no descriptor is held. The native open result is stored as returned.
	 */
	private int mFd = -1;
	private boolean mReadBlock = false;
	private boolean mRtsCts = false;

	static
	{
		try
		{
			// A failed load is only logged. The first native call then throws
			// UnsatisfiedLinkError.
			System.loadLibrary("ttyjni");
		}
		catch (UnsatisfiedLinkError ule)
		{
			Log.e(TAG, "WARNING: Could not load libttyjni.so");
		}
	}

	/*******************************************************************************
	 * 
	 * Function: TtyDevice()
	 * 
	 * Description: Create a TtyDevice object and initialize its name
	 * 
	 *******************************************************************************/
	public TtyDevice(String devName)
	{
		// Nothing is checked here. With a null or empty name, ttyOpen makes no native call.
		mDevName = devName;
	}

	/*******************************************************************************
	 * 
	 * Function: getFd()
	 * 
	 * Description: Get the tty device file descriptor
	 * 
	 *******************************************************************************/
	public int getFd()
	{
		return mFd;
	}

	/*******************************************************************************
	 * 
	 * Function: getName()
	 * 
	 * Description: Get the tty device name
	 * 
	 *******************************************************************************/
	public String getName()
	{
		return mDevName;
	}

	/*******************************************************************************
	 * 
	 * Function: getSpeed()
	 * 
	 * Description: Get the tty device speed
	 * 
	 *******************************************************************************/
	public int getSpeed()
	{
		return mSpeed;
	}

	/*******************************************************************************
	 * 
	 * Function: isOpened()
	 * 
	 * Description: Check whether the tty is opened
	 * 
	 *******************************************************************************/
	public boolean isOpened()
	{
		// Only a positive descriptor counts as open, which matches the tests in ttyOpen and
		// ttyClose.
		return (mFd > 0);
	}

	/*******************************************************************************
	 * 
	 * Function: isReadBlock()
	 * 
	 * Description: The open read is block or noblock?
	 * 
	 *******************************************************************************/
	public boolean isReadBlock()
	{
		return mReadBlock;
	}

	/*******************************************************************************
	 * 
	 * Function: isRtsCtsEn()
	 * 
	 * Description: The rts/cts of this tty is enabled?
	 * 
	 *******************************************************************************/
	public boolean isRtsCtsEn()
	{
		return mRtsCts;
	}

	/*******************************************************************************
	 * 
	 * Function: ttyOpen()
	 * 
	 * Description : This operation opens the tty device to be configured and
	 * used.
	 * 
	 * Return : the file descriptor of the opened device
	 * 
	 *******************************************************************************/
	public int ttyOpen()
	{
		return ttyOpen(DEF_OPEN_STATUS);
	}

	/*******************************************************************************
	 * 
	 * Function: ttyOpen()
	 * 
	 * Description : This operation opens the tty device to be configured and
	 * used.
	 * 
	 * Parameters : oflag (int) - the mode and status flags for the device to be
	 * opened (O_RDWR | O_NOCTTY ...)
	 * 
	 * Return : the file descriptor of the opened device
	 * 
	 *******************************************************************************/
	public int ttyOpen(int oflag)
	{
		// Opens only when no descriptor is held. If one is held, it is returned and oflag is
		// ignored. A null or empty name returns the current mFd, which is -1 if the device was
		// never opened.
		if (mFd <= 0 && mDevName != null && mDevName.length() > 0)
		{
			mFd = nativeTtyOpen(mDevName, oflag);
		}

		return mFd;
	}

	/*******************************************************************************
	 * 
	 * Function: ttyClose()
	 * 
	 * Description : This operation closes the tty device opened earlier
	 * 
	 * Return : 0 (int) - If successful -1 (int) - Error
	 * 
	 *******************************************************************************/
	public int ttyClose()
	{
		if (mFd > 0)
		{
			// mFd is reset to -1 even when the native close reports an error, so a later ttyOpen
			// will try again.
			int ret = nativeTtyClose(mFd);
			mFd = -1;
			return ret;
		}

		// Closing a device that is not open returns -1 without a native call.
		return -1;
	}

	/*******************************************************************************
	 * 
	 * Function: ttyInit()
	 * 
	 * Description : This operation initialize the tty device opened earlier
	 * 
	 * Parameters : speed (int) - Define the data transfer speed (baudrate)
	 * 
	 * Return : 0 (int) - If successful -1 (int) - Error
	 * 
	 *******************************************************************************/
	public int ttyInit(int speed)
	{
		// Defaults are 8 data bits, 1 stop bit, no parity and non-blocking reads. Rts/cts keeps
		// its previous setting.
		return ttyInit(speed, DEF_DATABITS, DEF_STOPBITS, DEF_PARITY, DEF_READ_BLOCK);
	}

	/*******************************************************************************
	 * 
	 * Function: ttyInit()
	 * 
	 * Description : This operation initialize the tty device opened earlier
	 * 
	 * Parameters : speed (int) - Define the data transfer speed (baudrate)
	 * readBlock (boolean) - true: blocking read, default timeout * 0.1s false:
	 * nonblocking read, return immediately
	 * 
	 * Return : 0 (int) - If successful -1 (int) - Error
	 * 
	 *******************************************************************************/
	public int ttyInit(int speed, boolean readBlock)
	{
		// readBlock picks either the BLOCK or the NOBLOCK vmin/vtime pair. Rts/cts keeps its
		// previous setting.
		if (readBlock == true)
		{
			return ttyInit(speed, DEF_DATABITS, DEF_STOPBITS, DEF_PARITY, BLOCK_VMIN, BLOCK_VTIME);
		}
		else
		{
			return ttyInit(speed, DEF_DATABITS, DEF_STOPBITS, DEF_PARITY, NOBLOCK_VMIN, NOBLOCK_VTIME);
		}
	}

	/*******************************************************************************
	 * 
	 * Function: ttyInit()
	 * 
	 * Description : This operation initialize the tty device opened earlier
	 * 
	 * Parameters : speed (int) - Define the data transfer speed (baudrate)
	 * dataBits (int) - data bits(5 ~ 8) stopBit (int) - stop bits (1 ~ 2)
	 * parity (int) - parity set (0 ~ 2)
	 * 
	 * Return : 0 (int) - If successful -1 (int) - Error
	 * 
	 *******************************************************************************/
	public int ttyInit(int speed, int dataBits, int stopBits, int parity)
	{
		return ttyInit(speed, dataBits, stopBits, parity, DEF_READ_BLOCK);
	}

	/*******************************************************************************
	 * 
	 * Function: ttyInit()
	 * 
	 * Description : This operation initialize the tty device opened earlier
	 * 
	 * Parameters : speed (int) - Define the data transfer speed (baudrate)
	 * dataBits (int) - data bits(5 ~ 8) stopBit (int) - stop bits (1 ~ 2)
	 * parity (int) - parity set (0 ~ 2) readBlock (boolean) - true: blocking
	 * read, default timeout * 0.1s false: nonblocking read, return immediately
	 * 
	 * Return : 0 (int) - If successful -1 (int) - Error
	 * 
	 *******************************************************************************/
	public int ttyInit(int speed, int dataBits, int stopBits, int parity, boolean readBlock)
	{
		if (readBlock == true)
		{
			return ttyInit(speed, dataBits, stopBits, parity, BLOCK_VMIN, BLOCK_VTIME);
		}
		else
		{
			return ttyInit(speed, dataBits, stopBits, parity, NOBLOCK_VMIN, NOBLOCK_VTIME);
		}
	}

	/*******************************************************************************
	 * 
	 * Function: ttyInit()
	 * 
	 * Description : This operation initialize the tty device opened earlier
	 * 
	 * Parameters : speed (int) - Define the data transfer speed (baudrate)
	 * dataBits (int) - data bits(5 ~ 8) stopBit (int) - stop bits (1 ~ 2)
	 * parity (int) - parity set (0 ~ 2) readBlock (boolean) - true: blocking
	 * read, default timeout * 0.1s false: nonblocking read, return immediately
	 * rtsCts (boolean) - true: open rstCts enable, false: open rstCts disable.
	 * 
	 * Return : 0 (int) - If successful -1 (int) - Error
	 * 
	 *******************************************************************************/
	public int ttyInit(int speed, int dataBits, int stopBits, int parity, boolean readBlock, boolean rtsCts)
	{
		// This makes the same vmin/vtime choice, but rtsCts replaces the stored setting.
		if (readBlock == true)
		{
			return ttyInit(speed, dataBits, stopBits, parity, BLOCK_VMIN, BLOCK_VTIME, rtsCts);
		}
		else
		{
			return ttyInit(speed, dataBits, stopBits, parity, NOBLOCK_VMIN, NOBLOCK_VTIME, rtsCts);
		}
	}

	/*******************************************************************************
	 * 
	 * Function: ttyInit()
	 * 
	 * Description : This operation initialize the tty device opened earlier
	 * 
	 * Parameters : speed (int) - Define the data transfer speed (baudrate)
	 * dataBits (int) - data bits(5 ~ 8) stopBit (int) - stop bits (1 ~ 2)
	 * parity (int) - parity set (0 ~ 2) vmin (int) - non-blocking=0, blocking >
	 * 0 vtime (int) - time out if blocking
	 * 
	 * Return : 0 (int) - If successful -1 (int) - Error
	 * 
	 *******************************************************************************/
	public int ttyInit(int speed, int dataBits, int stopBits, int parity, int vmin, int vtime)
	{
		// Keeps the rts/cts setting from the last accepted ttyInit, or false if there was none.
		// Every overload without an rtsCts argument ends up here.
		return ttyInit(speed, dataBits, stopBits, parity, vmin, vtime, mRtsCts);
	}

	/*******************************************************************************
	 * 
	 * Function: ttyInit()
	 * 
	 * Description : This operation initialize the tty device opened earlier
	 * 
	 * Parameters : speed (int) - Define the data transfer speed (baudrate)
	 * dataBit (int) - data bit (5 ~ 8) stopBit (int) - stop bit ( 1, 2 ) parity
	 * (int) - parity check (NONE, ODD, EVEN) vmin (int) - non-blocking=0,
	 * blocking > 0 vtime (int) - time out if blocking = t * 0.1 seconds rtsCts
	 * (boolean) - Hardware flow control, rts/cts
	 * 
	 * Return : 0 (int) - If successful -1 (int) - Error
	 * 
	 ******************************************************************************
	 */
	public int ttyInit(int speed, int dataBits, int stopBits, int parity, int vmin, int vtime, boolean rtsCts)
	{
		// Speed is only checked for being non-negative, not matched against the TTY_B constants.
		// It is the plain baud number, for example 115200.
		if (speed < TTY_B0 || vmin < 0 || vtime < 0)
		{
			return -1;
		}

		if (dataBits != TTY_CS5 &&
				dataBits != TTY_CS6 &&
				dataBits != TTY_CS7 &&
				dataBits != TTY_CS8)
		{
			return -1;
		}

		if (stopBits != TTY_STOPB_1 &&
				stopBits != TTY_STOPB_2)
		{
			return -1;
		}

		if (parity != TTY_PAR_NONE &&
				parity != TTY_PAR_EVEN &&
				parity != TTY_PAR_ODD)
		{
			return -1;
		}

		// All checks run before these assignments, so a rejected call leaves speed, rts/cts and
		// read mode untouched. A native failure after this point does not undo them.
		mSpeed = speed;
		mRtsCts = rtsCts;

		// Blocking is recorded only when both vmin and vtime are above zero. For example, vmin 1
		// with vtime 0 is treated as non-blocking by the read calls.
		if (vmin > 0 && vtime > 0)
		{
			mReadBlock = true;
		}
		else
		{
			mReadBlock = false;
		}

		// mFd is forwarded as it stands, so ttyOpen must have succeeded first.
		return nativeTtyInit(mFd, speed, dataBits, stopBits, parity, vmin, vtime, rtsCts);
	}

	/*******************************************************************************
	 * 
	 * Function: ttyUsbInit()
	 * 
	 * Description : This operation initialize the tty device opened earlier
	 * 
	 * Parameters : readBlock (boolean) - true: blocking read, default timeout *
	 * 0.1s false: nonblocking read, return immediately
	 * 
	 * Return : 0 (int) - If successful -1 (int) - Error
	 * 
	 *******************************************************************************/
	public int ttyUsbInit(boolean readBlock)
	{
		// The mode is stored before the native call, so reads use it even if the native init
		// fails. Blocking always uses BLOCK_VTIME here.
		mReadBlock = readBlock;

		if (readBlock == true)
		{
			return nativeTtyUsbInit(mFd, 1, BLOCK_VTIME);
		}
		else
		{
			return nativeTtyUsbInit(mFd, 0, NOBLOCK_VTIME);
		}
	}

	/*******************************************************************************
	 * 
	 * Function: ttyUsbInit()
	 * 
	 * Description : This operation initialize the tty device opened earlier
	 * 
	 * Parameters : readBlock (boolean) - true: blocking read, default timeout *
	 * 0.1s false: nonblocking read, return immediately timeout (int) - time out
	 * if blocking
	 * 
	 * Return : 0 (int) - If successful -1 (int) - Error
	 * 
	 *******************************************************************************/
	public int ttyUsbInit(boolean readBlock, int timeout)
	{
		// The mode is stored before the native call, so reads use it even if the native init
		// fails.
		mReadBlock = readBlock;

		if (readBlock == true)
		{
			// Integer division: a timeout of 1000 gives vtime 10, 250 gives 2, and anything below
			// 100 gives 0. vmin is fixed at 1 on this path.
			return nativeTtyUsbInit(mFd, 1, timeout / 100);
		}
		else
		{
			return nativeTtyUsbInit(mFd, 0, NOBLOCK_VMIN);
		}
	}

	/*******************************************************************************
	 * 
	 * Function: ttyRead()
	 * 
	 * Description : Get data from a tty device.
	 * 
	 * Parameters : buff (byte[]) - Buffer to receive data
	 * 
	 * Return : > 0 (int) - Number of bytes successfully read 0 (int) - 0 bytes
	 * have been read - EOF of tty device < 0 (int) - Error
	 * 
	 *******************************************************************************/
	public int ttyRead(byte[] buff)
	{
		// Reads in the mode from the last init call. A null buff throws NullPointerException at
		// buff.length before native code runs.
		return nativeTtyRead(mFd, mReadBlock, buff, 0, buff.length);
	}

	/*******************************************************************************
	 * 
	 * Function: ttyRead()
	 * 
	 * Description : Get data from a tty device.
	 * 
	 * Parameters : buff (byte[]) - Buffer to receive data size (int) - Size of
	 * receive buffer
	 * 
	 * Return : > 0 (int) - Number of bytes successfully read 0 (int) - 0 bytes
	 * have been read - EOF of tty device < 0 (int) - Error
	 * 
	 *******************************************************************************/
	public int ttyRead(byte[] buff, int size)
	{
		return nativeTtyRead(mFd, mReadBlock, buff, 0, size);
	}

	/*******************************************************************************
	 * 
	 * Function: ttyRead()
	 * 
	 * Description : Get data from a tty device.
	 * 
	 * Parameters : buff (byte[]) - Buffer to receive data offset (int) - Offset
	 * to get data size (int) - Size of receive buffer
	 * 
	 * Return : > 0 (int) - Number of bytes successfully read 0 (int) - 0 bytes
	 * have been read - EOF of tty device < 0 (int) - Error
	 * 
	 *******************************************************************************/
	public int ttyRead(byte[] buff, int offset, int size)
	{
		// Offset and size are passed to native code as given.
		return nativeTtyRead(mFd, mReadBlock, buff, offset, size);
	}

	/*******************************************************************************
	 * 
	 * Function: ttyReadBlock()
	 * 
	 * Description : Get data from a tty device. This is a block call until
	 * timeout.
	 * 
	 * Parameters : buff (byte[]) - Buffer to receive data
	 * 
	 * Return : > 0 (int) - Number of bytes successfully read 0 (int) - 0 bytes
	 * have been read - EOF of tty device < 0 (int) - Error
	 * 
	 *******************************************************************************/
	public int ttyReadBlock(byte[] buff)
	{
		return nativeTtyReadBlock(mFd, mReadBlock, buff, 0, buff.length);
	}

	/*******************************************************************************
	 * 
	 * Function: ttyReadBlock()
	 * 
	 * Description : Get data from a tty device. This is a block call until
	 * timeout.
	 * 
	 * Parameters : buff (byte[]) - Buffer to receive data size (int) - Size of
	 * receive buffer
	 * 
	 * Return : > 0 (int) - Number of bytes successfully read 0 (int) - 0 bytes
	 * have been read - EOF of tty device < 0 (int) - Error
	 * 
	 *******************************************************************************/
	public int ttyReadBlock(byte[] buff, int size)
	{
		return nativeTtyReadBlock(mFd, mReadBlock, buff, 0, size);
	}

	/*******************************************************************************
	 * 
	 * Function: ttyReadBlock()
	 * 
	 * Description : Get data from a tty device. This is a block call until
	 * timeout.
	 * 
	 * Parameters : buff (byte[]) - Buffer to receive data offset (int) - Offset
	 * to get data size (int) - Size of receive buffer
	 * 
	 * Return : > 0 (int) - Number of bytes successfully read 0 (int) - 0 bytes
	 * have been read - EOF of tty device < 0 (int) - Error
	 * 
	 *******************************************************************************/
	public int ttyReadBlock(byte[] buff, int offset, int size)
	{
		return nativeTtyReadBlock(mFd, mReadBlock, buff, offset, size);
	}

	/*******************************************************************************
	 * 
	 * Function: ttyWrite()
	 * 
	 * Description : Send data to a tty device
	 * 
	 * Parameters : buff (byte[]) - Buffer to send data
	 * 
	 *******************************************************************************/
	public int ttyWrite(byte[] buff)
	{
		// A null buff throws NullPointerException at buff.length before native code runs.
		return nativeTtyWrite(mFd, buff, 0, buff.length);
	}

	/*******************************************************************************
	 * 
	 * Function: ttyWrite()
	 * 
	 * Description : Send data to a tty device
	 * 
	 * Parameters : buff (byte[]) - Buffer to send data size (int) - Size of
	 * send buffer
	 * 
	 *******************************************************************************/
	public int ttyWrite(byte[] buff, int size)
	{
		return nativeTtyWrite(mFd, buff, 0, size);
	}

	/*******************************************************************************
	 * 
	 * Function: ttyWrite()
	 * 
	 * Description : Send data to a tty device
	 * 
	 * Parameters : buff (byte[]) - Buffer to send data offset (int) - Offset to
	 * send data size (int) - Size of send buffer
	 * 
	 *******************************************************************************/
	public int ttyWrite(byte[] buff, int offset, int size)
	{
		return nativeTtyWrite(mFd, buff, offset, size);
	}

	/*******************************************************************************
	 * 
	 * Function: ttySelect()
	 * 
	 * Description : Select on a tty file descriptor
	 * 
	 * Parameters : fd (int) - file descriptor to wait on
	 * 
	 *******************************************************************************/
	public int ttySelect(int fd)
	{
		// Waits on the fd argument, not on this object's descriptor. Pass getFd() to wait on this
		// tty.
		return nativeTtySelect(fd);
	}

	/*******************************************************************************
	 * 
	 * Function: ttySelectTimeout()
	 * 
	 * Description : Select on a tty file descriptor with a timeout
	 * 
	 * Parameters : fd (int) - file descriptor to wait on, timeout (int) -
	 * timeout value
	 * 
	 *******************************************************************************/
	public int ttySelectTimeout(int fd, int timeout)
	{
		return nativeTtySelectTimeout(fd, timeout);
	}

	/*******************************************************************************
	 * 
	 * Native function definitions
	 * 
	 *******************************************************************************/

	private static native int nativeTtyOpen(String devname, int oflag);

	private static native int nativeTtyClose(int fd);

	private static native int nativeTtyInit(int fd, int speed, int dataBits, int stopBits, int parity, int vmin, int vtime, boolean rtsCts);

	private static native int nativeTtyUsbInit(int fd, int vmin, int vtime);

	private static native int nativeTtyRead(int fd, boolean readBlock, byte[] buff, int offset, int size);

	private static native int nativeTtyReadBlock(int fd, boolean readBlock, byte[] buff, int offset, int size);

	private static native int nativeTtyWrite(int fd, byte[] buff, int offset, int size);

	private static native int nativeTtySelect(int fd);

	private static native int nativeTtySelectTimeout(int fd, int timeout);
}
