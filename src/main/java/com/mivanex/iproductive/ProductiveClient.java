/*
 * Runs as a Qt activity and forwards NFC tag events, wake-lock control, toasts, vibration and
 * runtime permissions between Android and native code through NativeInterface. Every static entry
 * point acts on m_instance, which the constructor sets, so the activity must exist before any of
 * them is called. NFC listening is counted: nfc_start enables foreground dispatch on the first
 * request, nfc_stop disables it when the count returns to zero, and onResume enables it again.
 * onNewIntent stores each discovered tag as m_lastTag, and nfc_write later writes to it, trying
 * NDEF first and then NDEF formatting.
 */
package com.mivanex.iproductive;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Build;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Timer;

import org.qtproject.qt5.android.bindings.QtActivity;

public class ProductiveClient extends QtActivity
{
	/**
	 * The activity that all static methods use for context, UI-thread posting and NFC dispatch.
	 */
	private static ProductiveClient m_instance;
	private static NfcAdapter m_adapter;
	/**
	 * The most recent tag delivered to onNewIntent, and the target of every write.
	 */
	private static Tag m_lastTag;
	private PowerManager.WakeLock wakeLock;
	private Timer timer;

	/**
	 * Number of nfc_start calls not yet matched by nfc_stop. Any value above zero means tags
	 * should be dispatched, and onNewIntent also checks it.
	 */
	private static int m_nfcStartCount;

	/**
		Sets up the ProductiveClient activity.
	 */
	public ProductiveClient()
	{
		super();
		m_instance = this;
		// Static fields outlive an instance, so the count is reset here to keep a new activity
		// from inheriting an old count.
		m_nfcStartCount = 0;
	}

