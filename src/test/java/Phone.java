import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.sound.midi.Sequencer;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The phone for a test: starts MainMidlet in MicroEmulator the way the host does, presses the
 * phone's keys and reads or sets the canvas's fields by reflection (the game's classes come from
 * MicroEmulator's own class loader).
 */
class Phone {
    /**
     * Key codes as the emulator sends them: negative for the arrows, OK and the soft keys, and the
     * '#' character (35) for the bomb.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, LEFT_SOFT = -6,
            RIGHT_SOFT = -7, POUND = 35;
    /**
     * The canvas's state numbers. JobsTest also reads the raw values 0 and 2.
     */
    static final int MENU = 1, PLAYING = 3, STAGE_CLEAR = 6, ALL_CLEAR = 7, ABOUT = 8, CONTROLS = 9,
            SELECT = 10, GAME_OVER = 11;

    final MIDlet midlet;
    final DisplayAccess display;
    final Displayable canvas;

    private Phone(MIDlet midlet, DisplayAccess display, Displayable canvas) {
        this.midlet = midlet;
        this.display = display;
        this.canvas = canvas;
    }

    /** Starts the game and waits for the title menu. */
    static Phone start() throws Exception {
        Phone phone = boot();
        phone.waitState(MENU, 10000);
        return phone;
    }

    /** Starts the MIDlet as the host does and returns as soon as its canvas is on screen. */
    static Phone boot() throws Exception {
        Headless.main(new String[] {"MainMidlet"});
        // Canvases are matched by class name because the game's classes come from the emulator's
        // loader. A GameCanvas class literal here would be a different class. A MIDlet without a
        // context has not finished starting.
        return until("the game canvas", 10000, () -> {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
            Displayable current = display == null ? null : display.getCurrent();
            return current != null && current.getClass().getName().equals("GameCanvas")
                    && MIDletBridge.getMIDletContext(midlet) != null
                    ? new Phone(midlet, display, current) : null;
        });
    }

    /** Starts a new game with the first character and waits until it is played. */
    static Phone play() throws Exception {
        Phone phone = start();
        phone.press(OK);
        phone.waitState(SELECT, 10000);
        phone.press(OK);
        phone.waitState(PLAYING, 10000);
        until("the player on screen", 5000, () -> phone.is(phone.get("player"), "visible"));
        return phone;
    }

    /** Ends the game's thread and the MIDlet, so that the next test starts on a quiet phone. */
    void stop() throws Exception {
        set(canvas, "running", false);
        // A MIDlet already destroyed has no context, so destroyApp is not called a second time.
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
    }

    /** Holds a key long enough for the game's polling to see it, then lets it go. */
    void press(int key) throws Exception {
        hold(300, key);
        // A gap after release keeps the next press from merging with this one.
        Thread.sleep(200);
    }

    /** Holds the keys together for ms, then lets them go. */
    void hold(long ms, int... keys) throws Exception {
        for (int key : keys) {
            display.keyPressed(key);
        }
        Thread.sleep(ms);
        for (int key : keys) {
            display.keyReleased(key);
        }
    }

    /** The colour (0xRRGGBB) of one pixel of the frame the game has drawn. */
    int pixel(int x, int y) throws Exception {
        int[] rgb = new int[1];
        ((Image) get("backBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    /** The music player's state, and whether its MIDI sequencer is really playing. */
    int musicState() throws Exception {
        return ((Player) get("music")).getState();
    }

    boolean musicPlaying() throws Exception {
        return ((Sequencer) get(get("music"), "sequencer")).isRunning();
    }

    /** The sprites of a pool (enemies, enemyShots, playerShots, ...) that are on screen. */
    List<Object> visible(String pool) throws Exception {
        List<Object> on = new ArrayList<>();
        // Pools are fixed arrays, and sprites that are not visible are free slots.
        for (Object sprite : (Object[]) get(pool)) {
            if (is(sprite, "visible")) {
                on.add(sprite);
            }
        }
        return on;
    }

    int state() throws Exception {
        return ((Number) get("state")).intValue();
    }

    /** Waits for a state, then a moment more so that its screen is polling the keys. */
    void waitState(int state, long ms) throws Exception {
        until("state " + state, ms, () -> state() == state);
        // Checked again after the pause, in case the state only passed through.
        Thread.sleep(150);
        assertEquals(state, state());
    }

    Object get(String field) throws Exception {
        return get(canvas, field);
    }

    boolean is(Object owner, String field) throws Exception {
        return (Boolean) get(owner, field);
    }

    int num(Object owner, String field) throws Exception {
        return ((Number) get(owner, field)).intValue();
    }

    /** Calls one of the canvas's own methods. */
    Object call(String name, Object... args) throws Exception {
        for (Method m : canvas.getClass().getDeclaredMethods()) {
            // Only the name and argument count are matched. invoke unboxes Integer arguments for
            // int parameters.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field f = field(owner, name);
        Class<?> t = f.getType();
        Number n = value instanceof Number ? (Number) value : null;
        // Field.set does not narrow an Integer to byte or short, so those are converted here. A
        // non-number given for such a field fails with a NullPointerException.
        f.set(owner, t == byte.class ? n.byteValue() : t == short.class ? n.shortValue() : value);
    }

    private static Field field(Object owner, String name) throws Exception {
        // The field may be declared on a superclass.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The colour (0xRRGGBB) of a placeholder image of the game's. */
    static int colour(String image) throws Exception {
        // Only the pixel at (0, 0) is read.
        return ImageIO.read(Phone.class.getResource("/" + image + ".png")).getRGB(0, 0) & 0xFFFFFF;
    }

    /** Polls until the probe gives a non-null, non-false answer, failing after ms. */
    static <T> T until(String what, long ms, Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            T value = probe.call();
            // Any non-null answer other than false ends the wait.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(5);
        }
        fail("timed out waiting for " + what);
        // Never reached, because fail throws.
        return null;
    }
}
