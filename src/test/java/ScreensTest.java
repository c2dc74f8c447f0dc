/*
 * Tests the screens before play and the launch-level behaviour. These are the trial limit, the
 * logo's timing, loading and the music record, title-menu navigation, help pages, the sound
 * setting and its persistence across launches, and the exit sequence. Most tests hold the loop and
 * step frames; the trial and logo tests instead let the MIDlet's own thread run and poll its
 * state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The screens before play, through the real MIDlet.
 */
public class ScreensTest {

    @Test(timeout = 60000)
    public void trialShowsTheGameForFiveLaunchesOnly() throws InterruptedException {
        Phone phone = Phone.install();
        // Each of the first five launches shows the canvas in the logo state. The sixth launch
        // never shows it and starts no game thread.
        for (int launch = 1; launch <= 5; launch++) {
            assertTrue("launch " + launch, phone.shown());
            assertEquals(GameConstants.stateLogo, phone.hold().step(1).state());
            phone = phone.relaunch();
        }
        assertFalse(phone.shown());
        assertNull(Phone.get(phone.midlet, "gameThread"));
    }

    @Test(timeout = 60000)
    public void logoShowsBothImagesForAboutThreeSeconds() throws InterruptedException {
        Phone phone = Phone.install();
        long start = System.currentTimeMillis();
        // Runs on the real loop, so the timing is measured in wall-clock time.
        while (phone.canvas.background == null) {
            Thread.sleep(5);
        }
        assertSame(phone.canvas.resources.loadImage("Logo2"), phone.canvas.background);
        while (phone.canvas.background != phone.canvas.resources.loadImage("Logo3")) {
            Thread.sleep(5);
        }
        long second = System.currentTimeMillis() - start;
        while (phone.state() == GameConstants.stateLogo) {
            Thread.sleep(5);
        }
        long all = System.currentTimeMillis() - start;
        phone.hold();
        // The second logo image appears between 1.3 and 2.6 s, and the logo state ends between 2.8
        // and 4.5 s.
        assertTrue(second > 1300 && second < 2600);
        assertTrue(all > 2800 && all < 4500);
    }

    @Test(timeout = 60000)
    public void aKeySkipsTheLogoAndLoadingCreatesTheMusicRecord() {
        Phone phone = Phone.install().hold().step(1);
        // A key during the logo skips it. Record 1 does not exist until the next frame enters
        // loading, which writes {1, 0}, turns music on and loads wordImage.
        phone.press('3');
        assertNull(GameCanvas.store.load(1));
        phone.step(1);
        assertEquals(GameConstants.stateLoading, phone.state());
        assertNotNull(phone.canvas.wordImage);
        assertArrayEquals(new byte[]{1, 0}, GameCanvas.store.load(1));
        assertTrue(phone.canvas.musicOn);
        // The frame after loading puts up the menu with the title background.
        phone.step(1);
        assertEquals(GameConstants.stateMenu, phone.state());
        assertSame(phone.canvas.resources.loadImage("Title"), phone.canvas.background);
    }

    @Test(timeout = 60000)
    public void titleMenuBrowsesAndWrapsBothWays() {
        Phone phone = Phone.install().hold().toMenu();
        // Selection starts at 1 of 4. LEFT wraps it to 4, RIGHT wraps it back to 1, and '6' also
        // moves right, to 2.
        assertEquals(1, phone.canvas.selection);
        phone.press(Phone.LEFT);
        assertEquals(4, phone.canvas.selection);
        phone.press(Phone.RIGHT);
        phone.press('6');
        assertEquals(2, phone.canvas.selection);
        // UP does not change the selection.
        phone.press(Phone.UP);
        assertEquals(2, phone.canvas.selection);
        // SOFT_LEFT opens the selected entry, here help.
        phone.press(Phone.SOFT_LEFT).step(1);
        assertEquals(GameConstants.stateHelp, phone.state());
        phone.press(Phone.FIRE).step(1);
        // Three steps right from 2 go 3, 4, 1. LEFT then selects 4, which is exit.
        phone.press(Phone.RIGHT).press(Phone.RIGHT).press(Phone.RIGHT);
        assertEquals(1, phone.canvas.selection);
        phone.press(Phone.LEFT).press(Phone.FIRE).step(1);
        assertEquals(GameConstants.stateExit, phone.state());
    }

    @Test(timeout = 60000)
    public void helpTurnsEightPagesBothWays() {
        Phone phone = Phone.install().hold().toMenu();
        phone.press(Phone.RIGHT).press(Phone.FIRE).step(1);
        assertEquals(GameConstants.stateHelp, phone.state());
        assertEquals(0, phone.canvas.pageIndex);
        // There are eight pages, 0 to 7, and both ends wrap.
        phone.press(Phone.LEFT);
        assertEquals(7, phone.canvas.pageIndex);
        phone.press('6');
        assertEquals(0, phone.canvas.pageIndex);
        for (int i = 0; i < 7; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals(7, phone.canvas.pageIndex);
        phone.press(Phone.FIRE).step(1);
        assertEquals(GameConstants.stateMenu, phone.state());
    }

    @Test(timeout = 60000)
    public void soundSettingSavesOnlyAChangeAndTheNextLaunchReadsIt() {
        Phone phone = Phone.install().hold().toMenu();
        // Two steps left from 1 reach entry 3, the sound setting.
        phone.press(Phone.LEFT).press(Phone.LEFT).press(Phone.FIRE).step(1);
        assertEquals(GameConstants.stateSound, phone.state());
        assertTrue(phone.canvas.soundOption);
        // DOWN then UP leaves the option where it was. Confirming an unchanged option writes
        // nothing, so the record is still the {1, 0} written at loading.
        phone.press(Phone.DOWN).press(Phone.UP);
        assertTrue(phone.canvas.soundOption);
        phone.press(Phone.FIRE).step(1);
        assertArrayEquals(new byte[]{1, 0}, GameCanvas.store.load(1));
        assertEquals(GameConstants.stateMenu, phone.state());
        // The selection is still on sound. DOWN switches the option off, and FIRE saves {0} and
        // turns music off.
        phone.press(Phone.FIRE).step(1).press(Phone.DOWN).press(Phone.FIRE);
        assertFalse(phone.canvas.musicOn);
        assertArrayEquals(new byte[]{0}, GameCanvas.store.load(1));

        // The next launch reads the saved record and starts with music off.
        phone = phone.relaunch().hold().toMenu();
        assertFalse(phone.canvas.musicOn);
    }

    @Test(timeout = 60000)
    public void exitShowsTheCreditsThenDestroysTheMidlet() throws InterruptedException {
        Phone phone = Phone.install().hold().toMenu();
        phone.press(Phone.LEFT).press(Phone.FIRE);
        assertEquals(GameConstants.stateExit, phone.state());
        // After 18 frames of credits the MIDlet is still alive; the 19th destroys it and stops the
        // canvas.
        phone.step(18);
        assertNotNull(MIDletBridge.getMIDletContext(phone.midlet));
        phone.step(1);
        assertNull(MIDletBridge.getMIDletContext(phone.midlet));
        assertFalse(phone.canvas.running);
    }
}
