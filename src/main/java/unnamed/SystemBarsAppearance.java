/*
 * Static wrappers over WindowInsets and WindowInsetsController: one reads insets for a type mask
 * whether or not those bars are shown, and four turn the light appearance of status or navigation
 * bars on or off.
 */
package unnamed;

import android.graphics.Insets;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/**
 * setSystemBarsAppearance changes only the bits inside the mask.
 */
public abstract class SystemBarsAppearance {
    /**
     * typeMask is a WindowInsets.Type bitmask, and hidden bars still report their inset size here.
     */
    public static Insets insetsIgnoringVisibility(WindowInsets windowInsets, int typeMask) {
        return windowInsets.getInsetsIgnoringVisibility(typeMask);
    }

    public static void clearLightStatusBars(WindowInsetsController windowInsetsController) {
        // Appearance 0 with the light status bars mask clears them and leaves navigation bar
        // appearance untouched.
        windowInsetsController.setSystemBarsAppearance(0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    /**
     * Passing the flag as both value and mask turns on light navigation bars, with dark icons, and
     * leaves status bar appearance as it was.
     */
    public static void setLightNavigationBars(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    public static void clearLightNavigationBars(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(0,
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    /**
     * Same value-and-mask pattern as setLightNavigationBars, applied to the status bar bit.
     */
    public static void setLightStatusBars(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }
}
