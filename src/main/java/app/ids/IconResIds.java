/*
 * Holds one named integer constant for other code to use in place of the number.
 */
package app.ids;

public final class IconResIds {
    public static final int LOADING_ICON = 2131165307;
}
