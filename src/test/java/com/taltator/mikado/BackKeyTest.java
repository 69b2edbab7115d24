/*
 * Checks that the back key unwinds in three steps. The first press closes the settings overlay and
 * leaves the game in its pick state. The second leaves the game for the game-type menu. The third
 * finishes the activity.
 */
package com.taltator.mikado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {
	@Test
	public void backClosesOverlayThenGameThenLeaves() {
		GlHost host = GlHost.startGame(GameView.TAG_MENUITEM_ARCADE);

		SettingsTest.press(host, KeyEvent.KEYCODE_MENU);
		assertTrue(host.activity.showingsettings);
		SettingsTest.press(host, KeyEvent.KEYCODE_BACK);
		host.play(0.1f);
		assertFalse(host.activity.showingsettings);
		// With settings closed, no fragment remains in the content container.
		assertEquals(null, host.activity.getFragmentManager().findFragmentById(android.R.id.content));
		assertEquals(GameView.GAMESTATE_PICK, host.view.game_state);

		SettingsTest.press(host, KeyEvent.KEYCODE_BACK);
		host.play(0.1f);
		assertEquals(GameView.GAMESTATE_MENU_GAMETYPE, host.view.game_state);
		// The second press only leaves the game; the activity keeps running.
		assertFalse(host.activity.isFinishing());

		SettingsTest.press(host, KeyEvent.KEYCODE_BACK);
		host.play(0.1f);
		// On the game-type menu, back ends the activity.
		assertTrue(host.activity.isFinishing());
	}
}
