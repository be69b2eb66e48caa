/*
 * Supplies a wheel with its item count, item strings and widest length.
 */
package com.telririo.vbuluo.ui.view.wheelclock;

/**
 * Wheel adapter interface
 */
public interface WheelAdapter {
	
	public int getItemsCount();

	public String getItem(int index);
	
	public int getMaximumLength();
}
