/*
 * Turns off decor fitting so that the window's content is laid out behind the system bars.
 */
package unnamed;

import android.view.Window;

public abstract class WindowFitsHelper {
    public static void disableFitsSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
