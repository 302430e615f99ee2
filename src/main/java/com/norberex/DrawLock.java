package com.norberex;

/**
 * Lock object guarding the drawing in OverlayView.onDraw()
 */
final class DrawLock {
	
}
