/*
 * Shared look and rules for the screens, held entirely in static members so every screen reads and
 * writes the same values for the life of the process. The palette and the sizes are plain mutable
 * ints, and many of them are set from another field once, when the class initializes, so they hold
 * copied values rather than links. Screen dimensions are read once from the system display metrics
 * and turned into dp at that moment. Every text lookup goes through getString, and icon lookups go
 * through App.instance, so both depend on the application object already existing.
 */
package config;

import android.content.res.Resources;
import android.graphics.Point;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ae.quavivik.elifeon.App;

/**
 * The look and the fixed rules the screens share: one colour palette (reached as colors, Colors,
 * palette and current), sizes in dp, the localized texts (through App.getLocalizedString), the
 * menu icons, and the lists that the PIN, password and package rules read.
 */
public final class Theme {

    private Theme() {
    }

    /** The colour palette, ARGB. */
    public static class Colors {
        public static int accent = 0xFF00B388;
        /**
         * Aliases such as this one copy the int value of accent at class initialization, so
         * assigning a new colour to accent later leaves accentColor, buttonColor, primary and the
         * rest at the old value.
         */
        public static int accentColor = accent;
        public static int accentText = 0xFFFFFFFF;
        public static int activeColor = accent;
        public static int activeSkin = accent;
        public static int background = 0xFF121418;
        public static int backgroundColor = background;
        public static int borderColor = 0xFF5A5F66;
        public static int buttonBackgroundColor = 0xFF2A2E35;
        public static int buttonColor = accent;
        public static int buttonText = 0xFF000000;
        public static int buttonTextColor = 0xFFFFFFFF;
        public static int blue = 0xFF1E88E5;
        public static int cardBackground = 0xFF1E2127;
        public static int cardColor = cardBackground;
        public static int catchUp = 0xFF7E57C2;
        public static int cellBackground = 0xFF1E2127;
        public static int checkedFillColor = accent;
        public static int checkedTrack = 0xFF7FD9C3;
        public static int destructive = 0xFFE53935;
        public static int disabledText = 0xFF7A7F87;
        public static int divider = 0xFF33373E;
        public static int dividerColor = divider;
        public static int error = 0xFFE53935;
        public static int errorColor = error;
        public static int expiredTextColor = 0xFF9E9E9E;
        public static int green = 0xFF43A047;
        public static int gridBackgroundColor = 0xFF181B20;
        public static int highlight = 0xFF26C6A0;
        public static int highlightColor = highlight;
        public static int iconBackgroundColor = 0xFF2A2E35;
        public static int inactiveColor = 0xFF7A7F87;
        public static int itemHighlight = 0xFF2E3A37;
        public static int itemText = 0xFFEDEFF2;
        public static int labelTextColor = 0xFFB8BDC4;
        public static int lineColor = divider;
        public static int listBackground = 0xFF181B20;
        public static int lockedColor = 0xFFFB8C00;
        public static int live = 0xFFE53935;
        public static int liveBackgroundColor = live;
        public static int messageFont = 0xFFB8BDC4;
        public static int okColor = green;
        public static int onNow = 0xFF1E88E5;
        public static int orange = 0xFFFB8C00;
        public static int overlay = 0xCC000000;
        public static int overlayBackground = overlay;
        public static int overlayColor = overlay;
        public static int panelBackground = 0xFF1E2127;
        public static int pickerBackground = 0xFF24282E;
        public static int popoverBackground = 0xFF24282E;
        public static int popupBackground = 0xFFEDEFF2;
        public static int primary = accent;
        public static int primaryColor = accent;
        public static int primaryText = 0xFFFFFFFF;
        public static int progressColor = accent;
        public static int purple = 0xFF8E24AA;
        public static int red = 0xFFE53935;
        public static int requiredColor = error;
        public static int secondaryText = 0xFFB8BDC4;
        public static int selected = accent;
        public static int selectedBackgroundColor = 0xFF2E3A37;
        public static int selectedColor = accent;
        public static int selectionDot = accent;
        public static int separatorColor = divider;
        public static int shadowColor = 0x66000000;
        public static int skinColor = accent;
        public static int snackbarBackground = 0xFF323232;
        public static int statusColor = 0xFFFDD835;
        public static int statusText = secondaryText;
        public static int successColor = green;
        public static int surface = 0xFF1E2127;
        public static int textColor = 0xFFFFFFFF;
        public static int titleColor = 0xFFFFFFFF;
        public static int titleFont = 0xFFFFFFFF;
        public static int tooltipColor = 0xFF24282E;
        public static int uncheckedFillColor = 0xFF5A5F66;
        public static int uncheckedTrack = 0xFF5A5F66;
        public static int upcoming = 0xFF757575;
        public static int warningColor = orange;
        public static int yellow = 0xFFFDD835;
    }

