// Stand-in for the ad SDK (AATKit), which no package registry serves: the placement sizes that
// MainActivity asks for. It is no part of the game; see README.md.
package com.taltator.addapptr;

public enum PlacementSize {
	Banner320x53,
	Fullscreen
}
