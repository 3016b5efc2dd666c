package com.telvanex.voplayer;

public class FontCaptionStyle extends CaptionStyle {
	
	/** Character style definition. */
	private byte fontStyle;	
	
	/**
	 * Font caption style constructor.
	 * 
	 * @param displayMode Character display mode
	 * @param fontColor Character font color
	 * @param fontStyle Character style
	 */
	public FontCaptionStyle(byte displayMode, int fontColor, byte fontStyle) {
		super(displayMode, fontColor);
		this.fontStyle = fontStyle;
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
	 * Get the character style.
	 * 
	 * @return Font/character style
	 */
	public byte getFontStyle() {
		return this.fontStyle;
	}
}
