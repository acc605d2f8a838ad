import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the packaged MIDlet jar in MicroEmulator without a window and drives it by keys. The jar's
 * classes live in the emulator's own class loader, so the game is read through reflection.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, KEY_2 = 50;

    /** Starts the jar at 12:30 local time, so the game's hour rules are the same at every run. */
    static void start() {
        start(12);
    }

    /**
     * Starts the jar with the local clock at half past the given hour and waits for the advert.
     */
    static void start(int hour) {
        long minutes = System.currentTimeMillis() / 60000L % (24 * 60);
        TimeZone.setDefault(new SimpleTimeZone((int) ((hour * 60 + 30 - minutes) * 60000L), "test"));
        Headless.main(new String[] {"--rms", "memory", System.getProperty("midlet.jar")});
        waitAdvert();
    }

    static void waitAdvert() {
        waitFor("the advert", () -> current() != null && current().getClass().getName().equals("AdvertTorpedoLi"));
    }

    /** From the advert on to the first screen the game waits on. */
    static void startGame() {
        start();
        load();
    }

    static void load() {
        displayKey(SELECT);
        waitFor("loading", () -> game() != null && state() != 2 && state() != 3);
    }

    /**
     * Difficulty, then the pet form filled by keys (name A, the first of both choices, text A),
     * then Start: the home tray of a new pet.
     */
    static void newGame() {
        waitState(95);
        key(SELECT);
        petForm();
    }

    /** From the main menu with New game selected: the pet form filled by keys, then Start. */
    static void petForm() {
        keys(SELECT, SELECT, KEY_2, LEFT_SOFT, DOWN, SELECT, SELECT, DOWN, SELECT, SELECT, DOWN, SELECT, KEY_2,
                LEFT_SOFT, DOWN, SELECT);
        waitState(7);
    }

    /** From the home tray: in-game menu, Save and quit, yes; back on the main menu. */
    static void saveAndQuit() {
        keys(RIGHT_SOFT, DOWN, DOWN, SELECT, LEFT_SOFT);
        waitState(4);
    }

    /** Turns the home ring right until action is selected, then selects it. */
    static void tray(int action) {
        while (getInt("selection") != action) {
            turn(RIGHT);
        }
        key(SELECT);
    }

    /** One step of a ring, left or right, and the wait until it stands still. */
    static void turn(int code) {
        key(code);
        waitFor("the ring", () -> !(Boolean) get(game(), "trayMoving"));
    }

    /** Exit from the main menu, then the MIDlet again from the launcher, up to its advert. */
    static void restart() {
        waitState(4);
        while (!get(get(game(), "homeWidget"), "selected").equals(4)) {
            key(DOWN);
        }
        key(SELECT);
        waitFor("the launcher", () -> midlet().getClass().getName().endsWith("Launcher"));
        try {
            // what the launcher does when its entry is selected: the jar opens again, with a new
            // class loader and so with fresh classes, on the same record stores
            Field instance = Common.class.getDeclaredField("instance");
            instance.setAccessible(true);
            Common.class.getMethod("initMIDlet", boolean.class).invoke(instance.get(null), true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        waitAdvert();
    }

    static Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Object game() {
        Object midlet = midlet();
        return midlet == null || !midlet.getClass().getName().equals("ExtendTorpedoMidlet") ? null : get(midlet, "game");
    }

    static Object current() {
        DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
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

    static void setAt(String array, int index, int value) {
        Object target = get(game(), array);
        Array.set(target, index, target instanceof byte[] ? (Object) (byte) value : (Object) value);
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
        DisplayAccess display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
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
        long end = System.currentTimeMillis() + 30000L;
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

    static void call(Object target, String method, int arg) {
        try {
            target.getClass().getMethod(method, int.class).invoke(target, arg);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
