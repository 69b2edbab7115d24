/*
 * Plays a two-player compete game of one round. A fault passes the turn to the next player. The
 * last player's fault ends the round and shows the result page. The test then reads the page's
 * ranking, which lists each player's score and a rank image.
 */
package com.taltator.mikado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.ListPreference;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomGameTest {
	@Test
	public void faultsPassTheTurnAndTheRankingFollowsTheRounds() {
		GlHost host = GlHost.launch();
		GameView view = host.view;
		host.play(1);
		// The first menu press opens settings, where the round count is set to one; the second
		// press closes them before the game starts.
		SettingsTest.press(host, KeyEvent.KEYCODE_MENU);
		((ListPreference) SettingsTest.settings(host).findPreference("OptionRoundcount")).setValue("OptionRoundcount_1");
		SettingsTest.press(host, KeyEvent.KEYCODE_MENU);
		host.play(1);

		host.tapDob(GameView.TAG_MENUITEM_COMPETE);
		host.play(1);
		host.tapDob(GameView.TAG_MENUITEM_2PLAYER);
		host.play(1);
		assertEquals(2, view.game_numplayer);
		assertEquals(1, view.game_currplayer);
		// The game starts with player 1 on a 30 s clock.
		assertEquals(30f, view.game_timeleft, 0);

		assertNotEquals(0, host.tapStick(true, 0));
		int first = view.game_score[1];
		assertTrue(first > 0);
		// A blocked stick is a fault: player 1 keeps the points and the turn passes to player 2,
		// still in round 1.
		assertNotEquals(0, host.tapStick(false, 0));
		host.play(2);
		assertEquals(2, view.game_currplayer);
		assertEquals(view.game_currplayer, view.game_pickplayer);
		assertEquals(1, view.game_currround);

		// Player 2's fault ends the only round, so game_currplayer drops to 0 and the results
		// show.
		assertNotEquals(0, host.tapStick(false, 0));
		host.play(2.5f);
		assertEquals(0, view.game_currplayer);
		assertEquals(GameView.GAMESTATE_SHOWRESULT, view.game_state);
		String page = shadowOf(SingleGameTest.resultPage(host)).getLastLoadDataWithBaseURL().data;
		// Player 1's line, with the points, must come before player 2's line with 0.
		int one = page.indexOf("Player 1<br>" + first), two = page.indexOf("Player 2<br>0");
		assertTrue(page, 0 < one && one < two);
		// Each of the two ranks gets its own result image.
		assertTrue(page.contains("MikadoGameresult_1@1x.png") && page.contains("MikadoGameresult_2@1x.png"));
	}
}
