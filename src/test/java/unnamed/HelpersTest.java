/*
 * Checks three small platform helpers on the window of a Robolectric activity.
 * SystemBarsAppearance sets and clears a single light-bar bit each, WindowFitsHelper turns decor
 * fitting off, and SwitchPredicate tests its argument through a target chosen by a mode number
 * from 0 to 4.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.UriMatcher;
import android.net.Uri;
import android.view.Window;
import android.view.WindowInsetsController;
import androidx.core.util.Predicate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
  /**
   * JUnit makes a new instance for each test, so every test gets a fresh activity window.
   */
  private final Window window = Robolectric.buildActivity(Activity.class).setup().get().getWindow();

  @Test
  public void systemBarsAppearanceTouchesOnlyItsOwnBit() {
    WindowInsetsController controller = window.getInsetsController();
    // Keeps every bit except 8 and 16, so each assertion shows that only the helper's own bit
    // changed.
    int others = controller.getSystemBarsAppearance() & ~(8 | 16);
    SystemBarsAppearance.setLightStatusBars(controller);
    assertEquals(others | 8, controller.getSystemBarsAppearance());
    SystemBarsAppearance.setLightNavigationBars(controller);
    assertEquals(others | 8 | 16, controller.getSystemBarsAppearance());
    SystemBarsAppearance.clearLightStatusBars(controller);
    assertEquals(others | 16, controller.getSystemBarsAppearance());
    SystemBarsAppearance.clearLightNavigationBars(controller);
    assertEquals(others, controller.getSystemBarsAppearance());
  }

  @Test
  public void disableFitsSystemWindows() {
    assertTrue(window.decorFitsSystemWindows());
    WindowFitsHelper.disableFitsSystemWindows(window);
    assertFalse(window.decorFitsSystemWindows());
  }

  @Test
  public void switchPredicateAnswersThroughItsTarget() {
    ClipData.Item item = new ClipData.Item("x");
    java.util.function.Predicate<ClipData.Item> isItem = i -> i == item;
    // Mode 0 calls a java.util.function.Predicate; here it checks identity, so an equal-looking
    // new item fails.
    assertTrue(new SwitchPredicate(isItem, 0).test(item));
    assertFalse(new SwitchPredicate(isItem, 0).test(new ClipData.Item("x")));

    ComponentName component = new ComponentName("com.welririo", "com.welririo.MuActivity");
    // Mode 1 compares ComponentNames by equality of package and class.
    assertTrue(new SwitchPredicate(component, 1).test(new ComponentName("com.welririo", "com.welririo.MuActivity")));
    assertFalse(new SwitchPredicate(component, 1).test(new ComponentName("com.welririo", "Other")));

    // Mode 2 uses equals rather than identity, so a new String "a" matches.
    assertTrue(new SwitchPredicate("a", 2).test(new String("a")));
    assertFalse(new SwitchPredicate("a", 2).test("b"));

    Predicate<Object> isA = "a"::equals;
    // Mode 3 negates an androidx Predicate.
    assertFalse(new SwitchPredicate(isA, 3).test("a"));
    assertTrue(new SwitchPredicate(isA, 3).test("b"));

    UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    matcher.addURI("com.welririo", "apk/#", 1);
    // Mode 4 matches a Uri against the UriMatcher: "#" accepts the numeric segment 7, and a path
    // with no rule gives no match.
    assertTrue(new SwitchPredicate(matcher, 4).test(Uri.parse("content://com.welririo/apk/7")));
    assertFalse(new SwitchPredicate(matcher, 4).test(Uri.parse("content://com.welririo/other")));

    // Mode 4 casts its argument to Uri, so passing a String throws ClassCastException.
    assertThrows(ClassCastException.class, () -> new SwitchPredicate(matcher, 4).test("content://com.welririo/apk/7"));
  }
}
