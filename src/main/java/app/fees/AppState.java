/*
 * Shared static ad state: a keyword list and a personalized-ads flag, initially true.
 */
package app.fees;

import java.util.ArrayList;

public final class AppState {
    public static final ArrayList<String> adKeywords = new ArrayList<>(5);
    public static boolean personalizedAds = true;
}
