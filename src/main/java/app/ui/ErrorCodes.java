/*
 * Holds the constant NO_ERROR, set to 0 in a static initializer.
 */
package app.ui;

import java.util.HashMap;

public final class ErrorCodes {
    public static final int NO_ERROR;

    static {
        NO_ERROR = 0;
        new HashMap<>();
    }
}
