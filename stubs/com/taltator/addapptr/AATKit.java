// Stand-in for the ad SDK (AATKit), which no package registry serves and which is not rebuilt
// here. It keeps only the calls that MainActivity and InfoView make: the banner placement is a
// plain grey view of the banner's size, and showing the fullscreen placement shows no ad. It is
// no part of the game; see README.md.
package com.taltator.addapptr;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;

public final class AATKit {
	private static Application application;
	private static final ArrayList<View> placementviews = new ArrayList<View>();

	private AATKit() {
	}

	public static void init(Application app, Object delegate) {
		application = app;
	}

	public static void enablePromo() {
	}

	/**
	 * Returns the placement's number; a banner placement gets a view, a fullscreen one none.
	 */
	public static int createPlacement(String name, PlacementSize size) {
		placementviews.add(size == PlacementSize.Banner320x53 ? new BannerView(application, 320, 53) : null);
		return placementviews.size() - 1;
	}

	public static View getPlacementView(int placement) {
		return placementviews.get(placement);
	}

	public static void startPlacementAutoReload(int placement) {
	}

	public static void stopPlacementAutoReload(int placement) {
	}

	/**
	 * Shows no ad, so it reports that nothing was shown.
	 */
	public static boolean showPlacement(int placement) {
		return false;
	}

	public static void onActivityResume(Activity activity) {
	}

	public static void onActivityPause(Activity activity) {
	}

	public static String getFullVersion() {
		return "stand-in";
	}

	/**
	 * Measures to its size in dp whatever layout parameters it gets.
	 */
	private static final class BannerView extends View {
		private final int width, height;

		BannerView(Context context, int widthdp, int heightdp) {
			super(context);
			float density = context.getResources().getDisplayMetrics().density;
			width = (int) (widthdp * density);
			height = (int) (heightdp * density);
			setBackgroundColor(Color.GRAY);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(width, height);
		}
	}
}