	/**
		Each time the activity has been resumed, check whether NFC should be
		enabled. If this is true, re-enable it.
	*/
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d("iProductive", "onResume " + m_nfcStartCount);
		// Foreground dispatch only applies while the activity is resumed, so it is enabled again
		// on each resume while start requests are still outstanding.
		if (m_nfcStartCount > 0)
			listen_to_nfc_tags();
	}

	/**
	 * Called as a static entry point. It logs the requested settings and hands them to
	 * set_wake_lock on the instance. The duration is in milliseconds, and levels 1 to 4 are listed
	 * in the log text.
	 */
	static void set_power_management(
		int int_wake_duration, int int_wake_lock_level
	)
	{
		NativeInterface.logMessage(
			"iProductive", "Setting power management by the app, not by the OS"
		);
		NativeInterface.logMessage(
			"iProductive",
			"wake lock level: " +
				"\n1 = PARTIAL_WAKE_LOCK; " +
				"\n2 = SCREEN_DIM_WAKE_LOCK; " +
				"\n3 = SCREEN_BRIGHT_WAKE_LOCK; " +
				"\n4 = FULL_WAKE_LOCK;"
		);
		NativeInterface.logMessage(
			"iProductive", String.format(
				"wake duration: %s milliseconds; " +
					"\nwake lock level: %s", int_wake_duration,
				int_wake_lock_level
			)
		);

		m_instance.set_wake_lock(int_wake_duration, int_wake_lock_level);

	}

	/**
	 * Replaces any held lock with a new one that releases itself after int_wake_duration ms. For
	 * example, (5000, 2) acquires SCREEN_DIM_WAKE_LOCK | ON_AFTER_RELEASE for up to 5 seconds.
	 */
	void set_wake_lock(int int_wake_duration, int int_wake_lock_level ) {
		this.drop_wake_lock();
		PowerManager pm = (PowerManager) getApplicationContext().getSystemService( Context.POWER_SERVICE );
		int int_wake_lock_type;
		switch ( int_wake_lock_level ) {
			case 1:
				int_wake_lock_type = PowerManager.PARTIAL_WAKE_LOCK;
				NativeInterface.logMessage(
					"iProductive", PowerManager.class.getSimpleName() +
						".PARTIAL_WAKE_LOCK"
				);
				break;
			case 2:
				int_wake_lock_type = PowerManager.SCREEN_DIM_WAKE_LOCK;
				NativeInterface.logMessage(
					"iProductive", PowerManager.class.getSimpleName() +
						".SCREEN_DIM_WAKE_LOCK"
				);
				break;
			case 3:
				int_wake_lock_type = PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
				NativeInterface.logMessage(
					"iProductive", PowerManager.class.getSimpleName() +
						".SCREEN_BRIGHT_WAKE_LOCK"
				);
				break;
			case 4:
				int_wake_lock_type = PowerManager.FULL_WAKE_LOCK;
				NativeInterface.logMessage(
					"iProductive", PowerManager.class.getSimpleName() +
						".FULL_WAKE_LOCK"
				);
				break;
			// Any level outside 1 to 4, such as 0 or 7, falls back to a full wake lock.
			default:
				int_wake_lock_type = PowerManager.FULL_WAKE_LOCK;
				NativeInterface.logMessage(
					"iProductive", PowerManager.class.getSimpleName() +
						".FULL_WAKE_LOCK"
				);
				break;
		}
		// Keep the screen on a little longer after the lock is released
		int_wake_lock_type |= PowerManager.ON_AFTER_RELEASE;
		this.wakeLock = pm.newWakeLock(
			int_wake_lock_type, "iProductive NFC wake lock" );
		// Without reference counting, a single release frees the lock however often it was
		// acquired.
		this.wakeLock.setReferenceCounted(false);
		this.wakeLock.acquire(int_wake_duration);
	}

	/**
	 * Releases the lock only while it is still held. A lock that has already timed out stays
	 * referenced but is not released. Any exception is swallowed so that set_wake_lock can go on
	 * to create the new lock.
	 */
	void drop_wake_lock() {
		try {
			if ( this.wakeLock != null && this.wakeLock.isHeld()) {
				wakeLock.release();
				this.wakeLock = null;
			}
		}
		catch ( Throwable e ) {
			// ignored
		}
	}

	/**
	 * Routes ACTION_TAG_DISCOVERED intents to this activity. SINGLE_TOP delivers them to the
	 * running instance through onNewIntent instead of starting a new activity.
	 */
	static void listen_to_nfc_tags()
	{
		m_adapter = NfcAdapter.getDefaultAdapter(m_instance);

		PendingIntent nfcPendingIntent = PendingIntent.getActivity(
				m_instance,
				0,
				new Intent(m_instance, ProductiveClient.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
				0);

		IntentFilter tagDetected = new IntentFilter();
		tagDetected.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);

		// No tech lists are passed, so this action filter alone decides which tags are dispatched.
		IntentFilter[] writeTagFilters = new IntentFilter[]{tagDetected};

		m_adapter.enableForegroundDispatch(
				m_instance,
				nfcPendingIntent,
				writeTagFilters, null);
	}

	/**
		We need to keep track of the number of times that NFC tag listening has
		been enabled.

		This function may be called multiple times; only the first call
		enables listening.
	 */
	public static void nfc_start()
	{
		Log.d("iProductive", "Starting NFC");

		/*
			Nested NFC listen requests are only allowed to re-enable NFC listen
			the first time
		*/
		if (m_nfcStartCount == 0)
			listen_to_nfc_tags();

		// For example, start, start, stop leaves the count at 1 and dispatch stays on. A second
		// stop brings it to 0 and disables dispatch.
		m_nfcStartCount++;
	}

	public static void nfc_stop()
	{
		Log.d("iProductive", "Stopping NFC");

		/*
			This function may be called multiple times, but the start count
			never drops below zero, so stop requests cannot outnumber start
			requests.
		*/
		if (m_nfcStartCount == 0)
			return;

		m_nfcStartCount--;

		/*
			The NFC adapter may not have been initialised yet, therefore we
			need to check this first.
		*/
		if (m_adapter == null)
			return;

		if (m_nfcStartCount <= 0)
			m_adapter.disableForegroundDispatch(m_instance);
	}

	/**
		Writes the message to the last detected tag using NDEF.
	 */
	private static WriteResult ndef_write(NdefMessage message) throws IOException, FormatException
	{
		// Returns NotFound only when the tag has no NDEF technology, so nfc_write can fall back to
		// formatting. Failed means an error has already been reported to the native side.
		Ndef ndef =  Ndef.get(m_lastTag);
		if (ndef != null)
		{
			ndef.connect();
			if (!ndef.isWritable())
			{
				notify("Error: tag not writable");
				hapticFeedback(200, 200);
				NativeInterface.tagWriteError(toHex(m_lastTag.getId()), NativeInterface.WRITE_ERROR_WRITE_ERROR);
				return WriteResult.Failed;
			}

			int size = message.toByteArray().length;
			// A reported maximum of zero or less skips the size check. For example, a 60-byte
			// message on a 48-byte tag is rejected, but with a maximum of 0 the write is attempted
			// anyway.
			if (ndef.getMaxSize() > 0 && ndef.getMaxSize() < size)
			{
				notify("Error: tag too small");
				Log.d("iProductive", "Could not write to tag with size " + ndef.getMaxSize() + ", required " + size);
				hapticFeedback(200, 200);
				NativeInterface.tagWriteError(toHex(m_lastTag.getId()), NativeInterface.WRITE_ERROR_MESSAGE_TOO_BIG);
				return WriteResult.Failed;
			}

			// Exceptions from the write propagate to nfc_write, which only logs them and sends no
			// native callback.
			ndef.writeNdefMessage(message);
			NativeInterface.tagWritten(toHex(m_lastTag.getId()), "");
			return WriteResult.Success;
		}

		NativeInterface.tagWriteError(toHex(m_lastTag.getId()), NativeInterface.WRITE_ERROR_NO_TAG);
		return WriteResult.NotFound;
	}

	/**
		Formats the last detected tag as NDEF and writes the message to it.
	 */
	private static WriteResult ndef_formattable_write(NdefMessage message) throws IOException, FormatException
	{
		// Formatting and writing happen in one step. An IOException becomes Failed, while a
		// FormatException propagates to nfc_write.
		NdefFormatable ndef =  NdefFormatable.get(m_lastTag);
		if (ndef != null)
		{
			try
			{
				ndef.connect();
				ndef.format(message);
				NativeInterface.tagWritten(toHex(m_lastTag.getId()), "");
				return WriteResult.Success;
			}
			catch (IOException e)
			{
				notify("Error: Could not write tag");
				NativeInterface.tagWriteError(toHex(m_lastTag.getId()), NativeInterface.WRITE_ERROR_WRITE_ERROR);
				return WriteResult.Failed;
			}
		}

		NativeInterface.tagWriteError(toHex(m_lastTag.getId()), NativeInterface.WRITE_ERROR_NO_TAG);
		return WriteResult.NotFound;
	}

	/**
		Writes a string to the last detected NFC tag as a text record.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void nfc_write(String text)
	{
		try
		{
			// The payload is the raw UTF-8 text with no language header, so onNewIntent can read
			// it back by decoding the whole payload as UTF-8.
			NdefRecord textNdef = new NdefRecord(
					NdefRecord.TNF_EXTERNAL_TYPE,
					NdefRecord.RTD_TEXT,
					new byte[0],
					text.getBytes(StandardCharsets.UTF_8));

			NdefMessage message = new NdefMessage(new NdefRecord[] {textNdef});

			// We first try to write the tag as an NDEF tag.
			WriteResult result = ndef_write(message);

			Log.d("iProductive", "NDef write result: " + result);

			// Only NotFound falls through to the formattable path, because Failed has already been
			// reported.
			if (result == WriteResult.NotFound)
			{
				// Tag was not NDEF, try write as NDEF formattable tag.
				result = ndef_formattable_write(message);
				Log.d("iProductive", "NDef formattable write result: " + result);

				if (result == WriteResult.NotFound)
				{
					// When neither technology is present, the native side receives
					// WRITE_ERROR_NO_TAG twice, once from each write method, followed by
					// WRITE_ERROR_NO_TECH.
					NativeInterface.tagWriteError(toHex(m_lastTag.getId()), NativeInterface.WRITE_ERROR_NO_TECH);
				}
			}
		}
		catch (Exception e)
		{
			Log.d("iProductive", "Could not write tag ", e);
		}
	}

	/**
		Create android-native notification.
	 */
	public static void notify(final String message)
	{
		// Toasts have to be shown on the UI thread, so the message is posted there and callers on
		// any thread can use it.
		m_instance.runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(m_instance, message, Toast.LENGTH_SHORT).show();
					}
				});
	}

	/**
		Make the device vibrate for feedback.
	 */
	public static void hapticFeedback(final int duration, final int interval)
	{
		m_instance.runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						Vibrator v = (Vibrator)m_instance.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
						if(v == null)
							return;

						// The pattern starts at once, vibrates for duration, pauses for interval
						// and vibrates again, and -1 means it does not repeat. For example, (200,
						// 200) gives a 200 ms buzz, a 200 ms pause and another 200 ms buzz.
						if (interval > 0)
						{
							long pattern[] = {0, duration, interval, duration};
							v.vibrate(pattern, -1);
						}
						else
						{
							long pattern[] = {0, duration};
							v.vibrate(pattern, -1);
						}
					}
				});
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Tags are ignored unless listening has been requested through nfc_start.
		if (m_nfcStartCount <= 0 || !NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()))
			return;

		byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);

		Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		// The tag is stored even when it carries no messages, so a blank tag can still be written.
		m_lastTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		String payload = "";
		Ndef ndef = Ndef.get(m_lastTag);
		NdefMessage[] msgs;

		if (rawMsgs != null)
		{
			msgs = new NdefMessage[rawMsgs.length];
			for (int i = 0; i < rawMsgs.length; i++)
			{
				msgs[i] = (NdefMessage) rawMsgs[i];
			}
		}
		else
		{
			msgs = new NdefMessage[0];
		}

		// The inner loop stops after decoding the first record of each message. The outer loop
		// keeps the first non-empty result, so if message 1 starts with an empty record and
		// message 2 with "abc", the payload is "abc".
		for(NdefMessage msg : msgs)
		{
			for (NdefRecord record : msg.getRecords())
			{
				try
				{
					payload = new String(record.getPayload(), "UTF-8");
					break;
				}
				catch (UnsupportedEncodingException e) { }
			}

			if (payload.length() > 0)
				break;
		}

		// A max size of 0 tells the native side that the tag is not NDEF.
		NativeInterface.tagFound(toHex(id), payload, (ndef == null) ? 0 : ndef.getMaxSize());
	}

	/**
	 * Outcome of one write technology. NotFound means the tag lacks that technology.
	 */
	private enum WriteResult
	{
		Success,
		Failed,
		NotFound
	}

	/**
		Converts bytes to an uppercase hex string. The sign bits of each byte
		are masked off before conversion.
	 */
	public static String toHex(final byte[] bytes)
	{
		// Masking with 0xFF keeps the nibble indexes within 0 to 15. For example, {0x0A,
		// (byte)0xF3} becomes "0AF3", because 0xF3 masks to 243, whose high nibble 15 maps to 'F'
		// and low nibble 3 maps to '3'.
		final char[] hexArray = "0123456789ABCDEF".toCharArray();
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ )
		{
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Unknown codes map to an empty string, which hasPermission and requestPermission treat as
	 * unsupported.
	 */
	private static String iProductivePermissionToAndroid(int a_permission)
	{
		switch (a_permission)
		{
		case NativeInterface.PERMISSION_FILESYSTEM:
			return android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		case NativeInterface.PERMISSION_MAC_ADDRESS:
			return android.Manifest.permission.ACCESS_FINE_LOCATION;
		}

		return "";
	}

	/**
		Receives the result of requestPermission and passes it on to the
		native side.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// requestPermission uses the permission code as the request code, so results arrive keyed
		// by 1 or 2 and are forwarded under that same code, while request code 0 is ignored.
		if (requestCode == 0)
			return;

		boolean allGranted = true;
		for (int result : grantResults)
		{
			if (result != PackageManager.PERMISSION_GRANTED)
			{
				allGranted = false;
				break;
			}
		}

		if (allGranted)
			NativeInterface.permissionGranted(requestCode);
		else
			NativeInterface.permissionDenied(requestCode);
	}

	public static boolean hasPermission(int a_permission)
	{
		String permission = iProductivePermissionToAndroid(a_permission);
		if (permission.isEmpty())
			return false;

		boolean result = (ContextCompat.checkSelfPermission(m_instance.getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED);
		Log.d("iProductive", "has permission for " + permission + " (" + a_permission + ")? " + result);
		return result;
	}

	public static void requestPermission(int a_permission)
	{
		String permission = iProductivePermissionToAndroid(a_permission);
		if (permission.isEmpty())
			return;

		Log.d("iProductive", "Requesting permission " + permission + " (" + a_permission + ")");

		// Passing the permission code as the request code lets onRequestPermissionsResult report
		// which permission was answered.
		ActivityCompat.requestPermissions(m_instance, new String[] { permission }, a_permission);
	}

	public static String getHardwareId()
	{
		return Build.SERIAL;
	}
}
