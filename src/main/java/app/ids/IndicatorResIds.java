/*
 * Groups four named integer constants so callers refer to them by name rather than number.
 */
package app.ids;

public final class IndicatorResIds {

    public static final int INDICATOR_SELECTED = 2131231021;

    public static final int INDICATOR_NORMAL = 2131231023;

    public static final int INDICATOR_RADIUS = 2131231025;

    public static final int INDICATOR_SPACING = 2131231026;
}
