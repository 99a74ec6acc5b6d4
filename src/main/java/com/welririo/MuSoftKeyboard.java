/*
 * Adjusts GameActivity's soft keyboard through static entry points. apply reaches the activity's
 * surface view and its input connection by reflection, wraps the connection's listener in
 * DoneListener and rewrites the field's imeOptions. takeEditorActions then reads and resets the
 * count that DoneListener builds up. guardKeyboardSwaps sets the plainPasswords flag that
 * imeInputType and imeOptions consult, and installs one SwapGuard on the surface view. The flags
 * and the counter are static volatile fields: listeners and posted runnables run on the main
 * thread, while callers may run on other threads.
 */
package com.welririo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.androidgamesdk.GameActivity;
import com.google.androidgamesdk.gametextinput.InputConnection;
import com.google.androidgamesdk.gametextinput.Listener;
import com.google.androidgamesdk.gametextinput.State;

import java.lang.reflect.Field;

//
// Ajustes del teclado en pantalla de GameActivity.
//
// 1) GameActivity guarda su InputConnection en un campo privado
//    (mSurfaceView.mInputConnection), así que lo leemos por reflexión y
//    ENVOLVEMOS el listener que ya había con uno que cuenta las acciones del
//    editor (el botón «Hecho») y avisa al IME de la selección.
//
// 2) apply cambia las imeOptions del campo abierto; tras guardKeyboardSwaps,
//    los campos de contraseña se piden al IME como texto normal.
//
// 3) SwapGuard retiene el cierre del teclado mientras se cambia de teclado con
//    el campo abierto, para que el juego no lo cierre.
//
// Si la actividad no es una GameActivity, las funciones no hacen nada.
//
public final class MuSoftKeyboard {

    /**
     * Only static members are used, so no instance is ever made.
     */
    private MuSoftKeyboard() {
    }

