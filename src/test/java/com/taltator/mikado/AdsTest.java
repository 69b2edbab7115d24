/*
 * Checks how MainActivity places its banner ad and when it allows a fullscreen ad. The first test
 * follows the banner view through a pause and a resume. The second sets the two static timestamps
 * by hand, calls ShowFullscreenAd, and reads whether timeoflastfullscreenad moved.
 */
package com.taltator.mikado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;

import com.taltator.addapptr.AATKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	@Test
	public void bannerSitsInTheLayoutWhileResumed() {
		GlHost host = GlHost.launch();
		View banner = AATKit.getPlacementView(MainActivity.adsbannerplacement);
		// The banner sits in the same container as the game view.
		assertSame(host.view.getParent(), banner.getParent());
		host.play(0.1f);
		// After one frame the game view has taken the banner's laid-out height, which must not be
		// zero.
		assertNotEquals(0, host.view.bannerheight);
		assertEquals(banner.getHeight(), host.view.bannerheight);

		host.controller.pause();
		// Pausing takes the banner out of the layout, and resuming puts it back into the game
		// view's container.
		assertNull(banner.getParent());
		host.controller.resume();
		assertSame(host.view.getParent(), banner.getParent());
	}

	@Test
	public void fullscreenAdWaits30SecondsThenAMinute() {
		GlHost host = GlHost.launch();
		long now = System.currentTimeMillis();

		// 20 s since ads started is under the 30 s wait, so no ad shows and the stamp stays 0.
		MainActivity.timeofstartads = now - 20000;
		host.activity.ShowFullscreenAd();
		assertEquals(0, MainActivity.timeoflastfullscreenad);

		// At 35 s the wait is over, so the ad shows and stamps the time.
		MainActivity.timeofstartads = now - 35000;
		host.activity.ShowFullscreenAd();
		assertNotEquals(0, MainActivity.timeoflastfullscreenad);

		// 45 s since the last ad is under a minute, so the stamp stays as set.
		MainActivity.timeoflastfullscreenad = now - 45000;
		host.activity.ShowFullscreenAd();
		assertEquals(now - 45000, MainActivity.timeoflastfullscreenad);

		MainActivity.timeoflastfullscreenad = now - 65000;
		host.activity.ShowFullscreenAd();
		// At 65 s the ad shows again and the stamp lands near now, within 5000 ms.
		assertEquals(now, MainActivity.timeoflastfullscreenad, 5000);
	}
}
