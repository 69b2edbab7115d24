package com.taltator.mikado;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for a device's GL host, which Robolectric lacks: the renderer's calls go through the
 * view's queueEvent, so they run on its GL thread in order with touches and tells, and each call
 * waits for them and then runs what they posted to the UI thread.
 */
final class GlHost {
	static final int WIDTH = 1080;
	static final int HEIGHT = 1920;

	final ActivityController<MainActivity> controller;
	final MainActivity activity;
	final GameView view;

	GlHost(ActivityController<MainActivity> controller) {
		this.controller = controller;
		activity = controller.get();
		view = activity.gameview;
	}

	/**
	 * Starts MainActivity as a launcher would in a fresh process, where the ad SDK is not set up
	 * yet, and brings its surface up.
	 */
	static GlHost launch() {
		MainActivity.aatkitinitialized = false;
		return relaunch();
	}

	/** Starts MainActivity again in the same process and brings its surface up. */
	static GlHost relaunch() {
		GlHost host = new GlHost(Robolectric.buildActivity(MainActivity.class).setup());
		host.surface();
		return host;
	}

	/** Launches and starts the game of this menu item, up to the first pick. */
	static GlHost startGame(int menuitem) {
		GlHost host = launch();
		host.play(1);
		host.tapDob(menuitem);
		host.play(1);
		if (host.view.game_state != GameView.GAMESTATE_PICK) throw new AssertionError("game did not start");
		return host;
	}

	/** The dobs with this tag that are not fading out. */
	ArrayList<GameView.Dob> dobs(int tag) {
		ArrayList<GameView.Dob> found = new ArrayList<GameView.Dob>();
		for (GameView.Dob dob : view.doblist)
			if (dob.tag == tag && (dob.flags & GameView.DOBF_REMOVE) == 0) found.add(dob);
		return found;
	}

	/** Sticks still on the board: neither out nor rising. */
	boolean onBoard(int i) {
		return !view.sticklist[i].isout && !view.sticklist[i].moveup;
	}

	/**
	 * Taps a stick on the board that is free (or blocked), where it projects on the screen: at
	 * its centre, or else at the first point along it where no other stick lies over it. Returns
	 * its number, or 0 when there is none. A type above 0 asks for that type, one below 0 for any
	 * other type.
	 */
	int tapStick(boolean free, int type) {
		float[] world = new float[3];
		float[] screen = new float[3];
		for (int i = 1; i <= view.stickcount; i++) {
			if (!onBoard(i) || view._canmoveup(i) != free || (type > 0 ? view.sticklist[i].type != type : view.sticklist[i].type == -type)) continue;
			float[] m = view.sticklist[i].transform;
			for (float t : new float[] { 0, 0.4f, -0.4f, 0.8f, -0.8f, 1.2f, -1.2f, 1.6f, -1.6f }) {
				for (int k = 0; k < 3; k++) world[k] = m[12 + k] + t * m[4 + k];
				view.EnginePerspectiveProjectFast(screen, world);
				if (view.HitDob(screen[0], screen[1]) == null && view.HitStick(screen[0], screen[1]) == i) {
					tap(screen[0], screen[1]);
					return i;
				}
			}
		}
		return 0;
	}

	/** Taps the one live dob with this tag. */
	void tapDob(int tag) {
		GameView.Dob dob = dobs(tag).get(0);
		tap(dob.x, dob.y);
	}

	void run(Runnable work) {
		final CountDownLatch done = new CountDownLatch(1);
		final Throwable[] failure = new Throwable[1];
		view.queueEvent(() -> {
			try {
				work.run();
			} catch (Throwable t) {
				failure[0] = t;
			} finally {
				done.countDown();
			}
		});
		try {
			if (!done.await(20, TimeUnit.SECONDS)) throw new AssertionError("GL thread did not answer");
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (failure[0] != null) throw new AssertionError("GL thread failed", failure[0]);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The surface comes up, as on a device after the activity resumes. */
	void surface() {
		run(() -> {
			view.onSurfaceCreated(null, null);
			view.onSurfaceChanged(null, WIDTH, HEIGHT);
			view.onDrawFrame(null);
		});
	}

	/** Draws count frames, each dt seconds after the one before. */
	void frames(int count, float dt) {
		run(() -> {
			for (int i = 0; i < count; i++) {
				view._lastnow = System.nanoTime() - (long) (dt * 1e9);
				view.onDrawFrame(null);
			}
		});
	}

	/** Lets the game run for seconds of its time, at 20 frames a second. */
	void play(float seconds) {
		frames(Math.max(1, Math.round(seconds * 20)), 0.05f);
	}

	/** Touches with the given pointers; x and y are in the engine's screen space (y up). */
	void touch(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = HEIGHT - xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		view.onTouchEvent(event);
		event.recycle();
	}

	/** A quick tap at a screen point, with a frame after the touch down and after the lift. */
	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(1, 0.02f);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(1, 0.02f);
	}
}
