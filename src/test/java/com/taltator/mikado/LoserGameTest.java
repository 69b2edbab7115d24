package com.taltator.mikado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoserGameTest {
	@Test
	public void turnsPassUntilWhoeverLiftsTheMikadoLoses() {
		GlHost host = GlHost.startGame(GameView.TAG_MENUITEM_LOOSER);
		GameView view = host.view;
		final int mikado = -GameView.STICKTYPE_MIKADO;

		// A free stick that is not the Mikado goes up alone, without points, and the turn passes.
		int stick = host.tapStick(true, mikado);
		assertNotEquals(0, stick);
		assertTrue(view.sticklist[stick].moveup);
		assertTrue(view._mikadolefttopick());
		assertEquals(0, view.game_score[1]);
		assertEquals(1, host.dobs(0).stream().filter(d -> "TappertextNextPlayer".equals(d.contentstring)).count());
		assertEquals(0, view.game_pickplayer);
		host.play(1.5f);
		assertEquals(GameView.GAMESTATE_PICK, view.game_state);
		assertEquals(view.game_currplayer, view.game_pickplayer);

		// Sticks that lie over the Mikado are taken first, until it can be tapped.
		for (int turn = 0; turn < 41; turn++) {
			if (host.tapStick(true, -mikado) != 0 || host.tapStick(false, -mikado) != 0) break;
			assertNotEquals(0, host.tapStick(true, mikado));
			host.play(1.5f);
		}
		assertFalse(view._mikadolefttopick());
		assertEquals("YOU LOOSE", SingleGameTest.headline(host));
		host.play(3);
		assertEquals(GameView.GAMESTATE_MENU_PLAYAGAIN, view.game_state);
	}
}
