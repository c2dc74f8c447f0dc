/*
 * Drives whole games from the title menu with Phone, stepping frames by hand, and reads the
 * stage's private fields through reflection. Each test installs afresh and holds the game loop, so
 * frame counts are exact. The tests check the fade-in into the first level, script speed changes
 * and level transitions up to the return to the title, the scroll-back entry, losing the last life
 * near each level's end, and the in-game menu's pause, resume and end-game paths.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * 开始游戏, the levels, the in-game menu and ending a game, through the real MIDlet.
 */
public class GameTest {

    private static int lastState(GameStage game) {
        // lastState is a private field of GameStage, so it is read through reflection.
        return Phone.integer(game, "lastState");
    }

    private static boolean playing(Phone phone) {
        // The sound object's private playing flag shows whether the tune is running.
        return ((Boolean) Phone.get(phone.canvas.sound, "playing")).booleanValue();
    }

    @Test(timeout = 60000)
    public void startGameFadesInLoadsLv1AndShowsTheStatusBar() {
        Phone phone = Phone.install().hold().toMenu();
        // FIRE on the title menu, with its first entry selected, switches the canvas to the game
        // state, but the level is not loaded until the following frames.
        phone.press(Phone.FIRE);
        GameStage game = phone.game();
        assertEquals(GameConstants.stateGame, phone.state());
        assertNull(game.level);
        // Together with the press's own step, that makes six frames, after which the stage is
        // fading in with level 0 loaded. The top row of the screen is still black while the middle
        // is not.
        phone.step(5);
        assertEquals(GameConstants.stageFadeIn, lastState(game));
        assertEquals(0, game.levelIndex);
        assertNotNull(game.level);
        assertEquals(0, phone.pixel(64, 8));
        assertTrue(phone.pixel(64, 64) != 0);
        // Four more frames end the fade, and the status bar pixels show their expected colours.
        phone.step(4);
        assertEquals(GameConstants.stagePlay, lastState(game));
        assertEquals(0xFF0000, phone.pixel(20, 3));
        assertEquals(0x00FFFF, phone.pixel(20, 9));
        assertEquals(0xFFFFFF, phone.pixel(2, 2));
        assertEquals(3, game.lives);
    }

    @Test(timeout = 60000)
    public void scriptSetsTheSpeedAndEndsEachLevelUntilTheTitleReturns() {
        Phone phone = Phone.install().hold().play();
        GameStage game = phone.game();
        // The loop runs while the screen's right edge (cameraX + 128) is short of 600, with the
        // speed at 6. One step past that, the speed is 8, which shows a script entry at that
        // position changing it.
        while (phone.cameraX() + 128 < 600) {
            assertEquals(6, Phone.integer(game, "scrollSpeed"));
            phone.step(1);
        }
        phone.step(1);
        assertEquals(8, Phone.integer(game, "scrollSpeed"));
        Set states = new HashSet();
        // The second and third levels: each level end goes through fadeIn, and one frame in, a
        // fixed colour shows at (64, 57).
        for (int level = 1; level < 3; level++) {
            while (lastState(game) == GameConstants.stagePlay) {
                phone.step(1);
            }
            assertEquals(GameConstants.stageFadeIn, lastState(game));
            phone.step(1);
            assertEquals(0x20A040, phone.pixel(64, 57));
            while (game.levelIndex < level || lastState(game) != GameConstants.stagePlay) {
                phone.step(1);
            }
            // The new level starts with the camera at 0, and its first play frame scrolls by 6.
            assertEquals(6, phone.cameraX());
        }
        // After the last level, the states seen until the canvas leaves the game must include
        // stageGameOver and not stageFadeOut. The title image is back as the background.
        while (phone.state() == GameConstants.stateGame) {
            states.add(new Integer(lastState(game)));
            phone.step(1);
        }
        assertTrue(states.contains(new Integer(GameConstants.stageGameOver)));
        assertFalse(states.contains(new Integer(GameConstants.stageFadeOut)));
        assertEquals(GameConstants.stateMenu, phone.state());
        assertFalse(GameCanvas.inGame);
        // ResourceLoader caches images, so the same object proves that the title image itself is
        // the background.
        assertSame(phone.canvas.resources.loadImage("Title"), phone.canvas.background);
    }

    @Test(timeout = 60000)
    public void scrollBackPullsTheMapAndTheObjectsOnItBack() {
        Phone phone = Phone.playOn("t101");
        GameStage game = phone.game();
        // The 100 entry before it carries a second property, which the scene skips.
        assertEquals(101, game.level.actionKinds[1]);
        // In t101, actor 4 is a crate, kind 50.
        Actor crate = game.level.actors[4];
        assertEquals(50, crate.kind);
        for (int pulls = 0; pulls < 2; pulls++) {
            int camera, crateX, playerOnScreen;
            // The loop steps until the camera goes backwards; camera, crateX and playerOnScreen
            // hold the values from before that step.
            do {
                camera = phone.cameraX();
                crateX = crate.posX;
                playerOnScreen = phone.player().posX - camera;
                phone.step(1);
            } while (phone.cameraX() > camera);
            // The step scrolled 6 and was then pulled back 256. For example, a camera at 300 ends
            // at 300 + 6 - 256 = 50.
            assertEquals(camera + 6 - 256, phone.cameraX());
            // Only the first pull moves the crate back by 256; on the second it keeps its
            // position.
            assertEquals(pulls == 0 ? crateX - 256 : crateX, crate.posX);
            // The player keeps its position on the screen across a pull.
            assertEquals(playerOnScreen, phone.player().posX - phone.cameraX());
            assertEquals(1, Phone.integer(game, "scriptIndex"));
        }
    }