    /**
     * All three names refer to one Colors object. Its fields are static, so reading a colour
     * through colors, palette or current reaches the same class-level field as Colors.accent.
     */
    public static final Colors colors = new Colors();
    public static final Colors palette = colors;
    public static final Colors current = colors;

    // sizes in dp
    public static int navBarHeight = 56;
    /**
     * This is a copy taken at initialization, like topInset and spacing below, so changing
     * navBarHeight afterwards does not change it.
     */
    public static int NAVIGATION_HEIGHT = navBarHeight;
    public static int headerHeight = 56;
    public static int topBarHeight = 56;
    public static int footerHeight = 50;
    public static int tabBarHeight = 48;
    public static int bottomBarHeight = 50;
    public static int topSpacing = 15;
    public static int topInset = headerHeight;
    public static int topMargin = 10;
    public static int topOffset = 0;
    public static int contentTopMargin = 66;
    public static int compactTopMargin = 5;
    public static int bottomMargin = 10;
    public static int bottomInset = 0;
    public static int bannerHeight = 200;
    public static int bannerHeightTablet = 320;
    public static int fallbackBannerHeight = 180;
    public static int cellTextHeight = 40;
    public static int channelColumnWidth = 320;
    public static int listWidth = 320;
    public static int margin = 15;
    public static int spacing = navBarHeight;
    public static int sidePadding = 15;
    public static int sidePanelWidth = 320;
    public static int pickerColumnWidth = 100;
    public static int popoverOffset = 10;
    public static int popoverWidth = 320;
    public static int popupOffset = 20;
    public static int popupWidth = 300;
    public static int posterHeight = 180;
    public static int tabletContentWidth = 600;
    public static int tabletWidth = 600;
    public static int tabletHeaderWidthDp = 320;
    /**
     * Computed once when the class loads and not recomputed. For example, 1080 pixels at density
     * 2.625 gives 411 after truncation.
     */
    public static int screenWidthDp = dp(Resources.getSystem().getDisplayMetrics().widthPixels);
    public static Point screenSize = new Point(screenWidthDp, dp(Resources.getSystem().getDisplayMetrics().heightPixels));
    /**
     * These points pair the width captured at load time with the dp heights set above, so they
     * keep the first values they were given.
     */
    public static Point header = new Point(screenWidthDp, headerHeight);
    public static Point unlimitedCellSize = new Point(150, 225);
    public static Point bannerSize = new Point(screenWidthDp, bannerHeight);
    public static Point bottomBarSize = new Point(screenWidthDp, bottomBarHeight);

    // flags
    public static boolean tabBarVisible = false;
    /**
     * Process-wide mutable flags, so any screen that sets one changes it for all the others.
     */
    public static boolean firstLogin = true;
    public static boolean passwordCheckDone = false;
    public static boolean estDisabled = false;
    public static boolean hideEst = false;

    // rules
    public static final Set<String> defaultPins = new HashSet<>(Arrays.asList("0000", "1234"));
    public static final Set<String> defaultPasswords = new HashSet<>(Arrays.asList("0000", "1234", "123456", "password"));
    public static final Set<String> restrictedPasswords = new HashSet<>(Arrays.asList("0000", "1234", "123456", "password"));
    /** Seconds between the product re-fetches after a subscription change. */
    public static final List<Integer> retryIntervals = Arrays.asList(2, 5, 10, 20);
    public static final String[] vodTypes = {"VOD"};
    public static final String[] channelTypes = {"CHANNEL"};
    public static final String[] allContentTypes = {"VOD", "CHANNEL", "PROGRAM"};
    /** Package categories that a package's detail screen lists; empty lists them all. */
    public static final String[] allowedCategoryIds = {};
    /** Products that stand first in the package lists. */
    public static final String[] favoriteIds = {};

