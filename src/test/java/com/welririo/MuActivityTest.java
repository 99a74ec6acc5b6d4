/*
 * Launches MuActivity through the manifest's launch intent under Robolectric and drives
 * MuSoftKeyboard through apply, the input connection, window insets and the keyboard-swap guard.
 * ShadowGameActivity records what the game natives receive, and RecordingInputMethodManager
 * records what reaches the IME. Each test starts from start(), which resets MuSoftKeyboard's
 * static flags and the recorder's static values before launching, so no test sees another's state.
 * Timed behaviour is checked by advancing the paused main looper with idleFor rather than by
 * sleeping.
 */
package com.welririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;
import com.google.androidgamesdk.gametextinput.InputConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputMethodManager;

/** MuActivity as the launcher starts it, and MuSoftKeyboard on it as the IME and the game drive it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MuActivityTest.RecordingInputMethodManager.class)
public class MuActivityTest {

  /** Robolectric's input method manager, also keeping the restarts and selection updates it gets. */
  @Implements(InputMethodManager.class)
  public static class RecordingInputMethodManager extends ShadowInputMethodManager {
    /**
     * Static because Robolectric creates the shadow instances itself; start() sets it back to zero
     * before each test.
     */
    static int restarts;
    /**
     * Each entry is "selStart,selEnd,candStart,candEnd", so one item stands for one
     * updateSelection call and the list compares as plain strings.
     */
    static final List<String> selections = new ArrayList<>();

    @Implementation
    @Override
    protected void restartInput(View view) {
      // Only counted, with no real restart, so a test can see how many times apply asked for one.
      restarts++;
    }

    @Implementation
    protected void updateSelection(View view, int selStart, int selEnd, int candStart, int candEnd) {
      selections.add(selStart + "," + selEnd + "," + candStart + "," + candEnd);
    }
  }

  /**
   * IME insets of 300 px at the bottom with the IME visible; dispatching them onto the surface
   * view makes the keyboard come up.
   */
  private static final WindowInsetsCompat shown = new WindowInsetsCompat.Builder()
      .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
      .setVisible(WindowInsetsCompat.Type.ime(), true).build();
  /**
   * The IME not visible and with no insets; dispatching it makes the keyboard go down, which the
   * swap guard may hold back from the game.
   */
  private static final WindowInsetsCompat hidden = new WindowInsetsCompat.Builder()
      .setVisible(WindowInsetsCompat.Type.ime(), false).build();

  private MuActivity activity;
  private InputConnection connection;
  /**
   * The activity's shadow, read for what the game was last told.
   */
  private ShadowGameActivity game;

  @Before
  public void start() throws Exception {
    // MuSoftKeyboard's state is static and outlives one test in Robolectric's class loader.
    for (String flag : new String[] {"counting", "plainPasswords", "swapGuardInstalled"}) {
      java.lang.reflect.Field field = MuSoftKeyboard.class.getDeclaredField(flag);
      field.setAccessible(true);
      field.setBoolean(null, false);
    }
    // The editor-action setting is static as well and is set back to 0 along with the flags above.
    MuSoftKeyboard.setEditorActions(0);
    RecordingInputMethodManager.restarts = 0;
    RecordingInputMethodManager.selections.clear();

    activity = launch();
    connection = MuSoftKeyboard.getInputConnection(activity);
    game = Shadow.extract(activity);
  }

  @Test
  public void launcherStartsMuActivityWithItsTextInput() {
    assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
    assertTrue(activity.findViewById(android.R.id.content).isShown());
    // The activity is the connection's listener, so an IME action reaches GameActivity and from
    // there onEditorActionNative; before any apply, GO arrives unchanged.
    assertSame(activity, connection.getListener());
    connection.performEditorAction(EditorInfo.IME_ACTION_GO);
    assertEquals(Integer.valueOf(EditorInfo.IME_ACTION_GO), game.editorAction);
  }

  @Test
  public void applyRewritesImeOptionsAndRestartsOnlyOnChange() {
    // On a plain Activity rather than MuActivity, apply leaves counting off, and takeEditorActions
    // still answers -1.
    MuSoftKeyboard.apply(Robolectric.buildActivity(Activity.class).setup().get(), 3);
    assertEquals(-1, MuSoftKeyboard.takeEditorActions());

    // The options start at 0x10000006; apply with -1 keeps the action part 6 and adds bit
    // 0x01000000, giving 0x11000006, with one restart because the options changed.
    activity.setImeEditorInfoFields(EditorInfo.TYPE_CLASS_TEXT, 0, 0x10000006);
    MuSoftKeyboard.apply(activity, -1);
    assertEquals(0x11000006, activity.getImeEditorInfo().imeOptions);
    assertEquals(1, RecordingInputMethodManager.restarts);
    // With IME_ACTION_GO (2) only the action part changes, giving 0x11000002 in both the
    // activity's EditorInfo and the connection's, and a second restart follows.
    MuSoftKeyboard.apply(activity, EditorInfo.IME_ACTION_GO);
    assertEquals(0x11000002, activity.getImeEditorInfo().imeOptions);
    assertEquals(0x11000002, connection.getEditorInfo().imeOptions);
    assertEquals(2, RecordingInputMethodManager.restarts);
    // The same action again leaves the options as they were, so there is no third restart.
    MuSoftKeyboard.apply(activity, EditorInfo.IME_ACTION_GO);
    assertEquals(2, RecordingInputMethodManager.restarts);
  }

  @Test
  public void editorActionsAreCountedOnceAndReachTheGameAsDone() {
    // -1 means nothing is being counted yet.
    assertEquals(-1, MuSoftKeyboard.takeEditorActions());
    // apply runs twice, yet the two actions below are counted once each, giving 2 and not 4.
    MuSoftKeyboard.apply(activity, -1);
    MuSoftKeyboard.apply(activity, -1);
    connection.performEditorAction(EditorInfo.IME_ACTION_GO);
    connection.performEditorAction(EditorInfo.IME_ACTION_SEARCH);
    assertEquals(Integer.valueOf(EditorInfo.IME_ACTION_DONE), game.editorAction);
    // IME_ACTION_NONE is neither rewritten nor counted, so the count below stays at 2 after GO and
    // SEARCH.
    connection.performEditorAction(EditorInfo.IME_ACTION_NONE);
    assertEquals(Integer.valueOf(EditorInfo.IME_ACTION_NONE), game.editorAction);
    assertEquals(2, MuSoftKeyboard.takeEditorActions());
    // Taking the count resets it, so an immediate second call returns 0.
    assertEquals(0, MuSoftKeyboard.takeEditorActions());
  }

  @Test
  public void burstOfTextChangesIsOneSelectionUpdate() {
    MuSoftKeyboard.apply(activity, -1);
    // Two commits in one looper turn: the game gets each text state at once, but the selection
    // update to the IME waits for the main looper.
    connection.commitText("ab", 1);
    connection.commitText("c", 1);
    assertEquals("abc", game.textInput.text);
    assertTrue(RecordingInputMethodManager.selections.isEmpty());
    // After idling there is exactly one update, at the end of "abc" (3,3) with no composing region
    // (-1,-1).
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("3,3,-1,-1"), RecordingInputMethodManager.selections);

    // A batch edit that changes nothing posts no further update.
    connection.beginBatchEdit();
    connection.endBatchEdit();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, RecordingInputMethodManager.selections.size());
  }

  @Test
  public void keyboardSwapIsHeldFromTheGame() throws Exception {
    // Insets are sent straight to the game's surface view, which is read through MuSoftKeyboard's
    // reflected field.
    View surface = (View) MuSoftKeyboard.getSurfaceViewField().get(activity);
    InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
    // The default IME as Settings.Secure records it; changing this value later is how the test
    // makes a keyboard swap.
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "ime.a/.A");
    connection.setSoftKeyboardActive(true, 0);

    MuSoftKeyboard.guardKeyboardSwaps(activity);
    ViewCompat.dispatchApplyWindowInsets(surface, shown);
    assertEquals(Boolean.TRUE, game.softwareKeyboardVisible);
    MuSoftKeyboard.guardKeyboardSwaps(activity);
    imm.hideSoftInputFromWindow(surface.getWindowToken(), 0);
    // told is a snapshot: 1400 ms after the hide the game has been told nothing new, and by 1600
    // ms it is told that the keyboard is hidden.
    int told = game.windowInsetsChanges;
    ViewCompat.dispatchApplyWindowInsets(surface, hidden);
    idleFor(1400);
    assertEquals(told, game.windowInsetsChanges);
    idleFor(200);
    assertEquals(Boolean.FALSE, game.softwareKeyboardVisible);

    // The IME back during a hold goes to the game at once, and the hold ends.
    ViewCompat.dispatchApplyWindowInsets(surface, shown);
    ViewCompat.dispatchApplyWindowInsets(surface, hidden);
    told = game.windowInsetsChanges;
    // The keyboard coming back during the hold reaches the game at once as one more insets change.
    ViewCompat.dispatchApplyWindowInsets(surface, shown);
    assertEquals(told + 1, game.windowInsetsChanges);
    // 1600 ms later nothing more has arrived, so the held hide was dropped rather than delivered
    // late.
    idleFor(1600);
    assertEquals(told + 1, game.windowInsetsChanges);
    assertEquals(Boolean.TRUE, game.softwareKeyboardVisible);

    // Another default input method during a hold: held up to 5000 ms, the new IME asked to show.
    imm.hideSoftInputFromWindow(surface.getWindowToken(), 0);
    ViewCompat.dispatchApplyWindowInsets(surface, hidden);
    // The default IME changes while a hide is being held.
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "ime.b/.B");
    idleFor(1600);
    // After 1600 ms the new IME has been asked to show, and the game still sees the keyboard as
    // visible.
    assertTrue(shadowOf(imm).isSoftInputVisible());
    assertEquals(Boolean.TRUE, game.softwareKeyboardVisible);
    // 1600 + 3400 = 5000 ms after the hide the game still sees the keyboard as visible; at 5200 ms
    // it is told that it is hidden.
    idleFor(3400);
    assertEquals(Boolean.TRUE, game.softwareKeyboardVisible);
    idleFor(200);
    assertEquals(Boolean.FALSE, game.softwareKeyboardVisible);
  }

  @Test
  public void recreatedActivityGetsItsOwnSwapGuard() throws Exception {
    // The first activity gets a guard and is then recreated; the new instance must get a guard of
    // its own from its own call, even though the first activity already had one.
    ActivityController<MuActivity> controller = Robolectric.buildActivity(MuActivity.class).setup();
    MuSoftKeyboard.guardKeyboardSwaps(controller.get());
    MuActivity recreated = controller.recreate().get();
    MuSoftKeyboard.getInputConnection(recreated).setSoftKeyboardActive(true, 0);
    MuSoftKeyboard.guardKeyboardSwaps(recreated);

    View surface = (View) MuSoftKeyboard.getSurfaceViewField().get(recreated);
    ShadowGameActivity recreatedGame = Shadow.extract(recreated);
    ViewCompat.dispatchApplyWindowInsets(surface, shown);
    int told = recreatedGame.windowInsetsChanges;
    // The hide on the recreated activity's surface is held, so the count does not move.
    ViewCompat.dispatchApplyWindowInsets(surface, hidden);
    assertEquals(told, recreatedGame.windowInsetsChanges);
  }

  @Test
  public void passwordFieldsAreAskedAsPlainTextAfterGuardKeyboardSwaps() {
    // Before guardKeyboardSwaps, the input type 0x81 with options 6 reaches the EditorInfo
    // unchanged.
    activity.setImeEditorInfoFields(0x81, 0, 6);
    assertEquals(0x81, activity.getImeEditorInfo().inputType);
    assertEquals(6, activity.getImeEditorInfo().imeOptions);

    MuSoftKeyboard.guardKeyboardSwaps(activity);
    // After the guard, each of these four input types becomes 0x00080001, and options 6 gain bits
    // 0x81000000 to give 0x81000006.
    for (int password : new int[] {0x81, 0x91, 0xE1, 0x12}) {
      activity.setImeEditorInfoFields(password, 0, 6);
      assertEquals(0x00080001, activity.getImeEditorInfo().inputType);
      assertEquals(0x81000006, activity.getImeEditorInfo().imeOptions);
    }
    // A plain text field is left as given, even with the guard installed.
    activity.setImeEditorInfoFields(EditorInfo.TYPE_CLASS_TEXT, 0, 6);
    assertEquals(EditorInfo.TYPE_CLASS_TEXT, activity.getImeEditorInfo().inputType);
    assertEquals(6, activity.getImeEditorInfo().imeOptions);
  }

  /** Starts the app from its launch intent, as the launcher does. */
  static MuActivity launch() {
    // Resolved from the package manager as the launcher does, so it is the manifest's launcher
    // entry that gets tested.
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.welririo");
    assertEquals(MuActivity.class.getName(), launch.getComponent().getClassName());
    // setup() takes the activity through create, start and resume; the assertion above fails first
    // if the manifest names another class.
    return Robolectric.buildActivity(MuActivity.class, launch).setup().get();
  }

  private static void idleFor(long millis) {
    // Runs the main-looper tasks that fall due within the span while advancing Robolectric's
    // clock, so delayed posts fire at their exact times.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }
}
