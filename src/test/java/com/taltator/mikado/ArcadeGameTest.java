/*
 * Plays an arcade game through GlHost to check its clock. The clock holds at 31 s until the first
 * stick is lifted. Each later lift adds half a second, up to 60 s. Running out stops picking and
 * shows the timeout headline.
 */
package com.taltator.mikado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArcadeGameTest {
	@Test
	public void clockRunsFromTheFirstPickWithBonusUntilTimeOut() {
		GlHost host = GlHost.startGame(GameView.TAG_MENUITEM_ARCADE);
		GameView view = host.view;
		host.play(2);
		// Two seconds with no pick leave the clock where it started.
		assertEquals(31f, view.game_timeleft, 0);

		assertNotEquals(0, host.tapStick(true, 0));
		host.play(1);
		assertEquals(30f, view.game_timeleft, 0.1f);

		float before = view.game_timeleft;
		assertNotEquals(0, host.tapStick(true, 0));
		// Each tap draws one 0.02 s frame before the lift and one after it, and the 0.5 s bonus
		// lands in between: before − 0.02 + 0.5 − 0.02.
		assertEquals(before + 0.5f - 0.04f, view.game_timeleft, 0.01f);
		assertEquals(String.format("%.2f", view.game_timeleft), host.dobs(GameView.TAG_ICON_TIME).get(0).contentstring);

		view.game_timeleft = 59.9f;
		assertNotEquals(0, host.tapStick(true, 0));
		// 59.88 after the first frame, plus 0.5, is capped at 60, and the second frame leaves
		// 59.98.
		assertEquals(60f - 0.02f, view.game_timeleft, 0.001f);

		host.play(61);
		// Playing past zero clamps the clock at 0, and game_pickplayer 0 lets no one pick.
		assertEquals(0f, view.game_timeleft, 0);
		assertEquals(0, view.game_pickplayer);
		assertEquals("TappertextTimeout", SingleGameTest.headline(host));
		host.play(3);
		assertTrue(view.game_state == GameView.GAMESTATE_ENTERNAME || view.game_state == GameView.GAMESTATE_MENU_PLAYAGAIN);
	}
}
