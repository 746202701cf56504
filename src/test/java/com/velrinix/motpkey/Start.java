package com.velrinix.motpkey;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start, no test of its own: mvn -q test -Dtest=Start
 * Launches the manifest's launcher activity under Robolectric as Android does, lets its 1.5 s pass,
 * opens each screen that the app starts in turn and prints the one it lands on with its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/** The screen that the app lands on from its launcher. */
	static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity screen = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			screen = open(next).get();
		}
		return screen;
	}

	@SuppressWarnings("unchecked")
	static ActivityController<? extends Activity> open(Intent intent) throws Exception {
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup();
	}

	@Test
	public void start() throws Exception {
		Activity screen = launch();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
