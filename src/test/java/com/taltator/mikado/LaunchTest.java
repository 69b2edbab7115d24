/*
 * A fresh launch must reach the game-type menu with one dob for each of the four game types. The
 * activity must not finish, and no TRACE message may start with "failed to".
 */
package com.taltator.mikado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void startShowsTheGameTypeMenu() {
		GlHost host = GlHost.launch();
		host.play(1);

		assertEquals(GameView.GAMESTATE_MENU_GAMETYPE, host.view.game_state);
		assertEquals(1, host.dobs(GameView.TAG_MENUITEM_SINGLE).size());
		assertEquals(1, host.dobs(GameView.TAG_MENUITEM_ARCADE).size());
		assertEquals(1, host.dobs(GameView.TAG_MENUITEM_COMPETE).size());
		assertEquals(1, host.dobs(GameView.TAG_MENUITEM_LOOSER).size());
		assertFalse(host.activity.isFinishing());
		// A failed load or setup logs a "failed to" message under TRACE without throwing, so the
		// log is checked here.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TRACE"))
			assertFalse(item.msg, item.msg.startsWith("failed to"));
	}
}
