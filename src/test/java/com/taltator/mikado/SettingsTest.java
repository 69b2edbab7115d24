/*
 * Opens settings with the menu key and checks that changes reach a running game. A new stick style
 * rebuilds the stick texture and leaves play in its pick state. A new stick count sends the game
 * back to the game-type menu. press and settings also serve the other tests.
 */
package com.taltator.mikado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.ListPreference;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Sends a key down and a key up to the activity, then idles the main looper so that any
	 * fragment change they posted has run.
	 */
	static void press(GlHost host, int keycode) {
		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keycode));
		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keycode));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The Settings fragment in the content container, when settings are open.
	 */
	static Settings settings(GlHost host) {
		return (Settings) host.activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void menuKeyOpensSettingsAndChangesReachTheGame() {
		GlHost host = GlHost.startGame(GameView.TAG_MENUITEM_SINGLE);

		press(host, KeyEvent.KEYCODE_MENU);
		assertTrue(host.activity.showingsettings);
		Settings settings = settings(host);

		// A new stick style makes a new stick texture and leaves the game running.
		int texture = host.view.sticktexture;
		((ListPreference) settings.findPreference("OptionStickStyle")).setValue("OptionStickStyle_SolidLatin");
		// One frame lets the new texture be built.
		host.play(0.1f);
		assertNotEquals(texture, host.view.sticktexture);
		// The new texture's width is checked as 256.
		assertEquals(256, (int) host.view.engine_texturelist[host.view.sticktexture].width);
		assertEquals(GameView.GAMESTATE_PICK, host.view.game_state);

		// A new stick count sends the game back to the game-type menu.
		((ListPreference) settings.findPreference("OptionStickcount")).setValue("OptionStickcount_11");
		host.play(0.1f);
		assertEquals(11, Settings.getStickcount());
		// A new stick count ends the game under way.
		assertEquals(GameView.GAMESTATE_MENU_GAMETYPE, host.view.game_state);
		assertEquals(1, host.dobs(GameView.TAG_MENUITEM_SINGLE).size());

		press(host, KeyEvent.KEYCODE_MENU);
		// The menu key toggles settings, so a second press closes them.
		assertFalse(host.activity.showingsettings);
	}
}
