/*
 * A single runnable walk-through with no assertions; it passes unless a call throws. The order
 * matters. nfc_start comes before the tag intent so the tag is reported, and the tag is delivered
 * before nfc_write so there is a tag to write to. The permission is granted in the shadow before
 * the result is delivered, so the second hasPermission line can change. nfc_stop comes last so the
 * final line shows dispatch turned off.
 */
package com.mivanex.iproductive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandInTag;

/**
 * The start: does the host's part (a device with NFC launches ProductiveClient), then acts as the
 * native Qt program and prints what each call returns or shows. Run it with -Dtest=StartProductiveClient.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProductiveClient
{
	private static void print(String line)
	{
		System.out.println("start: " + line);
	}

	@Test
	public void start()
	{
		// Sends android.util.Log output to the console next to the start: and native side: lines.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		// Derived from the package name's hash, so the serial is fixed for this app and may
		// include a minus sign.
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SN" + app.getPackageName().hashCode());
		ActivityController<ProductiveClient> controller = Robolectric.buildActivity(ProductiveClient.class).setup();
		ProductiveClient activity = controller.get();
		ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(app));

		ProductiveClient.nfc_start();
		print("nfc_start, foreground dispatch on: " + (nfc.getEnabledActivity() == activity));
		byte[] text = "read from the tag".getBytes(StandardCharsets.UTF_8);
		StandInTag tag = StandInTag.ndef(new byte[] {0x04, (byte) 0xA5, 0x3C, (byte) 0xF0},
				new NdefMessage(NdefRecord.createMime("text/plain", text)), 137, true);
		controller.newIntent(tag.discovered());

		ProductiveClient.nfc_write("written by the start");
		print("on the tag now: " + new String(tag.message.getRecords()[0].getPayload(), StandardCharsets.UTF_8));

		ProductiveClient.set_power_management(60000, 3);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// mFlags is read by reflection because WakeLock has no public getter for its flags.
		int flags = ReflectionHelpers.getField(lock, "mFlags");
		print("wake lock held: " + lock.isHeld() + ", flags 0x" + Integer.toHexString(flags));

		ProductiveClient.notify("Tag written");
		print("toast: " + ShadowToast.getTextOfLatestToast());

		ProductiveClient.hapticFeedback(200, 100);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		print("vibration pattern: " + Arrays.toString(shadowOf(vibrator).getPattern()));

		int code = NativeInterface.PERMISSION_MAC_ADDRESS;
		print("hasPermission(" + code + "): " + ProductiveClient.hasPermission(code));
		ProductiveClient.requestPermission(code);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		print("requested " + Arrays.toString(request.requestedPermissions) + " with code " + request.requestCode);
		// Granting through the shadow is what makes hasPermission true. The callback afterwards
		// only delivers the result as the system would.
		shadowOf(app).grantPermissions(request.requestedPermissions);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		print("hasPermission(" + code + "): " + ProductiveClient.hasPermission(code));

		print("getHardwareId: " + ProductiveClient.getHardwareId());

		ProductiveClient.nfc_stop();
		print("nfc_stop, foreground dispatch off: " + (nfc.getDisabledActivity() == activity));
	}
}
