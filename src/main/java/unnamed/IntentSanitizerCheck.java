/*
 * Predicate whose mode, fixed at construction, selects the static IntentSanitizer.Builder check
 * that test runs; each branch casts the value to the type that check takes and returns its result
 * unchanged.
 */
package unnamed;

import android.content.ClipData;
import android.content.ComponentName;
import android.net.Uri;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

public final class IntentSanitizerCheck implements Predicate {
    /**
     * Values 0 to 10 pick a Builder check; any other value, negatives included, falls through to
     * Predicate.b.
     */
    public final int mode;

    public IntentSanitizerCheck(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean test(Object value) {
        // The value's runtime type must match the selected case, for example a Uri for mode 3, or
        // the cast throws ClassCastException; modes 1 and 10 pass the value uncast.
        switch (this.mode) {
            case 0:
                return IntentSanitizer.Builder.j((ComponentName) value);
            case 1:
                return IntentSanitizer.Builder.i(value);
            case 2:
                return IntentSanitizer.Builder.p((String) value);
            case 3:
                return IntentSanitizer.Builder.l((Uri) value);
            case 4:
                return IntentSanitizer.Builder.b((String) value);
            case 5:
                return IntentSanitizer.Builder.k((String) value);
            case 6:
                return IntentSanitizer.Builder.f((String) value);
            case 7:
                return IntentSanitizer.Builder.a((ComponentName) value);
            case 8:
                return IntentSanitizer.Builder.m((Uri) value);
            case 9:
                return IntentSanitizer.Builder.q((ClipData) value);
            case 10:
                return IntentSanitizer.Builder.o(value);
            default:
                return Predicate.b(value);
        }
    }
}
