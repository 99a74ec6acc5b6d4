package com.welririo;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Bundle;
import android.view.View;
import androidx.appcompat.app.AppCompatActivity;
import com.google.androidgamesdk.GameActivity;
import com.google.androidgamesdk.gametextinput.State;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Stand-in for the native game library and Android's dex class loader, which GameActivity.onCreate
 * needs and the JVM has not: a Robolectric shadow of GameActivity, named in robolectric.properties.
 * onCreate runs GameActivity's Java parts, skips loading lib{android.app.lib_name}.so and stands in
 * for initializeNativeCode by giving the activity a non-zero native handle, so GameActivity's own
 * callbacks run as on a device. The natives that hand input to the game keep what the game was last
 * told; the other natives are no-ops (Robolectric instruments GameActivity).
 */
@Implements(GameActivity.class)
public class ShadowGameActivity extends ShadowActivity {
  /** What the game was last told (null while nothing), and how many insets changes it was told of. */
  public Integer editorAction;
  public State textInput;
  public Boolean softwareKeyboardVisible;
  public int windowInsetsChanges;

  @RealObject private GameActivity realGameActivity;

  @Implementation
  protected void onCreate(Bundle savedInstanceState) {
    GameActivityReflector game = reflector(GameActivityReflector.class, realGameActivity);
    game.onCreateSurfaceView();
    View surfaceView = game.getSurfaceView();
    if (surfaceView != null) {
      surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(realGameActivity);
    }
    game.onSetUpWindow();
    // initializeNativeCode: the game's handle, owned by this activity.
    game.setNativeHandle(1L);
    game.setNativeHandleOwner(realGameActivity);
    try {
      // super.onCreate(savedInstanceState) from GameActivity, i.e. AppCompatActivity.onCreate
      // without virtual dispatch back into MuActivity/GameActivity.
      MethodHandle superOnCreate = MethodHandles.privateLookupIn(GameActivity.class, MethodHandles.lookup())
          .findSpecial(AppCompatActivity.class, "onCreate",
              MethodType.methodType(void.class, Bundle.class), GameActivity.class);
      superOnCreate.invoke(realGameActivity, savedInstanceState);
    } catch (RuntimeException | Error e) {
      throw e;
    } catch (Throwable t) {
      throw new IllegalStateException(t);
    }
  }

  @Implementation
  protected void onEditorActionNative(long handle, int action) {
    editorAction = action;
  }

  @Implementation
  protected void onTextInputEventNative(long handle, State state) {
    textInput = state;
  }

  @Implementation
  protected void onSoftwareKeyboardVisibilityChangedNative(long handle, boolean visible) {
    softwareKeyboardVisible = visible;
  }

  @Implementation
  protected void onWindowInsetsChangedNative(long handle) {
    windowInsetsChanges++;
  }

  @ForType(GameActivity.class)
  interface GameActivityReflector {
    void onCreateSurfaceView();

    void onSetUpWindow();

    @Accessor("mSurfaceView")
    View getSurfaceView();

    @Static
    @Accessor("nativeHandle")
    void setNativeHandle(long handle);

    @Static
    @Accessor("nativeHandleOwner")
    void setNativeHandleOwner(GameActivity owner);
  }
}
