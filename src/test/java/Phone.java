import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the packaged MIDlet jar in MicroEmulator without a window and drives it by keys. The jar's
 * classes live in the emulator's own class loader, so the game is read through reflection.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

    /**
     * Starts the jar at noon local time, so the game's hour rules are the same whenever the tests
     * run, and waits for the advert.
     */
    static void start() {
        int utcHour = (int) (System.currentTimeMillis() / 3600000L % 24);
        TimeZone.setDefault(new SimpleTimeZone((12 - utcHour) * 3600000, "noon"));
        Headless.main(new String[] {"--rms", "memory", System.getProperty("midlet.jar")});
        waitFor("the advert", () -> current() != null && current().getClass().getName().equals("AdvertTorpedoLi"));
    }

    /** From the advert on to the first screen the game waits on. */
    static void startGame() {
        start();
        displayKey(SELECT);
        waitFor("loading", () -> game() != null && state() != 2 && state() != 3);
    }

    static Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Object game() {
        Object midlet = midlet();
        return midlet == null || !midlet.getClass().getName().equals("ExtendTorpedoMidlet") ? null : get(midlet, "game");
    }

    static Object current() {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    static int state() {
        return getInt("gameState");
    }

    static int getInt(String name) {
        return ((Number) get(game(), name)).intValue();
    }

    static int at(String array, int index) {
        return ((Number) Array.get(get(game(), array), index)).intValue();
    }

    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            field(game().getClass(), name).set(game(), value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** A key held for one frame of the game, then released for one. */
    static void key(int code) {
        Object game = game();
        call(game, "keyPressed", code);
        waitFrame(game);
        call(game, "keyReleased", code);
        waitFrame(game);
    }

    static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    /** A key through the emulator, to whatever screen is shown. */
    static void displayKey(int code) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        display.keyReleased(code);
    }

    private static void waitFrame(Object game) {
        waitFor("a frame", () -> get(game, "keysPrev").equals(get(game, "keysHeld")));
    }

    static void waitState(int state) {
        waitFor("state " + state, () -> game() != null && state() == state);
    }

    static void waitFor(String what, java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void call(Object target, String method, int arg) {
        try {
            target.getClass().getMethod(method, int.class).invoke(target, arg);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
