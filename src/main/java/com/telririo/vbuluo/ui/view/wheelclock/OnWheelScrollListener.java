/*
 * Callbacks a wheel view fires when its scrolling starts and finishes.
 */
package com.telririo.vbuluo.ui.view.wheelclock;

/**
 * Wheel scrolling listener interface.
 */
public interface OnWheelScrollListener {
	
	public void onScrollingStarted(WheelView wheel);
	
	public void onScrollingFinished(WheelView wheel);
}
