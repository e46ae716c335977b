/*
 * Robolectric tests for createLSID, which gets an ID from a server, stores it and hands it to the
 * game through didCompleteLoadingForLSID. Each lookup clears the recorded engine calls first, so
 * the answer read belongs to that call. tearDown turns off Settings.DEBUG, a static one test
 * switches on to make the lookup fail.
 */
package jp.co.obraria.appli.android.als;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import game.engine.NativeEngine;
import jp.co.obraria.android.ls.round.Settings;
import jp.co.obraria.android.ls.round.storage.Reader;
import server.IdServer;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CreateLsidTest {
	private AppActivity activity;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		NativeEngine.clear();
	}

	@After
	public void tearDown() {
		Settings.DEBUG = false;
	}

	// The ID the game is handed, once the lookup has come back to the main thread.
	private String awaitLsid() throws Exception {
		// Waits up to 10 s, 20 ms apart, idling the main looper each turn because the answer is
		// delivered there.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (NativeEngine.has("didCompleteLoadingForLSID")) {
				return (String) NativeEngine.last("didCompleteLoadingForLSID").args[0];
			}
		}
		// No answer within 10 s fails the test.
		throw new AssertionError("no didCompleteLoadingForLSID");
	}

	private String lookUp() throws Exception {
		NativeEngine.clear();
		activity.createLSID();
		return awaitLsid();
	}

	@Test
	public void asksTheServerOnceAndKeepsTheId() throws Exception {
		// Counts the server requests made so far, so the check below can see exactly one more.
		int requests = IdServer.requests;
		String id = lookUp();
		assertTrue(id, id.startsWith("LS"));
		assertEquals(id, Reader.read(activity).toString());
		// The second lookup is served from storage and makes no request.
		assertEquals(id, lookUp());
		assertEquals("stored: no request", requests + 1, IdServer.requests);

		// The stored ID lost: the same device gets the same ID again, another device a new one.
		activity.getSharedPreferences(Settings.ID_CACHE_STORE, Context.MODE_PRIVATE).edit().clear().commit();
		// With only the ID cache cleared, the server returns the same ID for this device.
		assertEquals(id, lookUp());
		activity.getSharedPreferences(Settings.ID_CACHE_STORE, Context.MODE_PRIVATE).edit().clear().commit();
		// Clearing the second store as well makes the device look new, so the server gives a
		// different ID, which is stored in turn.
		activity.getSharedPreferences("weltenia_did", Context.MODE_PRIVATE).edit().clear().commit();
		String other = lookUp();
		assertNotEquals(id, other);
		assertEquals(other, Reader.read(activity).toString());
	}

	@Test
	public void noAnswerGivesAnEmptyIdAndStoresNothing() throws Exception {
		Settings.DEBUG = true; // the staging host, which no name lookup finds here
		// With no answer the game still gets a callback, with an empty ID, and nothing is stored.
		assertEquals("", lookUp());
		assertTrue(Reader.read(activity).isEmpty());
	}
}
