/*
 * Plays single games through GlHost. The first test scores free sticks until a fault, then enters
 * a name into the high-score table and reads the result page. The second clears a board to get the
 * next one. The third opens the high scores from the score icon. resultPage and headline also
 * serve the other tests.
 */
package com.taltator.mikado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SingleGameTest {
	/**
	 * Fails unless the result view is showing, then returns the web view of the InfoView in the
	 * content container.
	 */
	static WebView resultPage(GlHost host) {
		assertTrue(host.activity.showingresultview);
		return ((InfoView) host.activity.getFragmentManager().findFragmentById(android.R.id.content)).getWebView();
	}

	/**
	 * The text of the first headline dob in doblist, or null when there is none.
	 */
	static String headline(GlHost host) {
		for (GameView.Dob dob : host.view.doblist)
			if (dob.type == GameView.DOBTYPE_HEADLINE) return dob.contentstring;
		return null;
	}

	@Test
	public void freeSticksScoreUntilAFaultThenTheNameEntersTheTable() {
		GlHost host = GlHost.startGame(GameView.TAG_MENUITEM_SINGLE);
		GameView view = host.view;
		// Each free tap adds the stick type's value, shows the new total on the score icon, and
		// spawns a flying "+n" dob.
		while (view.game_score[1] <= 10) {
			int before = view.game_score[1];
			int stick = host.tapStick(true, 0);
			assertNotEquals("no free stick", 0, stick);
			assertTrue(view.sticklist[stick].moveup);
			assertEquals(before + view.getstickscorevalue(view.sticklist[stick].type), view.game_score[1]);
			assertEquals(String.valueOf(view.game_score[1]), host.dobs(GameView.TAG_ICON_SCORE1).get(0).contentstring);
			String fly = "+" + view.getstickscorevalue(view.sticklist[stick].type);
			assertTrue(view.doblist.stream().anyMatch(d -> d.type == GameView.DOBTYPE_FLYSCORE && fly.equals(d.contentstring)));
			// Half a second between taps lets the game run on between picks.
			host.play(0.5f);
		}

		int score = view.game_score[1];
		// A blocked stick rises along with every stick in its uplist, but adds no points. The game
		// shows the Ouch headline and lets no one pick.
		int blocked = host.tapStick(false, 0);
		assertNotEquals("no blocked stick", 0, blocked);
		assertTrue(view.sticklist[blocked].moveup);
		for (int i = 0; i < view.sticklist[blocked].upcount; i++)
			assertTrue(view.sticklist[view.sticklist[blocked].uplist[i]].moveup);
		assertEquals(score, view.game_score[1]);
		assertEquals("TappertextOuch", headline(host));
		assertEquals(0, view.game_pickplayer);

		// 2.5 s after the fault the game asks for a name.
		host.play(2.5f);
		assertEquals(GameView.GAMESTATE_ENTERNAME, view.game_state);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) shadowOf(dialog).getView();
		name.setText("Ada");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Clicking OK posts work to the main looper, which the idle runs, and one frame lets the
		// game take the name.
		shadowOf(Looper.getMainLooper()).idle();
		host.play(0.1f);

		assertEquals(GameView.GAMESTATE_SHOWRESULT, view.game_state);
		assertEquals("Ada", view.scoretablenames[view.game_savescore_index]);
		WebView page = resultPage(host);
		ShadowWebView shadow = shadowOf(page);
		// The result page shows the new entry's name and score in bold.
		assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains("<b>Ada</b></td><td style=\"text-align:right;\"><b>" + score + "</b>"));

		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(page, "appcmd://close"));
		host.play(0.1f);
		assertFalse(host.activity.showingresultview);
		assertEquals(GameView.GAMESTATE_MENU_PLAYAGAIN, view.game_state);
		assertEquals(1, host.dobs(GameView.TAG_MENUITEM_PLAYAGAIN).size());
		assertEquals(1, host.dobs(GameView.TAG_MENUITEM_SELECTGAME).size());
	}

	@Test
	public void aClearedBoardDealsTheNextOne() {
		GlHost host = GlHost.startGame(GameView.TAG_MENUITEM_SINGLE);
		GameView view = host.view;
		int board = view.game_stickstoreindex;
		// Lifts every stick as soon as it is free, as the taps do.
		host.run(() -> {
			// Runs on the GL thread and sends taps straight to GameTell. It repeats passes until
			// one lifts nothing, since each lift can free others. Sticks already rising are off
			// the board, so none is told twice.
			for (boolean lifted = true; lifted; ) {
				lifted = false;
				for (int i = 1; i <= view.stickcount; i++)
					if (host.onBoard(i) && view._canmoveup(i)) {
						view.GameTell(GameView.TELL_TAPPEDSTICK, i, 0, null);
						lifted = true;
					}
			}
		});
		assertFalse(view._stickslefttopick());
		host.play(1);
		// Clearing the board makes the game deal a different stored board and carry on picking.
		assertNotEquals(board, view.game_stickstoreindex);
		assertTrue(view._stickslefttopick());
		assertEquals(GameView.GAMESTATE_PICK, view.game_state);
	}

	@Test
	public void scoreIconOpensTheHighscores() {
		GlHost host = GlHost.startGame(GameView.TAG_MENUITEM_SINGLE);
		// Tapping the score icon opens the high scores for Single with 31 sticks. The table is
		// still the default one, so it lists Demo Player.
		host.tapDob(GameView.TAG_ICON_SCORE1);
		shadowOf(Looper.getMainLooper()).idle();
		String page = shadowOf(resultPage(host)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("Highscores"));
		assertTrue(page.contains("Single 31"));
		assertTrue(page.contains("Demo Player"));
	}
}
