package com.taltator.mikado;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game on Robolectric, its Android host here, and prints its trace up to the game-type
 * menu: mvn -q test -Dtest=Start (README.md). Not a test: surefire's default run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		ShadowLog.stream = System.out;
		GlHost host = GlHost.launch();
		host.play(1);
		StringBuilder menu = new StringBuilder("game-type menu:");
		for (GameView.Dob dob : host.view.doblist)
			if (dob.type == GameView.DOBTYPE_MENUITEM && (dob.flags & GameView.DOBF_REMOVE) == 0)
				menu.append(" ").append(Translation.getString(dob.contentstring));
		System.out.println(menu);
	}
}
