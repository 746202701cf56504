/*
 * Checks that Start.launch() yields a PinSet, and that the launcher activity shows version 1.6.1
 * and then starts the next activity and finishes itself after a delay greater than 1400 ms and at
 * most 1500 ms.
 */
package com.velrinix.motpkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;

public class StartTest extends Screens {

	@Test
	public void firstRunLandsOnPinSetting() throws Exception {
		assertTrue(Start.launch() instanceof PinSet);
	}

	@Test
	public void loadViewShowsTheManifestVersionAndWaitsItsTime() throws Exception {
		Activity load = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		assertEquals("1.6.1", ((TextView) load.findViewById(R.id.loadView_version)).getText().toString());
		// The main looper runs posted tasks only when idled, so nothing started at 1400 ms and a
		// start after 100 ms more pin the delay into that range.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertNotNull(shadowOf(app).getNextStartedActivity());
		assertTrue(load.isFinishing());
	}
}
