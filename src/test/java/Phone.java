/*
 * Test driver that boots the game MIDlet in MicroEmulator's headless launcher and then controls it
 * frame by frame. install or relaunch starts the MIDlet, and the private constructor picks up the
 * launcher's current MIDlet and its canvas. hold then stops the canvas's own loop so that step,
 * press and the navigation helpers advance frames deterministically. The reflection helpers get,
 * set and integer read and write private and static fields of the game classes. They use
 * getDeclaredField on the exact class, so inherited fields are not found, and every reflection
 * failure becomes a RuntimeException.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's Headless host, as a phone starts it in a new VM,
 * and drives its GameCanvas with key codes.
 */
final class Phone {

    /**
     * Key codes passed straight to keyPressed and keyReleased; tests also pass characters such as
     * '4' or '*' as codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final MIDlet midlet;
    final GameCanvas canvas;

    private Phone() {
        midlet = ((Common) MIDletBridge.getMicroEmulator()).getLauncher().getCurrentMIDlet();
        // The canvas is the MIDlet's private gameCanvas field, so a launch must have created it
        // before a Phone is built.
        canvas = (GameCanvas) get(midlet, "gameCanvas");
    }

    /** Whether the display shows the game, waiting up to a second for it to be set. */
    boolean shown() throws InterruptedException {
        // The loop polls up to 100 times at 10 ms, because the launch shows the canvas on another
        // thread.
        for (int i = 0; i < 100 && Display.getDisplay(midlet).getCurrent() != canvas; i++) {
            Thread.sleep(10);
        }
        return Display.getDisplay(midlet).getCurrent() == canvas;
    }

    /** The first launch of a new install, with an empty record store. */
    static Phone install() {
        set(Main.class, null, "isMasTrialStarted", Boolean.FALSE);
        // The memory record store starts empty for each install. The trial flag is reset first,
        // because a static field would otherwise keep the previous test's value.
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Main"});
        return new Phone();
    }

    /** The next launch of the same install, in a new VM: this one's game loop ends. */
    Phone relaunch() {
        // The old loop is stopped first so that it cannot run on alongside the new launch. The
        // record store is kept, which is what lets later launches see saved data.
        hold();
        set(Main.class, null, "isMasTrialStarted", Boolean.FALSE);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return new Phone();
    }

    /** Stops the game loop, so that the test steps frames itself. */
    Phone hold() {
        // stop alone does not wait. Joining the loop thread makes sure it no longer touches the
        // canvas before the test calls update and tick from its own thread.
        canvas.stop();
        if (get(midlet, "gameThread") != null) {
            try {
                ((Thread) get(midlet, "gameThread")).join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return this;
    }

    /** Runs n frames of the loop: update, tick, and the frame's paint, as within its 100 ms. */
    Phone step(int n) {
        for (int i = 0; i < n; i++) {
            canvas.update();
            canvas.tick();
            // Once the MIDlet has been destroyed its context is null, and only update and tick
            // still run.
            if (MIDletBridge.getMIDletContext(midlet) != null) {
                canvas.serviceRepaints();
            }
        }
        return this;
    }

    Phone press(int key) {
        // Both calls happen before the step, so the frame sees a key that is already released.
        // PlayTest.hold keeps a key down across frames instead.
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        return step(1);
    }

    /** Starts the logo and skips it; the title menu is then up. */
    Phone toMenu() {
        // The first step starts the logo, FIRE skips it, and two more steps pass through loading
        // to the menu.
        step(1);
        press(FIRE);
        step(2);
        return this;
    }

    /** Picks 开始游戏 on the title menu and steps until play begins. */
    Phone play() {
        toMenu();
        // FIRE picks the selected first entry. The press's step plus nine more reach stagePlay, as
        // GameTest traces.
        press(FIRE);
        return step(9);
    }

    /** Starts a game on the given scene in place of lv1. */
    static Phone playOn(String scene) {
        String first = GameConstants.levelNames[0];
        // levelNames is a shared static array, so the first name is swapped only while the game
        // starts and loads it. The finally block restores it for later tests even if starting
        // throws.
        GameConstants.levelNames[0] = scene;
        try {
            return install().hold().play();
        } finally {
            GameConstants.levelNames[0] = first;
        }
    }

    GameStage game() {
        return canvas.scene;
    }

    Actor player() {
        // The player is the actor at the level's currentActorIndex.
        return game().level.actors[game().level.currentActorIndex];
    }

    /** Paints one frame and returns the colours of the w x h area at (x, y), row by row. */
    int[] screen(int x, int y, int w, int h) {
        // Paints into an image of the screen's size instead of the display, so any area can be
        // read back at once.
        Image image = Image.createImage(GameConstants.screenWidth, GameConstants.screenHeight);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        for (int i = 0; i < rgb.length; i++) {
            // Dropping the alpha byte lets tests compare against plain 0xRRGGBB values; for
            // example, 0xFFFF0000 becomes 0xFF0000.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    int pixel(int x, int y) {
        return screen(x, y, 1, 1)[0];
    }

    static int integer(Object owner, String name) {
        return ((Integer) get(owner, name)).intValue();
    }

    int state() {
        return integer(canvas, "state");
    }

    int cameraX() {
        return integer(game(), "cameraX");
    }

    static Object get(Object owner, String name) {
        try {
            return field(owner.getClass(), name).get(owner);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Class type, Object owner, String name, Object value) {
        try {
            // Passing the class separately allows static fields, with owner null.
            field(type, name).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }
}
