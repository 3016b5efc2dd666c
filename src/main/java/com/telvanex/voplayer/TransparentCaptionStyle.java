package com.telvanex.voplayer;

public class TransparentCaptionStyle extends CaptionStyle {
	
	/** Transparency level. */
	private char transparency;
		
	/**
	 * Transparent caption style constructor.
	 * 
	 * @param displayMode Character display mode
	 * @param fontColor Character font color
	 * @param transparency Transparency level
	 */
	public TransparentCaptionStyle(byte displayMode, int fontColor,
			char transparency) {		
		super(displayMode, fontColor);
		this.transparency = transparency;
	}
	
	/**
	 * Get the character font color.
	 * 
	 * @return Character font color
	 */
	@Override
	public int getColor() {
		return super.getColor();
	}
	
	/**
	 * Get the character display mode.
	 * 
	 * @return Display mode
	 */
	@Override
	public byte getDisplayMode() {
		return super.getDisplayMode();
	}
	
	/**
	 * Get the transparency level.
	 * 
	 * @return Transparency level
	 */
	public char getTransparencyLevel() {
		return this.transparency;
	}
}
