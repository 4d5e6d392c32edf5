package app.fees;

import java.util.ArrayList;

public final class AppState {
    /**
     * Static and shared across the app. The capacity of 5 is only an initial size, not a limit.
     */
    public static final ArrayList<String> history = new ArrayList<>(5);
    public static boolean enabled = true;
}