    public static void apply(Activity activity, int imeOptions) {
        if (!(activity instanceof GameActivity)) {
            return;
        }
        // Zeroed at once on the calling thread, while the rest runs later on the UI thread, so
        // actions counted before this call are dropped.
        editorActions = 0;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    GameActivity game = (GameActivity) activity;
                    InputConnection conn = connection(game);
                    if (conn == null) {
                        // Sin conexión de entrada no hay nada que cambiar.
                        return;
                    }

                    // The instanceof check keeps repeated apply calls from nesting one
                    // DoneListener inside another, which would count every action twice.
                    if (!(conn.getListener() instanceof DoneListener)) {
                        conn.setListener(new DoneListener(conn.getListener(),
                                (View) surfaceViewField().get(game)));
                    }
                    // A partir de ya, cada acción del editor se cuenta.
                    startCounting();

                    EditorInfo info = game.getImeEditorInfo();
                    int options = info.imeOptions;
                    // IME_FLAG_NO_PERSONALIZED_LEARNING; con imeOptions >= 0 se
                    // sustituye además la acción del botón.
                    options |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
                    if (imeOptions >= 0) {
                        // Only the low eight action bits are replaced and the higher flags
                        // survive: options 0x01000006 with imeOptions 3 gives 0x01000003. A negative
                        // imeOptions keeps the current action and only adds the flag.
                        options = (options & ~EditorInfo.IME_MASK_ACTION) | imeOptions;
                    }

                    // When nothing changed, the input is not restarted, so calling apply again
                    // does not reset the IME.
                    if (options != info.imeOptions) {
                        game.setImeEditorInfoFields(info.inputType, info.actionId, options);
                        // Se reinicia la entrada para que el IME lea las opciones nuevas.
                        conn.restartInput();
                    }
                } catch (Exception e) {
                    // Si falla la reflexión, el teclado se queda tal cual.
                    Log.w(Tag, "no se pudieron cambiar las opciones del teclado: " + e.getClass().getSimpleName());
                }
            }
        });
    }

    /**
     * Returns -1 until apply's posted runnable has called startCounting. After that it returns the
     * actions counted since the last call and zeroes the counter.
     */
    public static synchronized int takeEditorActions() {
        if (!counting) {
            return -1;
        }
        int taken = editorActions;
        editorActions = 0;
        return taken;
    }

    public static void guardKeyboardSwaps(Activity activity) {
        if (!(activity instanceof GameActivity) || swapGuardInstalled) {
            return;
        }
        // Desde ahora los campos de contraseña se piden al IME como texto normal.
        plainPasswords = true;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked again here because two quick calls can both pass the first check
                    // before either runnable has run.
                    if (swapGuardInstalled) {
                        return;
                    }
                    GameActivity game = (GameActivity) activity;
                    Object surface = surfaceViewField().get(game);
                    // If the surface is missing or is not a View, the flag stays unset, so a later
                    // call tries again.
                    if (!(surface instanceof View)) {
                        return;
                    }
                    View v = (View) surface;
                    ViewCompat.setOnApplyWindowInsetsListener(v,
                            new SwapGuard(game, v));
                    markSwapGuardInstalled();
                    // The surface leaves its window when the activity is destroyed, e.g. to be
                    // recreated, so the flag is cleared and the next activity's surface gets a guard.
                    v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View view) {
                        }

                        @Override
                        public void onViewDetachedFromWindow(View view) {
                            swapGuardInstalled = false;
                        }
                    });
                } catch (Exception e) {
                    Log.w(Tag, "no se pudo poner la guarda del cambio de teclado: " + e.getClass().getSimpleName());
                }
            }
        });
    }

    /**
     * Sits between the surface's window insets and GameActivity. It hides an IME disappearance for
     * up to HoldMs. If the default input method changes in the meantime, it extends the hold to
     * SwitchHoldMs and asks the new IME to show. Its own run is the timeout that finally delivers
     * the withheld insets.
     */
    public static final class SwapGuard implements OnApplyWindowInsetsListener, Runnable {
        private static final long HoldMs = 1500L;
        private final GameActivity game;
        private final View surface;
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * The latest insets withheld from the game; non-null means a hold is active.
         */
        private WindowInsetsCompat held;
        private long heldSince;
        /**
         * Whether the IME was visible in the last insets passed through. A hold starts only when
         * this was true and the new insets hide the IME.
         */
        private boolean imeShown;

        public SwapGuard(GameActivity game, View surface) {
            this.game = game;
            this.surface = surface;
        }

        private boolean asked;
        /**
         * The default input method id recorded when the IME last became visible; watch compares
         * against it.
         */
        private String imeWhenShown;
        /**
         * Polls every WatchMs while a hold lasts. On the first change of default IME it swaps the
         * HoldMs timeout for SwitchHoldMs: with the IME hidden at 0 ms and a change seen at 300
         * ms, release comes at 5300 ms instead of 1500 ms.
         */
        private final Runnable watch = new Runnable() {
            @Override
            public void run() {
                // Para de mirar cuando ya no se retienen insets o ya se pidió el nuevo teclado.
                if (held == null || asked) {
                    return;
                }
                String ime = currentIme();
                // A null setting counts as unchanged, so polling goes on.
                if (ime == null || ime.equals(imeWhenShown)) {
                    // Sigue el mismo teclado: seguir esperando.
                    handler.postDelayed(this, WatchMs);
                    return;
                }
                // El teclado por defecto cambió: se pide el nuevo.
                asked = true;
                handler.removeCallbacks(SwapGuard.this);
                handler.postDelayed(SwapGuard.this, SwitchHoldMs);
                Log.i(Tag, "teclado cambiado mientras el campo seguía abierto: se pide el nuevo");
                InputMethodManager imm = (InputMethodManager) game.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // Se pide que el nuevo teclado se muestre sobre la superficie del juego.
                    imm.showSoftInput(surface, 0);
                }
            }
        };
        private static final long WatchMs = 100L;
        private static final long SwitchHoldMs = 5000L;

        private String currentIme() {
            return Settings.Secure.getString(game.getContentResolver(),
                    Settings.Secure.DEFAULT_INPUT_METHOD);
        }

        /**
         * A reflection failure counts as not wanted, so the insets then pass straight to the game.
         */
        private boolean keyboardWanted() {
            try {
                InputConnection conn = connection(game);
                return conn != null && conn.getSoftKeyboardActive();
            } catch (ReflectiveOperationException e) {
                return false;
            }
        }

        // Si el teclado desaparece mientras el campo aún lo quiere, se retienen
        // los insets por si solo es un cambio de teclado.
        @Override
        public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
            boolean imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
            if (!imeVisible && imeShown && keyboardWanted()) {
                // Only the first hidden insets start the timers. Later ones just replace held, so
                // the game finally gets the newest ones.
                if (held == null) {
                    heldSince = SystemClock.uptimeMillis();
                    asked = false;
                    handler.postDelayed(this, HoldMs);
                    // Mientras tanto se vigila si cambia el teclado por defecto.
                    handler.postDelayed(watch, WatchMs);
                }
                held = insets;
                // El juego no recibe estos insets: para él el teclado sigue ahí.
                return insets;
            }
            // Insets that neither start nor extend a hold end it, because the IME came back or the
            // field no longer wants it. The timers are cancelled and these insets go to the game
            // in place of the held ones.
            if (held != null) {
                handler.removeCallbacks(this);
                handler.removeCallbacks(watch);
                held = null;
                Log.i(Tag, "cambio de teclado tapado: "
                        + (SystemClock.uptimeMillis() - heldSince) + " ms sin teclado");
            }
            // Recorded for every insets that reaches the game, so the next hide can be compared
            // against it.
            imeShown = imeVisible;
            if (imeVisible) {
                imeWhenShown = currentIme();
            }
            // Forwarding keeps GameActivity's own insets handling, which this listener replaced on
            // the view.
            return game.onApplyWindowInsets(v, insets);
        }

        /**
         * Timeout path: it delivers the last withheld insets and clears imeShown, so the next
         * hidden insets do not start another hold. It returns if no hold is active.
         */
        @Override
        public void run() {
            handler.removeCallbacks(watch);
            WindowInsetsCompat saved = held;
            if (saved == null) {
                return;
            }
            held = null;
            imeShown = false;
            Log.i(Tag, "teclado cerrado por el sistema o el jugador ("
                    + (SystemClock.uptimeMillis() - heldSince) + " ms de espera)");
            game.onApplyWindowInsets(surface, saved);
        }
    }

    public static boolean isSwapGuardInstalled() {
        return swapGuardInstalled;
    }

    public static void startCounting() {
        counting = true;
    }

    public static void markSwapGuardInstalled() {
        swapGuardInstalled = true;
    }

    private static volatile boolean swapGuardInstalled;

    /**
     * Until guardKeyboardSwaps has run, input types pass unchanged. After that, a password type is
     * replaced whole by PlainPasswordType, dropping its other flags.
     */
    public static int imeInputType(int inputType) {
        return plainPasswords && isPassword(inputType) ? PlainPasswordType : inputType;
    }

    public static int imeOptions(int inputType, int imeOptions) {
        if (plainPasswords && isPassword(inputType)) {
            return imeOptions | EditorInfo.IME_FLAG_FORCE_ASCII
                    | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
        }
        return imeOptions;
    }

    private static boolean isPassword(int inputType) {
        // Looks at the low twelve bits, which hold class and variation together, so only these
        // exact combinations count.
        int variation = inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        return variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || variation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    private static volatile boolean plainPasswords;
    private static final int PlainPasswordType =
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

    public static int getEditorActions() {
        return editorActions;
    }

    public static void setEditorActions(int value) {
        editorActions = value;
    }

    /**
     * Reflection's checked exceptions are rethrown unchanged but undeclared, so callers need no
     * throws clause.
     */
    public static InputConnection getInputConnection(GameActivity game) {
        try {
            return connection(game);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Same rethrow as getInputConnection, for the field lookup alone.
     */
    public static Field getSurfaceViewField() {
        try {
            return surfaceViewField();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Relanza la excepción original sin declararla.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so the original exception object is thrown as is. The return type
        // only lets callers write throw.
        throw (T) thrown;
    }

    // Envuelve el listener de GameActivity: cuenta las acciones del editor y
    // avisa al IME de los cambios de selección.
    public static final class DoneListener implements Listener {
        private final Listener inner;
        private final View surface;
        // El último estado ya anunciado al IME: solo se avisa si la selección
        // o la zona de composición han cambiado respecto a lo último dicho.
        private int saidSelStart = -2;
        /**
         * -2 differs from ordinary positions and from -1, so the first reported state is normally
         * announced.
         */
        private int saidSelEnd = -2;
        private int saidCompStart = -2;
        private int saidCompEnd = -2;
        // Estado pendiente de avisar; se avisa desde el hilo principal.
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Volatile because stateChanged writes it and the main-thread runnable reads and clears
         * it.
         */
        private volatile State pending;

        public DoneListener(Listener inner, View surface) {
            this.inner = inner;
            this.surface = surface;
        }

        // Solo deja el estado y programa un aviso; si ya había uno pendiente
        // se queda con el último.
        private void reportSelection(final State newState) {
            if (newState == null || surface == null) {
                return;
            }
            // Only a call that finds nothing pending posts a runnable. Later calls before it runs
            // just overwrite pending, so a burst of states becomes one update.
            final boolean schedule = (pending == null);
            pending = newState;
            if (schedule) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final State s = pending;
                        pending = null;
                        if (s == null) {
                            return;
                        }
                        // Identical selection and composing bounds skip the IME call, even when
                        // the text itself changed.
                        if (s.selectionStart == saidSelStart
                                && s.selectionEnd == saidSelEnd
                                && s.composingRegionStart == saidCompStart
                                && s.composingRegionEnd == saidCompEnd) {
                            return;
                        }
                        saidSelStart = s.selectionStart;
                        saidSelEnd = s.selectionEnd;
                        saidCompStart = s.composingRegionStart;
                        saidCompEnd = s.composingRegionEnd;
                        InputMethodManager imm = (InputMethodManager) surface.getContext()
                                .getSystemService(Activity.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.updateSelection(surface, saidSelStart, saidSelEnd,
                                    saidCompStart, saidCompEnd);
                        }
                    }
                });
            }
        }

        @Override
        public void onEditorAction(int action) {
            // Every action except IME_ACTION_NONE is counted and passed on as IME_ACTION_DONE, so
            // the wrapped listener sees one kind of action whatever the button showed.
            if (action != EditorInfo.IME_ACTION_NONE) {
                // Under the class lock that takeEditorActions holds, so no action is lost between
                // its read and its reset.
                synchronized (MuSoftKeyboard.class) {
                    editorActions++;
                }
            }
            inner.onEditorAction(action != EditorInfo.IME_ACTION_NONE
                    ? EditorInfo.IME_ACTION_DONE
                    : action);
        }

        @Override
        public void onImeInsetsChanged(Insets insets) {
            inner.onImeInsetsChanged(insets);
        }

        @Override
        public void onSoftwareKeyboardVisibilityChanged(boolean visible) {
            inner.onSoftwareKeyboardVisibilityChanged(visible);
        }

        @Override
        public void stateChanged(State newState, boolean dismissed) {
            inner.stateChanged(newState, dismissed);
            reportSelection(newState);
        }
    }

    /**
     * Walks up the superclasses because getDeclaredField sees one class only. The match closest to
     * type wins, and setAccessible makes a private field readable.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    private static Field surfaceViewField() throws ReflectiveOperationException {
        return field(GameActivity.class, "mSurfaceView");
    }

    /**
     * The connection field is looked up on the surface's runtime class, so a subclass of the view
     * still works. A null surface gives null rather than an exception.
     */
    private static InputConnection connection(GameActivity game) throws ReflectiveOperationException {
        Object sv = field(GameActivity.class, "mSurfaceView").get(game);
        if (sv == null) {
            return null;
        }
        return (InputConnection) field(sv.getClass(), "mInputConnection").get(sv);
    }

    // Acciones del editor contadas desde la última lectura; se escribe y se lee
    // desde hilos distintos, por eso es volátil.
    private static volatile int editorActions;

    // Se enciende en apply y ya no se apaga; hasta entonces takeEditorActions
    // devuelve -1.
    private static volatile boolean counting;

    private static final String Tag = "MuSoftKeyboard";
}
