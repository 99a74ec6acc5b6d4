package unnamed;

import android.content.pm.PackageInstaller;

/**
 * Session settings added in Android 12. An update of this app's own package can be installed
 * without asking the user again.
 */
public abstract class SessionParamsApi31 {
    public static void configure(PackageInstaller.SessionParams sessionParams) {
        sessionParams.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
