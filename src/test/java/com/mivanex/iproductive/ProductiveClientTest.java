/*
 * Robolectric tests that play the native Qt side against ProductiveClient by calling its static
 * entry points directly. Each test starts from launch, which gives the device NFC hardware and the
 * NFC feature and then builds and resumes the activity. Results are read from three places: the
 * shadow NFC adapter's enabled and disabled activity, the Robolectric shadows for power,
 * vibration, toasts and permissions, and the strings that ShadowNativeInterface records for each
 * native call. That record list is static and shared by every test, so it is cleared after setup
 * and again inside write.
 */
package com.mivanex.iproductive;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.tech.TagTechnology;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShadowNativeInterface;
import stubs.StandInTag;

@RunWith(RobolectricTestRunner.class)
public class ProductiveClientTest
{
	/**
	 * Shows up in every native call as the uppercase hex string 04A57F, one pair of digits per
	 * byte.
	 */
	private static final byte[] ID = {0x04, (byte) 0xA5, 0x7F};
	/**
	 * Aliases the static list in ShadowNativeInterface, so entries survive from one test to the
	 * next unless cleared.
	 */
	private final List<String> calls = ShadowNativeInterface.calls;
	private Application app;
	private ActivityController<ProductiveClient> controller;
	private ProductiveClient activity;
	private ShadowNfcAdapter nfc;

	@Before
	public void launch()
	{
		app = RuntimeEnvironment.getApplication();
		// The hardware flag and the package feature are both set before the activity is built, so
		// an NFC adapter exists when ProductiveClient is created.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		// setup() drives the activity through create, start and resume, so a test begins with a
		// resumed activity.
		controller = Robolectric.buildActivity(ProductiveClient.class).setup();
		activity = controller.get();
		nfc = shadowOf(NfcAdapter.getDefaultAdapter(app));
		// Clearing here leaves only the calls made by the test body for assertions to see.
		calls.clear();
	}

	private static NdefMessage text(String text)
	{
		// A single MIME record whose UTF-8 payload the native side receives as the message text,
		// for example "second".
		return new NdefMessage(NdefRecord.createMime("text/plain", text.getBytes(UTF_8)));
	}

	/** The system turns foreground dispatch off, as it does when the activity pauses. */
	private void dispatchOff()
	{
		// After the field is nulled, getEnabledActivity stays null unless ProductiveClient enables
		// foreground dispatch again, so a test can see whether a later step re-enabled it.
		ReflectionHelpers.setField(nfc, "enabledActivity", null);
	}

	private List<String> write(StandInTag tag, String text)
	{
		// The discovery intent goes first so that ProductiveClient has a current tag. Its tagFound
		// entry is then cleared, and only what nfc_write reports remains in the returned live
		// list.
		controller.newIntent(tag.discovered());
		calls.clear();
		ProductiveClient.nfc_write(text);
		return calls;
	}

	@Test
	public void resumeListensAgainWhileStarted()
	{
		// Setup's resume alone must not enable dispatch; only nfc_start does.
		assertNull(nfc.getEnabledActivity());
		ProductiveClient.nfc_start();
		dispatchOff();
		controller.pause().resume();
		assertSame(activity, nfc.getEnabledActivity());
	}

	@Test
	public void nestedStartsListenUntilTheLastStop()
	{
		// Trace of the start/stop pairing: the first start enables dispatch, and a second start
		// does not enable it again. One stop still leaves dispatch on, and the second stop
		// disables it. The extra stop at the end, followed by a start that listens again, shows
		// the count cannot go below zero; otherwise that start would only bring it back to zero.
		ProductiveClient.nfc_start();
		assertSame(activity, nfc.getEnabledActivity());
		dispatchOff();
		ProductiveClient.nfc_start();
		assertNull(nfc.getEnabledActivity());
		ProductiveClient.nfc_stop();
		assertNull(nfc.getDisabledActivity());
		ProductiveClient.nfc_stop();
		assertSame(activity, nfc.getDisabledActivity());

		ProductiveClient.nfc_stop();
		ProductiveClient.nfc_start();
		assertSame(activity, nfc.getEnabledActivity());
	}