    /**
     * Divides pixels by density and truncates toward zero. A density of zero or below returns px
     * unchanged, which avoids a division by zero.
     */
    private static int dp(int px) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return density > 0 ? (int) (px / density) : px;
    }

    // ---- texts ----

    public static String getString(String key) {
        // Before the application object exists, this returns the key prefixed with "@", so "title"
        // comes back as "@title" instead of a translated text.
        return App.instance != null ? App.instance.getLocalizedString(key) : "@" + key;
    }

    /**
     * This method and the six aliases after it delegate to getString unchanged, so they all give
     * the same result for the same key.
     */
    public static String getText(String key) {
        return getString(key);
    }

    public static String translate(String key) {
        return getString(key);
    }

    public static String localize(String key) {
        return getString(key);
    }

    public static String getLocalizedString(String key) {
        return getString(key);
    }

    public static String getStringValue(String key) {
        return getString(key);
    }

    public static String get(String key) {
        return getString(key);
    }

    public static String getResource(String key) {
        return getString(key);
    }

    /** The title that a row key is shown under. */
    public static String normalizeKey(String name) {
        // Lowercasing with Locale.ROOT keeps the key independent of the device language, so
        // "MOVIES" always looks up "movies". A null name returns null without a lookup.
        return name == null ? null : getString(name.toLowerCase(Locale.ROOT));
    }

    public static String getLanguageName(String code) {
        return App.instance != null ? App.instance.getLocalizedName(code) : code;
    }

    public static String getCountryName(String code) {
        if (code == null) return null;
        // Builds a locale with no language and the code as its region, then names the region in
        // English, so "DE" gives "Germany". An empty name, or one equal to the code in any case,
        // falls back to the code itself.
        String name = new Locale("", code).getDisplayCountry(Locale.ENGLISH);
        return name.isEmpty() || name.equalsIgnoreCase(code) ? code : name;
    }

    // ---- icons and keys ----

    /** The drawable "ic_" + id, or -1 where there is none. */
    public static int getIconResource(String id) {
        // The id is lowercased and given the "ic_" prefix, so "Home" looks up "ic_home". A null id
        // or a missing application object returns -1 without a lookup.
        if (id == null || App.instance == null) return -1;
        int res = App.instance.getDrawableId("ic_" + id.toLowerCase(Locale.ROOT));
        // A result of 0 means no drawable was found, since Android never assigns 0 as a resource
        // id. It is turned into -1 so callers test for a single sentinel.
        return res == 0 ? -1 : res;
    }

    /**
     * The settings flag is ignored, so this overload behaves like the single-argument version.
     */
    public static int getIconResource(String id, boolean settings) {
        return getIconResource(id);
    }

    /** The preference that keeps the free-preview states. */
    public static String getPreferenceKey() {
        return "PREVIEW_STATES";
    }

    /**
     * Returns the same preference name as getPreferenceKey.
     */
    public static String getDefaultKey() {
        return getPreferenceKey();
    }

    // ---- features ----

    public static boolean isTablet() {
        // Reports false whenever the application object is not yet set.
        return App.instance != null && App.instance.isTablet();
    }

    /**
     * These feature switches return fixed constants and read no state, so every call gives the
     * same answer.
     */
    public static boolean isEnabled() {
        return true;
    }

    public static boolean isFilterEnabled() {
        return true;
    }

    public static boolean supportsAllChannelsFilter() {
        return true;
    }

    public static boolean isChannelListEnabled() {
        return true;
    }

    public static boolean isMyChannelsEnabled() {
        return true;
    }

    public static boolean isMyChannelsRestricted() {
        return false;
    }

    public static boolean isParentalFilterEnabled() {
        return true;
    }

    public static boolean isPersonalChannelEnabled() {
        return true;
    }

    public static boolean isUpdateRequired() {
        return true;
    }
}
