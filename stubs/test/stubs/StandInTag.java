// Stand-in for the NFC chip and a tag in front of it: a real android.nfc.Tag whose tag service keeps
// the NDEF message written or formatted onto it, and the intent the device sends on finding it.
package stubs;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

public class StandInTag extends INfcTag.Default
{
	public final Tag tag;
	/** The NDEF message on the tag, or null while it has none. */
	public NdefMessage message;
	private boolean ndef;

	/** A tag with one technology, such as TagTechnology.NDEF_FORMATABLE or NFC_A. */
	public StandInTag(byte[] id, int technology, Bundle extras)
	{
		ndef = technology == TagTechnology.NDEF;
		message = ndef ? (NdefMessage) extras.getParcelable(Ndef.EXTRA_NDEF_MSG) : null;
		tag = new Tag(id, new int[] {technology}, new Bundle[] {extras}, 1, 1, this);
	}

	public static StandInTag ndef(byte[] id, NdefMessage message, int maxSize, boolean writable)
	{
		Bundle extras = new Bundle();
		extras.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
		extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize);
		extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
		extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
		return new StandInTag(id, TagTechnology.NDEF, extras);
	}

	/** The intent the device dispatches when it discovers the tag. */
	public Intent discovered()
	{
		Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_ID, tag.getId())
				.putExtra(NfcAdapter.EXTRA_TAG, tag);
		if (message != null)
			intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
		return intent;
	}

	/**
	 * Always reports the tag as current and always succeeds. A real tag service reports error
	 * codes when a write or format fails. Writes here are stored whatever their size or the tag's
	 * read-only state, and the format ignores the key.
	 */
	@Override
	public boolean isTagUpToDate(long cookie)
	{
		return true;
	}

	@Override
	public boolean isNdef(int handle)
	{
		return ndef;
	}

	@Override
	public int ndefWrite(int handle, NdefMessage written)
	{
		message = written;
		return 0;
	}

	@Override
	public int formatNdef(int handle, byte[] key)
	{
		ndef = true;
		return 0;
	}
}
