/*
 * Tests MuApkInstaller against Robolectric's package installer from a launched MuActivity. It
 * covers the install-permission check, the rejection of bad paths, the params of a committed
 * session, the receiver's handling of each status and the unknown-sources settings screen.
 * RecordingPackageInstaller keeps the params of the last createSession so that the test can check
 * what was asked for, and start() clears them. Statuses arrive as broadcasts, so each send is
 * followed by idling the main looper before the test reads lastStatus or the started activities.
 */
package com.welririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/** MuApkInstaller from MuActivity, with Robolectric's PackageInstaller as the system's installer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MuApkInstallerTest.RecordingPackageInstaller.class)
public class MuApkInstallerTest {

  /** Robolectric's installer, also keeping the params of the last session made. */
  @Implements(PackageInstaller.class)
  public static class RecordingPackageInstaller extends ShadowPackageInstaller {
    /**
     * Static because Robolectric creates the shadow; null means no session has been created since
     * start().
     */
    static PackageInstaller.SessionParams params;

    @Implementation
    @Override
    protected int createSession(PackageInstaller.SessionParams params) throws IOException {
      RecordingPackageInstaller.params = params;
      // Records the params, then defers to Robolectric so that the session really appears in
      // getAllSessions.
      return super.createSession(params);
    }
  }

  private MuActivity activity;
  private PackageInstaller installer;

  @Before
  public void start() {
    RecordingPackageInstaller.params = null;
    activity = MuActivityTest.launch();
    installer = activity.getPackageManager().getPackageInstaller();
  }

  @Test
  public void canInstallOnceTheHostAllowsIt() {
    // false until the host allows requests to install packages, then true.
    assertFalse(MuApkInstaller.canInstall(activity));
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    assertTrue(MuApkInstaller.canInstall(activity));
  }

  @Test
  public void installRejectsMissingPathsAndFolders() {
    // A status set earlier by hand; a failed install must clear it to null.
    MuApkInstaller.lastStatus = "0 earlier";
    String missing = new File(activity.getCacheDir(), "missing.apk").getPath();
    assertEquals("no existe " + missing, MuApkInstaller.install(activity, missing));
    assertNull(MuApkInstaller.lastStatus);
    String folder = activity.getCacheDir().getPath();
    // A directory is rejected with the same message as a missing file, and neither case creates a
    // session.
    assertEquals("no existe " + folder, MuApkInstaller.install(activity, folder));
    assertNull(RecordingPackageInstaller.params);
    assertTrue(installer.getAllSessions().isEmpty());
  }

  @Test
  public void installCommitsTheApkToTheReceiver() throws Exception {
    File apk = new File(activity.getCacheDir(), "update.apk");
    // 7 bytes, so the session's sizeBytes must be 7.
    Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4, 0, 0, 0});
    assertNull(MuApkInstaller.install(activity, apk.getPath()));

    PackageInstaller.SessionInfo session = installer.getAllSessions().get(0);
    assertEquals("com.welririo", session.getAppPackageName());
    assertEquals(7, RecordingPackageInstaller.params.sizeBytes);
    // Set by SessionParamsApi31.configure, so no second confirmation is asked for this app's own
    // package.
    assertEquals(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED,
        RecordingPackageInstaller.params.requireUserAction);
    // Robolectric's session sends the status with no extras; the receiver records it and starts nothing.
    shadowOf(Looper.getMainLooper()).idle();
    // With no extras the status reads as Integer.MIN_VALUE and the message part is empty, and
    // nothing is started.
    assertEquals(Integer.MIN_VALUE + " ", MuApkInstaller.lastStatus);
    assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

    // The statuses that the system adds, sent to the same PendingIntent.
    PendingIntent status = PendingIntent.getBroadcast(activity, session.getSessionId(),
        new Intent(activity, MuApkInstaller.MuApkInstallReceiver.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    // On pending user action the receiver starts the supplied confirm intent in a new task,
    // because it runs outside any activity.
    status.send(activity, 0, new Intent()
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, confirm));
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals(confirm.getAction(), started.getAction());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    assertEquals(PackageInstaller.STATUS_PENDING_USER_ACTION + " ", MuApkInstaller.lastStatus);

    // On success the receiver restarts MuActivity with NEW_TASK and CLEAR_TASK, and lastStatus
    // becomes the status, a space and the message.
    status.send(activity, 0, new Intent()
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_SUCCEEDED"));
    shadowOf(Looper.getMainLooper()).idle();
    started = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals(MuActivity.class.getName(), started.getComponent().getClassName());
    int newClearTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    assertEquals(newClearTask, started.getFlags() & newClearTask);
    assertEquals(PackageInstaller.STATUS_SUCCESS + " INSTALL_SUCCEEDED", MuApkInstaller.lastStatus);
  }

  @Test
  public void openInstallSettingsShowsUnknownSourcesForThisApp() {
    // Opens the unknown-sources screen for this package only, with NEW_TASK.
    MuApkInstaller.openInstallSettings(activity);
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.getAction());
    assertEquals(Uri.parse("package:com.welririo"), started.getData());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
  }
}
