package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the game's MIDlet in MicroEmulator without a window and reaches its classes through the
 * MIDlet's own class loader (only that loader serves the jar's /ui resources).
 */
public final class Phone {
    /**
     * 53, 50, 56, 52 and 54 are Canvas.KEY_NUM5, KEY_NUM2, KEY_NUM8, KEY_NUM4 and KEY_NUM6; the
     * soft keys have negative codes.
     */
    public static final int SELECT = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54;

    private static MIDlet midlet;
    private static ClassLoader loader;

    private Phone() {
    }

    /** A fresh game at its main menu, music switched on at the prompt. */
    public static void boot() throws Exception {
        // A MIDlet from an earlier test is told to stop, and given time to, before another
        // emulator starts.
        if (midlet != null) {
            set("GameMidlet", "stopped", Boolean.TRUE);
            Thread.sleep(200);
        }
        MIDlet old = midlet;
        Headless.main(new String[] {"--resizableDevice", "320", "240", "Main.Main_2"});
        midlet = null;
        // Polls up to 100 times 50 ms, 5 s, for a MIDlet other than the previous one, which can
        // still be current just after main returns. After that the loop gives up, and a late start
        // fails at the waits below.
        for (int i = 0; i < 100 && (midlet == null || midlet == old); i++) {
            Thread.sleep(50);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        loader = midlet.getClass().getClassLoader();
        waitFor("the music prompt", () -> current() != null && current().getClass().getName().endsWith("LogoCanvas"));
        Thread.sleep(300);
        // The prompt is a LogoCanvas, not the game's canvas, so its key goes straight to it rather
        // than through key(); the left soft key switches music on.
        current().getClass().getMethod("keyPressed", int.class).invoke(current(), LEFT_SOFT);
        waitFor("the main menu", () -> current() == screen() && ((Integer) get(screen(), "animFrame")) > 25);
    }

    /** Pauses the MIDlet, then starts it again from another thread, as the phone does around a call. */
    public static Thread pauseAndResume() throws Exception {
        // The caller gets the thread back to see whether startApp is still blocked after the 5 s
        // join.
        org.microemu.MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        access.pauseApp();
        Thread start = new Thread(() -> {
            try {
                access.startApp();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        start.start();
        start.join(5000);
        return start;
    }

    /** True once the game's MIDlet has been destroyed. */
    public static boolean quit() {
        // Also true if no MIDlet, or another one, is current.
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    public static Object current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** The game's canvas (GameMidlet.currentScreen). */
    public static Object screen() {
        return get("GameMidlet", "currentScreen");
    }

    /** Presses and releases a key on the game's canvas, then lets a few frames pass. */
    public static void key(int... codes) throws Exception {
        for (int code : codes) {
            hold(code, 40);
        }
    }

    /** Holds a key down for a while. */
    public static void hold(int code, int millis) throws Exception {
        Canvas c = (Canvas) screen();
        // the emulator's event thread hands the key over between two frames, as the phone does
        Display display = Display.getDisplay(midlet);
        display.callSerially(() -> call(c, "keyPressed", code));
        Thread.sleep(millis);
        display.callSerially(() -> call(c, "keyReleased", code));
        // The pause after release lets frames pass before the next key.
        Thread.sleep(150);
    }

    public static Class<?> cls(String name) {
        try {
            // Names without a dot are taken from the package unnamed.
            return loader.loadClass(name.contains(".") ? name : "unnamed." + name);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** A static field of a game class ("GameState") or a field of a game object. */
    public static Object get(Object owner, String field) {
        try {
            // getField sees public fields only, inherited ones included; any other field ends in
            // IllegalArgumentException.
            Field f = owner instanceof String ? cls((String) owner).getField(field) : owner.getClass().getField(field);
            return f.get(owner instanceof String ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(field, e);
        }
    }

    public static int num(Object owner, String field) {
        // Fails with a ClassCastException if the field does not hold an Integer.
        return (Integer) get(owner, field);
    }

    public static void set(Object owner, String field, Object value) {
        try {
            Field f = owner instanceof String ? cls((String) owner).getField(field) : owner.getClass().getField(field);
            f.set(owner instanceof String ? null : owner, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(field, e);
        }
    }

    /** Calls a method by name (the first one with that many arguments). */
    public static Object call(Object owner, String method, Object... args) {
        Class<?> c = owner instanceof String ? cls((String) owner) : owner.getClass();
        // Walks the superclasses through declared methods, so non-public methods are reached too.
        // Overloads with the same argument count are not told apart: the first one found is used,
        // in an order the JDK does not fix.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(owner instanceof String ? null : owner, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // An exception thrown by the method itself comes back as the cause of this
                        // one.
                        throw new IllegalStateException(method, e.getCause());
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalArgumentException(method, e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + method);
    }

    /** The node with this page id in the current scene, or null. */
    public static Object node(int pageId) {
        return call(screen(), "findMenu", pageId);
    }

    public static boolean visible(int pageId) {
        Object n = node(pageId);
        return n != null && (Boolean) call(n, "isVisible");
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Check check) throws Exception {
        waitFor(what, 30000, check);
    }

    public static void waitFor(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            Thread.sleep(50);
        }
        // If any of these reads fails, its IllegalArgumentException replaces this error.
        throw new AssertionError("timed out waiting for " + what + " in state " + get("GameState", "mainState") + "/"
            + get("GameState", "subState") + " of unit " + get("BattleGame", "unitIndex") + ", busy " + get("BattleGame", "busy"));
    }
}
