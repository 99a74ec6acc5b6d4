/*
 * Consumer that casts each value to a String and passes it to one of two static IntentSanitizer
 * methods chosen by mode.
 */
package unnamed;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Consumer;

public final class IntentSanitizerConsumer implements Consumer {
    public final int mode;

    public IntentSanitizerConsumer(int mode) {
        this.mode = mode;
    }

    @Override
    public final void accept(Object value) {
        String text = (String) value;
        // Only mode 0 calls IntentSanitizer.a, and every other mode calls IntentSanitizer.b.
        switch (mode) {
            case 0:
                IntentSanitizer.a(text);
                return;
            default:
                IntentSanitizer.b(text);
                return;
        }
    }
}
