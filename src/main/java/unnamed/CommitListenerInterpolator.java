/*
 * Wraps one object so that it can serve as an Interpolator or a commit-content listener,
 * forwarding each call unchanged to a static helper.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import androidx.constraintlayout.core.state.Interpolator;
import androidx.constraintlayout.core.state.Transition;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

public final class CommitListenerInterpolator implements InputConnectionCompat.OnCommitContentListener, Interpolator {
    /**
     * Must be a String for getInterpolation and a View for onCommitContent; using it through the
     * other interface throws ClassCastException.
     */
    public final Object source;

    public CommitListenerInterpolator(Object source) {
        this.source = source;
    }

    @Override
    public float getInterpolation(float fraction) {
        return Transition.d((String) this.source, fraction);
    }

    @Override
    public boolean onCommitContent(InputContentInfoCompat inputContentInfoCompat, int flags, Bundle bundle) {
        return InputConnectionCompat.a((View) this.source, inputContentInfoCompat, flags, bundle);
    }
}
