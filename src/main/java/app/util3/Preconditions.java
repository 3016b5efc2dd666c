/*
 * Throws IllegalStateException with the given message whenever the checked state is false.
 */
package app.util3;

public class Preconditions {
    public static void checkState(boolean state, String message) {
        if (!state) {
            throw new IllegalStateException(message);
        }
    }
}