    @Test(timeout = 60000)
    public void losingTheLastLifeJustBeforeEachLevelsEndFadesOutToTheTitle() {
        // The test runs once per shipped level, each time started as the first level through
        // playOn.
        for (int n = 0; n < GameConstants.levelNames.length; n++) {
            Phone phone = Phone.playOn(GameConstants.levelNames[n]);
            GameStage game = phone.game();
            Actor player = phone.player();
            // end is the position of the level's last script entry.
            int end = game.level.actionPositions[game.level.actionCount - 1];
            // The loop stops one frame before the camera's right edge would reach end. Health is
            // reset every frame so the player cannot die early.
            while (phone.cameraX() + 128 + Phone.integer(game, "scrollSpeed") < end) {
                player.health = 16;
                phone.step(1);
            }
            // On the last life, pushed off the screen's left edge one tick before the 102 entry.
            game.lives = 0;
            player.posX = phone.cameraX() - 16;
            phone.step(1);
            assertEquals(GameConstants.stageFadeOut, Phone.integer(game, "state"));
            while (Phone.integer(game, "state") == GameConstants.stageFadeOut) {
                phone.step(1);
                // Throughout the fade-out, firstVisible must stay below actorCount.
                assertTrue(Phone.integer(game, "firstVisible") < game.level.actorCount);
            }
            phone.step(2);
            assertEquals(GameConstants.stateMenu, phone.state());
            // The press's step plus nine more starts a new GameStage that reaches play.
            phone.press(Phone.FIRE).step(9);
            assertNotSame(game, phone.game());
            assertEquals(GameConstants.stagePlay, lastState(phone.game()));
        }
    }

    @Test(timeout = 60000)
    public void inGameMenuPausesTheTuneAndResumesTheSameGame() {
        Phone phone = Phone.install().hold().play();
        GameStage game = phone.game();
        assertTrue(playing(phone));
        // SOFT_LEFT during play opens the menu and pauses the tune; FIRE resumes the same
        // GameStage and restarts the tune.
        phone.press(Phone.SOFT_LEFT).step(1);
        assertEquals(GameConstants.stateMenu, phone.state());
        assertFalse(playing(phone));
        phone.press(Phone.FIRE).step(1);
        assertEquals(GameConstants.stateGame, phone.state());
        assertSame(game, phone.game());
        assertTrue(playing(phone));

        // A hide followed by a show also brings up the menu on the next frame, with the tune
        // paused.
        phone.canvas.hideNotify();
        phone.canvas.showNotify();
        phone.step(1);
        assertEquals(GameConstants.stateMenu, phone.state());
        assertFalse(playing(phone));
        // After returning from help, the selection is still on help, so one DOWN reaches the sound
        // entry.
        phone.press(Phone.DOWN).press(Phone.FIRE).step(1);
        assertEquals(GameConstants.stateHelp, phone.state());
        phone.press(Phone.FIRE).step(1);
        assertEquals(GameConstants.stateMenu, phone.state());
        phone.press(Phone.DOWN).press(Phone.FIRE).step(1);
        assertEquals(GameConstants.stateSound, phone.state());
        phone.press(Phone.FIRE).step(1);
        assertEquals(GameConstants.stateMenu, phone.state());
        // SOFT_RIGHT leaves the menu back into the same game, still in play, with the tune
        // running.
        phone.press(Phone.SOFT_RIGHT).step(1);
        assertEquals(GameConstants.stateGame, phone.state());
        assertSame(game, phone.game());
        assertEquals(GameConstants.stagePlay, lastState(game));
        assertTrue(playing(phone));
    }

    @Test(timeout = 60000)
    public void endGameAsksFirstThenDropsTheGameForANewOne() {
        Phone phone = Phone.install().hold().play();
        GameStage game = phone.game();
        // UP from the first entry selects ending the game. The confirmation opens with confirmYes
        // false, so FIRE at once answers no and returns to the menu.
        phone.press(Phone.SOFT_LEFT).step(1).press(Phone.UP).press(Phone.FIRE).step(1);
        assertEquals(GameConstants.stateExitConfirm, phone.state());
        assertFalse(((Boolean) Phone.get(phone.canvas, "confirmYes")).booleanValue());
        phone.press(Phone.FIRE).step(1);
        assertEquals(GameConstants.stateMenu, phone.state());
        // FIRE opens the confirmation again and SOFT_RIGHT backs out of it, keeping the same game.
        phone.press(Phone.FIRE).step(1).press(Phone.SOFT_RIGHT).step(1);
        assertEquals(GameConstants.stateMenu, phone.state());
        assertSame(game, phone.game());
        // LEFT moves the answer to yes. FIRE then drops the game, clears inGame and puts the title
        // image back.
        phone.press(Phone.FIRE).step(1).press(Phone.LEFT).press(Phone.FIRE).step(1);
        assertEquals(GameConstants.stateMenu, phone.state());
        assertNull(phone.game());
        assertFalse(GameCanvas.inGame);
        assertSame(phone.canvas.resources.loadImage("Title"), phone.canvas.background);
        // Starting again creates a new game at level 0.
        phone.press(Phone.FIRE).step(9);
        assertNotSame(game, phone.game());
        assertEquals(0, phone.game().levelIndex);
        assertEquals(GameConstants.stagePlay, lastState(phone.game()));
    }
}
