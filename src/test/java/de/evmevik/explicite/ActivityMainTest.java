package de.evmevik.explicite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
	@Test
	public void startShowsSurveyList() throws Exception {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
		String page = null;
		for (int i = 0; i < 100 && (page == null || !page.contains("div_surveys")); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			page = shadowOf(main.webView).getLastLoadDataWithBaseURL() == null ? null : shadowOf(main.webView).getLastLoadDataWithBaseURL().data;
		}
		System.out.println(page);
		assertTrue(page.contains("div_surveys"));
	}
}
