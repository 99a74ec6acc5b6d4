package unnamed;

import androidx.core.widget.ContentLoadingProgressBar;

/**
 * A Runnable bound to one ContentLoadingProgressBar. The action chooses which static helper runs
 * on that bar.
 */
public final class ProgressBarAction implements Runnable {
    public final int action;
    public final ContentLoadingProgressBar progressBar;

    public ProgressBarAction(ContentLoadingProgressBar progressBar, int action) {
        this.action = action;
        this.progressBar = progressBar;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int action = this.action;
        ContentLoadingProgressBar contentLoadingProgressBar = this.progressBar;
        // Every action other than 0, 1 and 2 runs helper b, so an unknown action is never
        // rejected.
        switch (action) {
            case 0:
                ContentLoadingProgressBar.d(contentLoadingProgressBar);
                return;
            case 1:
                ContentLoadingProgressBar.c(contentLoadingProgressBar);
                return;
            case 2:
                ContentLoadingProgressBar.a(contentLoadingProgressBar);
                return;
            default:
                ContentLoadingProgressBar.b(contentLoadingProgressBar);
                return;
        }
    }
}
