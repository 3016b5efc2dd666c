package com.telvanex.voplayer;

public class CaptionStyle {
	
	/** Character display mode. */
	private byte displayMode;
	
	/** Character font color. */
	private int color;

	/**
	 * Caption style constructor.
	 * 
	 * @param displayMode Character display mode
	 * @param fontColor Character font color
	 */
	public CaptionStyle(byte displayMode, int fontColor) {
		this.displayMode = displayMode;
		this.color = fontColor;
	}
	
	/**
	 * Get the character font color.
	 * 
	 * @return Character font color
	 */
	public int getColor() {
		return this.color;
	}

	/**
	 * Get the character display mode.
	 * 
	 * @return Display mode
	 */
	public byte getDisplayMode() {
		return this.displayMode;
	}
}
