/*
 * Predicate whose kind selects how the stored target is used: as a Java predicate over ClipData
 * items, a ComponentName to match, a value for equality, a predicate to negate, or a UriMatcher
 * turned into a Uri predicate.
 */
package unnamed;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.UriMatcher;
import android.net.Uri;

import androidx.core.content.UriMatcherCompat;
import androidx.core.util.Predicate;

public final class SwitchPredicate implements Predicate {
    public final int kind;
    public final Object target;

    public SwitchPredicate(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean test(Object value) {
        // Kinds outside 0 to 3, negatives included, take the UriMatcher branch, which needs a Uri
        // value.
        switch (kind) {
            case 0:
                return ((java.util.function.Predicate) target).test((ClipData.Item) value);
            case 1:
                return ((ComponentName) target).equals((ComponentName) value);
            case 2:
                return Predicate.isEqual(target).test(value);
            case 3:
                return ((Predicate) target).negate().test(value);
            default:
                return UriMatcherCompat.asPredicate((UriMatcher) target).test((Uri) value);
        }
    }
}
