package com.welririo;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import unnamed.SessionParamsApi31;

/**
 * Instalador de actualizaciones con PackageInstaller en sesión.
 *
 * {@link #install} devuelve {@code null} cuando el APK se ha entregado al
 * sistema; el desenlace llega a {@link MuApkInstallReceiver} y queda en
 * {@link #lastStatus}.
 */
public final class MuApkInstaller {

    /** Último resultado de una instalación: PackageInstaller.STATUS_* y su mensaje. */
    public static volatile String lastStatus;

    /** Si la app tiene permiso para instalar paquetes. */
    public static boolean canInstall(Context context) {
        return context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Instala el APK. Devuelve {@code null} si se ha entregado al sistema,
     * o una descripción del error si no ha podido ni empezar.
     */
    public static String install(Activity activity, String path) {
        // Cleared first so a status left by an earlier install is not read as this one's outcome.
        lastStatus = null;
        File apk = new File(path);
        // Missing paths and directories are rejected before any session is created.
        if (!apk.isFile()) return "no existe " + path;
        try {
            PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Ties the session to this app's own package, so only an update of the running app can
            // be committed.
            params.setAppPackageName(activity.getPackageName());
            // Declaring the size up front lets the system check free space before the copy.
            params.setSize(apk.length());
            // Ajustes de la sesión que solo existen desde Android 12.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) SessionParamsApi31.configure(params);

            int id = installer.createSession(params);
            PackageInstaller.Session session = installer.openSession(id);
            try {
                try (OutputStream out = session.openWrite("base.apk", 0, apk.length());
                     InputStream in = new FileInputStream(apk)) {
                    byte[] buffer = new byte[65536];
                    for (int read; (read = in.read(buffer)) > 0;) out.write(buffer, 0, read);
                    // Flushes the written bytes to disk before commit, which needs the whole APK
                    // in place.
                    session.fsync(out);
                }

                // The installer adds status extras to this PendingIntent, so it must be mutable;
                // from Android 12 mutability has to be stated explicitly.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                Intent done = new Intent(activity, MuApkInstallReceiver.class);
                // Using the session id as request code gives each session its own PendingIntent.
                session.commit(PendingIntent.getBroadcast(activity, id, done, flags).getIntentSender());
            } catch (Exception e) {
                // A failed copy or commit drops the session and its staged data.
                session.abandon();
                throw e;
            } finally {
                session.close();
            }
            // The result arrives later through the receiver, not here.
            return null;
        } catch (Exception e) {
            // Any failure before commit comes back as text; no exception leaves this method.
            return e.getClass().getSimpleName() + ": " + e.getMessage();
        }
    }

    /** Manda al usuario a la pantalla de autorización para esta app. */
    public static void openInstallSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + activity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /** Recibe el desenlace de la instalación y relanza el juego actualizado. */
    public static final class MuApkInstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // MIN_VALUE matches no status, so a missing extra falls through both branches and is
            // only recorded.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                Integer.MIN_VALUE);
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // La pantalla de confirmación.
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    // A receiver context is not an activity, so starting one needs a new task.
                    confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(confirm);
                }
            } else if (status == PackageInstaller.STATUS_SUCCESS) {
                // Relanza la app en una tarea nueva.
                Intent launch = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
                if (launch != null) {
                    // CLEAR_TASK drops the old task so the relaunch starts from a clean stack.
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // A failed relaunch is ignored so that lastStatus is still written.
                    try {
                        context.startActivity(launch);
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            // Written for every status, pending confirmation included.
            lastStatus = status + " " + (message == null ? "" : message);
        }
    }

    private MuApkInstaller() {}
}