	@Test
	public void tagsReachTheNativeSideOnlyWhileListening()
	{
		NdefMessage empty = new NdefMessage(new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null));
		// The extra set after discovered() replaces the tag's own message, so "first" is never
		// reported.
		Intent intent = StandInTag.ndef(ID, text("first"), 137, true).discovered()
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {empty, text("second"), text("third")});
		// Four deliveries, two expected reports. The intent before nfc_start is ignored, and so is
		// the NDEF_DISCOVERED copy. The plain tag intent reports "second", passing over the empty
		// message ahead of it and leaving out "third". A tag that offers only NFC_A reports an
		// empty text and size 0.
		controller.newIntent(intent);
		ProductiveClient.nfc_start();
		controller.newIntent(new Intent(intent).setAction(NfcAdapter.ACTION_NDEF_DISCOVERED));
		controller.newIntent(intent);
		controller.newIntent(new StandInTag(ID, TagTechnology.NFC_A, new Bundle()).discovered());
		assertEquals(asList("tagFound 04A57F \"second\" 137", "tagFound 04A57F \"\" 0"), calls);
	}

	@Test
	public void writesGoToTheTagOrReportWhyNot()
	{
		ProductiveClient.nfc_start();
		StandInTag tag = StandInTag.ndef(ID, null, 137, true);
		// A successful write reports tagWritten with an empty text.
		assertEquals(asList("tagWritten 04A57F \"\""), write(tag, "ünïcode text"));
		controller.newIntent(tag.discovered());
		// Index 1 because the list still holds the tagWritten entry returned by write.
		assertEquals("tagFound 04A57F \"ünïcode text\" 137", calls.get(1));

		assertEquals(asList("tagWriteError 04A57F 3"), write(StandInTag.ndef(ID, null, 137, false), "text"));
		StandInTag small = StandInTag.ndef(ID, null, 8, true);
		// "five." as a text/plain short record is 18 bytes: 3 header bytes, 10 type bytes and 5
		// payload bytes. That is over the limit of 8, so the write fails and the tag keeps no
		// message.
		assertEquals(asList("tagWriteError 04A57F 2"), write(small, "five."));
		assertNull(small.message);
		// A maximum size of 0 is not treated as a limit.
		assertEquals(asList("tagWritten 04A57F \"\""), write(StandInTag.ndef(ID, null, 0, true), "no limit"));

		StandInTag formatable = new StandInTag(ID, TagTechnology.NDEF_FORMATABLE, new Bundle());
		// The formatable tag yields one tagWriteError 0 before the formatted write succeeds. The
		// payload check then confirms the text landed on the tag.
		assertEquals(asList("tagWriteError 04A57F 0", "tagWritten 04A57F \"\""), write(formatable, "formatted"));
		assertEquals("formatted", new String(formatable.message.getRecords()[0].getPayload(), UTF_8));

		assertEquals(asList("tagWriteError 04A57F 0", "tagWriteError 04A57F 0", "tagWriteError 04A57F 1"),
				write(new StandInTag(ID, TagTechnology.NFC_A, new Bundle()), "text"));
	}

	@Test
	public void wakeLockReplacesTheLastAndEndsAfterItsDuration()
	{
		// The second call must release the first lock. Levels 2 and 7 map to the dim and full
		// screen locks, both with ON_AFTER_RELEASE.
		ProductiveClient.set_power_management(1000, 2);
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		ProductiveClient.set_power_management(1000, 7);
		PowerManager.WakeLock second = ShadowPowerManager.getLatestWakeLock();
		assertEquals(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, (int) ReflectionHelpers.getField(first, "mFlags"));
		assertEquals(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, (int) ReflectionHelpers.getField(second, "mFlags"));
		assertFalse(first.isHeld());
		assertTrue(second.isHeld());
		assertTrue(calls.contains("logMessage iProductive: wake duration: 1000 milliseconds; \nwake lock level: 7"));
		// The lock was taken with a 1000 ms timeout, so 1001 ms later it is no longer held.
		ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
		assertFalse(second.isHeld());
	}

	@Test
	public void notifyShowsAToast()
	{
		ProductiveClient.notify("Tag written");
		assertEquals("Tag written", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void hapticFeedbackVibratesAPattern()
	{
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		ProductiveClient.hapticFeedback(200, 100);
		// The pattern is no delay, buzz, pause, buzz. With a pause of 0 it shrinks to a single
		// buzz.
		assertArrayEquals(new long[] {0, 200, 100, 200}, shadowOf(vibrator).getPattern());
		ProductiveClient.hapticFeedback(300, 0);
		assertArrayEquals(new long[] {0, 300}, shadowOf(vibrator).getPattern());
	}

	@Test
	public void permissionsAreCheckedRequestedAndReported()
	{
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertTrue(ProductiveClient.hasPermission(NativeInterface.PERMISSION_FILESYSTEM));
		// An unknown code reports no permission and starts no request.
		assertFalse(ProductiveClient.hasPermission(99));
		ProductiveClient.requestPermission(99);
		assertNull(shadowOf(activity).getLastRequestedPermission());

		ProductiveClient.requestPermission(NativeInterface.PERMISSION_MAC_ADDRESS);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The permission code doubles as the request code, so the result comes back under the same
		// number.
		assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
		assertEquals(NativeInterface.PERMISSION_MAC_ADDRESS, request.requestCode);

		String[] permissions = request.requestedPermissions;
		// Code 2 granted yields permissionGranted. Code 1, with one denied entry, yields
		// permissionDenied. Code 0 reports nothing.
		activity.onRequestPermissionsResult(2, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
		activity.onRequestPermissionsResult(1, permissions, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
		activity.onRequestPermissionsResult(0, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(asList("permissionGranted 2", "permissionDenied 1"), calls);
	}

	@Test
	public void hardwareIdIsTheDeviceSerial()
	{
		// SERIAL is a static final field, so it is set by reflection.
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "R58M40ABCDE");
		assertEquals("R58M40ABCDE", ProductiveClient.getHardwareId());
	}
}
