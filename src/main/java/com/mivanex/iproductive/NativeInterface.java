/*
 * Declares the Java side of a bridge to native code, together with the integer codes that travel
 * across it. The activity calls the native methods to report tag, write, sync, log and permission
 * events, and passes the constants here as their error and permission arguments.
 */
package com.mivanex.iproductive;

public class NativeInterface
{
	public static native void tagFound(String a_id, String a_message, int a_maxSize);
	public static native void tagLost(String a_id);
	public static native void tagWritten(String a_id, String a_message);
	public static native void tagWriteError(String a_id, int a_errorType);

	/**
	 * Error codes for tagWriteError. The activity sends NO_TAG when a tag lacks one write
	 * technology, and NO_TECH once both technologies are missing.
	 */
	public static final int WRITE_ERROR_NO_TAG = 0;
	public static final int WRITE_ERROR_NO_TECH = 1;
	public static final int WRITE_ERROR_MESSAGE_TOO_BIG = 2;
	public static final int WRITE_ERROR_WRITE_ERROR = 3;

	public static native void backgroundSynchronize();

	public static native void logMessage(String a_level, String a_message);

	public static native void permissionGranted(int a_permission);
	public static native void permissionDenied(int a_permission);

	/**
	 * Permission codes for the activity, which maps them to Android permissions and reuses them as
	 * request codes.
	 */
	public static final int PERMISSION_FILESYSTEM = 1;
	public static final int PERMISSION_MAC_ADDRESS = 2;
}
