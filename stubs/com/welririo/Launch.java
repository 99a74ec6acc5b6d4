package com.welririo;

import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import com.google.androidgamesdk.GameActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the device's launcher (README: start), with Robolectric as the Android host: it
 * resolves this package's launch intent from the manifest, takes that activity to resumed and
 * prints what started. Run by name; not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void start() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Class<? extends GameActivity> type =
        Class.forName(launch.getComponent().getClassName()).asSubclass(GameActivity.class);
    GameActivity activity = Robolectric.buildActivity(type, launch).setup().get();
    EditorInfo ime = activity.getImeEditorInfo();
    System.out.println("started " + activity.getClass().getName()
        + ", " + activity.getLifecycle().getCurrentState()
        + "\nsurface view: " + MuSoftKeyboard.getSurfaceViewField().get(activity)
        + "\nIME editor info: inputType=0x" + Integer.toHexString(ime.inputType)
        + " imeOptions=0x" + Integer.toHexString(ime.imeOptions));
  }
}
