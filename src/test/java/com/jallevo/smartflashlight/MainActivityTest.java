/*
 * Checks that MainActivity opens on the torch section, with its switch and seek bars in place. It
 * then selects the second tab and idles the main looper so the fragment replace is applied, after
 * which the Morse text field is present.
 */
package com.jallevo.smartflashlight;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as its launcher does: `mvn test -Dtest=MainActivityTest`. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startsOnTheTorchAndTheSecondTabShowsMorse() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(activity.findViewById(R.id.flashLightSwitch));
		assertNotNull(activity.findViewById(R.id.onflashingPeriodSb));

		activity.getActionBar().setSelectedNavigationItem(1);
		ShadowLooper.idleMainLooper();
		assertNotNull(activity.findViewById(R.id.flashText));
		// Null shows that the Morse fragment replaced the torch fragment instead of being added
		// beside it.
		assertNull(activity.findViewById(R.id.flashLightSwitch));
	}
}
