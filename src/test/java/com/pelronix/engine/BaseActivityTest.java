package com.pelronix.engine;

import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeHelpers.class)
public class BaseActivityTest
{
	@Before
	public void clearCalls()
	{
		ShadowNativeHelpers.calls.clear();
	}

	@Test
	public void launchCreatesAndStartsTheNativeGame()
	{
		BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		shadowOf(activity.getMainLooper()).idle();

		assertEquals("onCreate", ShadowNativeHelpers.calls.get(0));
		assertEquals("startLoop", ShadowNativeHelpers.calls.get(1));
		assertEquals(activity.getPackageResourcePath(), ShadowNativeHelpers.apkPath);
		assertEquals(activity.getFilesDir().getAbsolutePath(), ShadowNativeHelpers.storagePath);
		assertEquals("en", ShadowNativeHelpers.locale);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof BaseActivity.ERSSurfaceView);
	}
}
