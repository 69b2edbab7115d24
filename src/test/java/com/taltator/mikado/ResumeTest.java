/*
 * Two lifecycle tests. The first pauses a single game all the way through destroy, then relaunches
 * in the same process. The new view must come back in its pick state with the same board, players,
 * scores and sticks. The second pauses and resumes in place and checks that the view swaps its
 * SoundPool, releasing the old one.
 */
package com.taltator.mikado;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;

import android.media.AudioPlaybackConfiguration;
import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ResumeTest {
	@Test
	public void pauseSavesAndTheNextStartResumes() {
		GlHost host = GlHost.startGame(GameView.TAG_MENUITEM_SINGLE);
		GameView before = host.view;
		int stick = host.tapStick(true, 0);
		assertNotEquals(0, stick);
		host.play(1);
		// A full teardown, so that the next start can only read what the pause saved.
		host.controller.pause().stop().destroy();

		// relaunch leaves aatkitinitialized as it was, as a restart in the same process would.
		GlHost again = GlHost.relaunch();
		GameView after = again.view;
		// The same stored board comes back.
		assertEquals(before.game_stickstoreindex, after.game_stickstoreindex);
		assertEquals(GameView.GAMESTATE_PICK, after.game_state);
		assertEquals(GameView.GAMETYPE_SINGLE, after.game_type);
		assertEquals(before.game_currplayer, after.game_currplayer);
		assertEquals(before.game_pickplayer, after.game_pickplayer);
		assertArrayEquals(before.game_score, after.game_score);
		assertEquals(before.stickcount, after.stickcount);
		for (int i = 1; i <= before.stickcount; i++) {
			assertEquals(before.sticklist[i].type, after.sticklist[i].type);
			assertEquals(before.sticklist[i].isout, after.sticklist[i].isout);
			// Transforms are compared only for sticks still on the board; a lifted stick only has
			// to stay out.
			if (!before.sticklist[i].isout) assertArrayEquals(before.sticklist[i].transform, after.sticklist[i].transform, 0);
		}
		assertEquals(true, after.sticklist[stick].isout);
		// The score icon is rebuilt from the restored score.
		assertEquals(String.valueOf(before.game_score[1]), again.dobs(GameView.TAG_ICON_SCORE1).get(0).contentstring);
	}

	@Test
	public void resumingInPlaceReleasesTheOldSoundPool() {
		GlHost host = GlHost.startGame(GameView.TAG_MENUITEM_SINGLE);
		SoundPool first = host.view.soundpool;
		host.controller.pause().resume();
		// The surface is brought up again, as a device does after a resume.
		host.surface();
		assertNotSame(first, host.view.soundpool);
		// The pool's state is read by reflection: released for the old one, idle for the new one.
		assertEquals(AudioPlaybackConfiguration.PLAYER_STATE_RELEASED, (int) ReflectionHelpers.getField(first, "mState"));
		assertEquals(AudioPlaybackConfiguration.PLAYER_STATE_IDLE, (int) ReflectionHelpers.getField(host.view.soundpool, "mState"));
	}
}
