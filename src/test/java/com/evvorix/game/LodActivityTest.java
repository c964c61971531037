package com.evvorix.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LodActivityTest {
	static java.util.List<String> engine() {
		java.util.List<String> lines = new java.util.ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LOD"))
			lines.add(item.msg);
		return lines;
	}

	@Test
	public void startsThroughTheManifest() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LodActivity.class.getName(), launch.getComponent().getClassName());
		LodActivity activity = Robolectric.buildActivity(LodActivity.class, launch).setup().get();
		assertTrue(engine().contains("onSetSound(true)"));
		assertEquals(View.GONE, activity.findViewById(R.id.joinbtn).getVisibility());
		assertEquals("onStartSession YOUR_FLURRY_API_KEY", ShadowLog.getLogsForTag("FlurryAgent").get(0).msg);
	}
}
