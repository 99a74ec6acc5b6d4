/*
 * Predicate that pairs a fixed pattern string with a mode; test compares each incoming value
 * against the pattern, either by direct string equality or through one of five
 * IntentSanitizer.Builder checks on a Uri or ComponentName.
 */
package unnamed;

import android.content.ComponentName;
import android.net.Uri;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class IntentSanitizerFilter implements Predicate {
    public final int mode;
    public final String pattern;

    public IntentSanitizerFilter(String pattern, int mode) {
        this.mode = mode;
        this.pattern = pattern;
    }

    @Override
    public final boolean test(Object value) {
        // Mode 1 is case-sensitive String.equals, so a null value gives false; modes outside 0 to
        // 4 use Builder.h and need a Uri value.
        switch (mode) {
            case 0:
                return IntentSanitizer.Builder.g(pattern, (Uri) value);
            case 1:
                return pattern.equals((String) value);
            case 2:
                return IntentSanitizer.Builder.c(pattern, (ComponentName) value);
            case 3:
                return IntentSanitizer.Builder.n(pattern, (Uri) value);
            case 4:
                return IntentSanitizer.Builder.d(pattern, (Uri) value);
            default:
                return IntentSanitizer.Builder.h(pattern, (Uri) value);
        }
    }
}
