// Stand-in for the native Qt program's side of NativeInterface: under Robolectric it receives the
// native calls that the Java code makes, prints each one and keeps it for tests to read.
package stubs;

import com.mivanex.iproductive.NativeInterface;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeInterface.class)
public class ShadowNativeInterface
{
	public static final List<String> calls = new ArrayList<>();

	private static void receive(String call)
	{
		System.out.println("native side: " + call);
		calls.add(call);
	}

	@Implementation
	protected static void tagFound(String a_id, String a_message, int a_maxSize)
	{
		receive("tagFound " + a_id + " \"" + a_message + "\" " + a_maxSize);
	}

	@Implementation
	protected static void tagWritten(String a_id, String a_message)
	{
		receive("tagWritten " + a_id + " \"" + a_message + "\"");
	}

	@Implementation
	protected static void tagWriteError(String a_id, int a_errorType)
	{
		receive("tagWriteError " + a_id + " " + a_errorType);
	}

	@Implementation
	protected static void logMessage(String a_level, String a_message)
	{
		receive("logMessage " + a_level + ": " + a_message);
	}

	@Implementation
	protected static void permissionGranted(int a_permission)
	{
		receive("permissionGranted " + a_permission);
	}

	@Implementation
	protected static void permissionDenied(int a_permission)
	{
		receive("permissionDenied " + a_permission);
	}
}
