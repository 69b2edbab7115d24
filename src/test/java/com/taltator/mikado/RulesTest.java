/*
 * Checks the rules the game types rest on. Every stored board can be cleared. Each stick count
 * deals its own deck. Score tables insert in order, save, and fall back to the default table on a
 * bad header. Tied players share a rank.
 */
package com.taltator.mikado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;

/** The rules that the game types rest on: boards, decks, score tables and the ranking. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Test
	public void everyStoredBoardCanBeClearedStickByStick() {
		// Tries every stored board with 11, 21, 31 and 41 sticks. It lifts the lowest-numbered
		// free stick, by setting moveup alone, until all are lifted; a pass that finds none fails
		// as stuck.
		GameView view = GlHost.launch().view;
		for (int board = 0; board < GameView.MAXSTOREINDEX; board++) {
			for (int count : new int[] { 11, 21, 31, 41 }) {
				view.LoadSticksFromStore(board, count);
				assertEquals(count, view.stickcount);
				for (int lifted = 0; lifted < count; lifted++) {
					// The scan starts again from stick 1 each time, since a lift can free a stick
					// of any number.
					int free = 1;
					while (free <= count && (view.sticklist[free].moveup || !view._canmoveup(free))) free++;
					assertTrue("board " + board + " of " + count + " is stuck", free <= count);
					view.sticklist[free].moveup = true;
				}
			}
		}
	}

	@Test
	public void eachStickCountGetsItsDeckWithOneMikado() {
		GameView view = GlHost.launch().view;
		// Each row holds a stick count, then the counts of types 1 to 5; for 11 sticks, 3+3+2+2+1
		// = 11, with the single type-5 stick.
		int[][] decks = { { 11, 3, 3, 2, 2, 1 }, { 21, 8, 8, 2, 2, 1 }, { 31, 11, 11, 4, 4, 1 }, { 41, 15, 15, 5, 5, 1 } };
		for (int[] deck : decks) {
			view._setsticktypes(view.sticklist, deck[0]);
			int[] dealt = new int[6];
			for (int i = 1; i <= deck[0]; i++) dealt[view.sticklist[i].type]++;
			for (int type = 1; type <= 5; type++) assertEquals(deck[type], dealt[type]);
		}
	}

	@Test
	public void scoresInsertInOrderAndStrangeTablesAreRebuilt() throws Exception {
		GameView view = GlHost.launch().view;
		// The default table has 50 entries, from 1700 down to 10.
		view.LoadScoreTable(GameView.GAMETYPE_SINGLE, 11);
		assertEquals(1700, view.scoretablescores[0]);
		assertEquals(10, view.scoretablescores[49]);
		int second = view.scoretablescores[1];

		// A second 1700 goes to index 1, below the existing one.
		assertTrue(view.InsertScore(1700)); // ties rank below the earlier entry
		assertEquals(1, view.game_savescore_index);
		view.RenameScore("Tie");
		assertTrue(view.InsertScore(5000));
		assertEquals(0, view.game_savescore_index);
		// After two inserts above it, the old second entry sits at index 3, and the two lowest
		// entries have dropped off, leaving 30 last.
		assertEquals(second, view.scoretablescores[3]);
		assertEquals(30, view.scoretablescores[49]);
		// 30 ties the last entry, so it ranks below it and is left out: false, with index −1.
		assertFalse(view.InsertScore(30));
		assertEquals(-1, view.game_savescore_index);

		view.SaveScoreTable();
		view.scoretablefilename = null;
		view.LoadScoreTable(GameView.GAMETYPE_SINGLE, 11);
		// "Tie", put in at index 1, moved to 2 when 5000 went in above it; the save kept both.
		assertEquals("Tie", view.scoretablenames[2]);
		assertEquals(5000, view.scoretablescores[0]);

		// Writes two bad headers, {2, 50} and {1, 49}, each over 50 entries of an int, one byte
		// and an int. Either one makes the load fall back to the default table.
		for (int[] header : new int[][] { { 2, 50 }, { 1, 49 } }) {
			DataOutputStream out = new DataOutputStream(view.getContext().openFileOutput("score.single.11.dat", Context.MODE_PRIVATE));
			out.writeInt(header[0]);
			out.writeInt(header[1]);
			for (int i = 0; i < 50; i++) {
				out.writeInt(1);
				out.write('X');
				out.writeInt(9999);
			}
			out.close();
			view.scoretablefilename = null;
			view.LoadScoreTable(GameView.GAMETYPE_SINGLE, 11);
			assertEquals(1700, view.scoretablescores[0]);
			assertEquals("Demo Player", view.scoretablenames[0]);
		}
	}

	@Test
	public void tiedPlayersShareARankAndTheNextRankSkips() {
		GameView view = GlHost.launch().view;
		view.game_numplayer = 3;
		view.game_score = new int[] { 0, 50, 30, 50, 0 };
		String page = new InfoView().buildcontentstring_compete(view);
		int one = page.indexOf("MikadoGameresult_1@1x.png\"</td><td style=\"text-align:center;\">Player 1<br>50");
		int three = page.indexOf("MikadoGameresult_1@1x.png\"</td><td style=\"text-align:center;\">Player 3<br>50");
		int two = page.indexOf("MikadoGameresult_3@1x.png\"</td><td style=\"text-align:center;\">Player 2<br>30");
		assertTrue(page, 0 < one && one < three && three < two);
	}
}
