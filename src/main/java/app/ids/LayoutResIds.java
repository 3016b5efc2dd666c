/*
 * Groups four named integer constants, so the numbers live in one place.
 */
package app.ids;

public final class LayoutResIds {
    public static final int LAYOUT_BANNER = 2131558400;

    public static final int LAYOUT_ITEM = 2131558401;

    public static final int LAYOUT_INDICATOR = 2131558402;

    public static final int LAYOUT_PAGER = 2131558403;
}
