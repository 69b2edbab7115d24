package com.taltator.mikado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

	/** The ground point under a screen point, for the camera as it stands. */
	static float[] ground(GlHost host, float x, float y) {
		float[] out = new float[3];
		host.view.screentoplanexy(out, x, y);
		return out;
	}

	/** The eye's distance from the ground point under the screen centre. */
	static float distance(GlHost host) {
		float[] centre = ground(host, GlHost.WIDTH / 2f, GlHost.HEIGHT / 2f);
		float[] eye = host.view.camera_transform;
		return (float) Math.sqrt(Math.pow(eye[12] - centre[0], 2) + Math.pow(eye[13] - centre[1], 2) + Math.pow(eye[14] - centre[2], 2));
	}

	/** Two fingers down, the second moves from x0 to x1 on the first one's line, both lift. */
	static void pinch(GlHost host, float x0, float x1) {
		host.touch(MotionEvent.ACTION_DOWN, 540, 960);
		host.touch(SECOND_DOWN, 540, 960, x0, 960);
		host.touch(MotionEvent.ACTION_MOVE, 540, 960, x1, 960);
		host.frames(1, 0.02f);
		host.touch(MotionEvent.ACTION_CANCEL, 540, 960, x1, 960);
		host.play(2);
	}

	@Test
	public void dragPansAndPinchZooms() {
		GlHost host = GlHost.launch();
		host.play(2);
		float height = host.view.camera_transform[14];
		float[] grabbed = ground(host, 300, 700);

		host.touch(MotionEvent.ACTION_DOWN, 300, 700);
		host.touch(MotionEvent.ACTION_MOVE, 500, 800);
		host.touch(MotionEvent.ACTION_UP, 500, 800);
		host.play(2);

		// The grabbed ground point now lies under the finger, at the same camera height.
		float[] under = ground(host, 500, 800);
		assertEquals(grabbed[0], under[0], 0.02f);
		assertEquals(grabbed[1], under[1], 0.02f);
		assertEquals(height, host.view.camera_transform[14], 0.01f);

		// Spreading the fingers from 200 to 400 px halves the eye's distance.
		float before = distance(host);
		pinch(host, 740, 940);
		assertEquals(before / 2, distance(host), before * 0.02f);
	}

	@Test
	public void cameraStaysWithinItsLimits() {
		GlHost host = GlHost.launch();
		host.play(1);

		for (int i = 0; i < 4; i++) pinch(host, 560, 1080);
		assertEquals(GameView.stickextent * 2, distance(host), 0.05f);

		for (int i = 0; i < 6; i++) pinch(host, 1080, 560);
		assertEquals(GameView.stickextent * 28, distance(host), 0.5f);

		for (int i = 0; i < 6; i++) {
			host.touch(MotionEvent.ACTION_DOWN, 100, 100);
			host.touch(MotionEvent.ACTION_MOVE, 1000, 1800);
			host.touch(MotionEvent.ACTION_UP, 1000, 1800);
			host.play(1);
		}
		host.play(3);
		float[] centre = ground(host, GlHost.WIDTH / 2f, GlHost.HEIGHT / 2f);
		float pan = (float) Math.hypot(centre[0], centre[1]);
		assertTrue("pan " + pan, pan <= GameView.stickextent * 5 + 0.05f);
		assertEquals(GameView.stickextent * 5, pan, 0.2f);
	}
}
