/*
 * Tests play rules on the shipped first level: movement and jumps, firing and kill counting,
 * bombs, enemy behaviour, pick-ups and losing lives. Each test gets a new instance, so each starts
 * from a fresh install that is already in play. Tests rewrite level actors in the visible window
 * into chosen kinds and positions with place, step frames, and read the resulting state of actors
 * and the stage. Shots are counted in a fixed block of pool slots after the level's actors.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The rules of play on the shipped levels, through the real MIDlet.
 */
public class PlayTest {

    private Phone phone = Phone.install().hold().play();
    private GameStage game = phone.game();
    private Actor player = phone.player();

    /**
     * Turns the n-th level object of the visible window into the given kind at (x, y), as
     * spawnShot turns pool slots into shots.
     */
    private Actor place(int n, int kind, int x, int y) {
        // The slot is counted from firstVisible, so n = 0 is the first actor of the visible
        // window. setKind gives it that kind's state before the position is set.
        Actor actor = game.level.actors[Phone.integer(game, "firstVisible") + n];
        actor.setKind((short) kind);
        actor.posX = x;
        actor.posY = y;
        return actor;
    }

    private int liveShots(int kind) {
        int count = 0;
        // Counts live actors of the given kind in the 20 slots starting at actorCount + 20.
        for (int i = game.level.actorCount + 20; i < game.level.actorCount + 40; i++) {
            if (game.level.actors[i].state > 0 && game.level.actors[i].kind == kind) {
                count++;
            }
        }
        return count;
    }

    private void hold(int key, int frames) {
        // Unlike Phone.press, the key stays down for all the frames.
        phone.canvas.keyPressed(key);
        phone.step(frames);
        phone.canvas.keyReleased(key);
    }

    @Test(timeout = 60000)
    public void moveAndJump() {
        int onScreen = player.posX - phone.cameraX();
        // With no input, the camera and the player scroll together, so the player keeps its place
        // on the screen.
        phone.step(5);
        assertEquals(onScreen, player.posX - phone.cameraX());
        hold(Phone.RIGHT, 3);
        // Moving takes 5 per frame: three frames right add 15, and two frames of '4' take off 10,
        // leaving a net gain of 5.
        assertEquals(onScreen + 15, player.posX - phone.cameraX());
        hold('4', 2);
        assertEquals(onScreen + 5, player.posX - phone.cameraX());
        hold('2', 10);
        // Ten frames of '2' stop at 52, and twenty frames of DOWN stop at 124. '8' at 124 leaves
        // the player there.
        assertEquals(52, player.posY);
        hold(Phone.DOWN, 20);
        assertEquals(124, player.posY);
        hold('8', 1);
        assertEquals(124, player.posY);

        phone.press('*');
        assertEquals(3, player.state);
        int top = 0;
        while (player.state == 3) {
            top = Math.max(top, player.heightOffset);
            phone.step(1);
        }
        // A jump is state 3; it peaks at a heightOffset of 36 and ends back at 0.
        assertEquals(36, top);
        assertEquals(0, player.heightOffset);

        Actor crate = place(0, 50, player.posX + 50, player.posY);
        // With a crate 50 ahead, eight frames after the jump the player is at height 16 with state
        // 1 again. Six more frames bring it back to 0.
        phone.press('*').step(8);
        assertEquals(16, player.heightOffset);
        assertEquals(1, player.state);
        phone.step(6);
        assertEquals(0, player.heightOffset);

        crate.posX = player.posX + 40;
        hold(Phone.RIGHT, 6);
        // Six frames right from 40 behind the crate would reach it, and the player stops 16 short
        // of the crate's x.
        assertEquals(crate.posX - 16, player.posX);
        assertEquals(3, game.lives);
        // Staying stuck there leads to state 4 and the loss of one life.
        while (player.state != 4) {
            phone.step(1);
        }
        assertEquals(2, game.lives);
    }

    @Test(timeout = 60000)
    public void fireKillsEnemiesAndEveryThirdKillAddsEnergy() {
        // Energy is spent by this first bomb, so it reads 0 afterwards.
        phone.press('0');
        assertEquals(0, game.energy);
        phone.step(10);
        phone.press('7');
        // '7' switches the toggle on, and kind 60 shots follow without further presses.
        assertEquals(1, game.toggle);
        for (int kill = 1; kill <= 4; kill++) {
            Actor worm = place(kill, 1, player.posX + 120, player.posY);
            phone.step(4);
            assertTrue(liveShots(60) > 0);
            // A worm starts at 20 health: the first hit halves it and it stays alive, and the
            // second hit kills it.
            while (worm.health == 20) {
                phone.step(1);
            }
            assertEquals(10, worm.health);
            assertTrue(worm.state > 0);
            while (worm.state > 0) {
                phone.step(1);
            }
            assertEquals(0, worm.health);
            // Every third kill turns the combo into one energy. For example, kill 3 gives energy 1
            // and combo 0, and kill 4 gives energy 1 and combo 1.
            assertEquals(kill / 3, game.energy);
            assertEquals(kill % 3, game.comboCount);
        }
        assertEquals(16, player.health);
        // Pressing '7' again stops firing; twelve frames later no kind 60 shot is left.
        phone.press('7');
        phone.step(12);
        assertEquals(0, liveShots(60));
    }

    @Test(timeout = 60000)
    public void bombSpendsFullEnergyHitsVisibleEnemiesAndClearsTheirShots() {
        Actor gun = place(0, 4, player.posX + 100, 60);
        Actor worm = place(1, 1, player.posX + 80, 112);
        Actor bee = place(2, 3, player.posX + 90, 100);
        // The bee is raised 16 above the ground.
        bee.heightOffset = 16;
        phone.step(2);
        // Two frames are enough for kind 73 shots to be live, which are then checked as cleared.
        assertTrue(liveShots(73) > 0);
        // One bomb spends the starting energy, kills all three visible enemies, and removes every
        // live kind 73 and kind 70 shot.
        phone.press('0');
        assertEquals(0, game.energy);
        assertEquals(0, gun.state);
        assertEquals(0, worm.state);
        assertEquals(0, bee.state);
        assertEquals(0, liveShots(73) + liveShots(70));
        while (game.bombActive) {
            phone.step(1);
        }
        assertEquals(0, game.level.bombActor.state);
        Actor next = place(3, 1, player.posX + 80, 112);
        // With energy at 0, a second press starts no bomb and the new worm survives.
        phone.press('0');
        assertFalse(game.bombActive);
        assertTrue(next.state > 0);

        // In t101 a pick-up lies behind the player, so the window holds the player's own slot.
        Phone behind = Phone.playOn("t101");
        Actor soldier = behind.player();
        int health = soldier.health;
        assertTrue(Phone.integer(behind.game(), "firstVisible") < behind.game().level.currentActorIndex);
        behind.press('0');
        while (behind.game().bombActive) {
            behind.step(1);
        }
        // The bomb leaves the player's health and state alone, though its slot lies inside the
        // visible window.
        assertEquals(health, soldier.health);
        assertTrue(soldier.state > 0);
    }

    @Test(timeout = 60000)
    public void enemiesMoveShootAndHurtThePlayer() {
        Actor worm = place(0, 1, player.posX + 150, 60);
        Actor rising = place(1, 2, player.posX + 150, 64);
        // direction 0 makes the kind 2 enemy rise and 2 makes it fall.
        rising.direction = 0;
        Actor falling = place(2, 2, player.posX + 150, 112);
        falling.direction = 2;
        Actor bee = place(3, 3, player.posX + 150, 110);
        bee.heightOffset = 16;
        int wormX = worm.posX;
        int top = rising.posY, bottom = falling.posY, beeShots = 0;
        for (int i = 0; i < 20; i++) {
            phone.step(1);
            beeShots += liveShots(70);
            top = Math.min(top, rising.posY);
            bottom = Math.max(bottom, falling.posY);
        }
        // Over the 20 frames the worm moves left 1 per frame. The kind 2 enemies turn at 52 and
        // 124, and the bee lines up with the player's y while its kind 70 shots appear.
        assertEquals(wormX - 20, worm.posX);
        assertEquals(52, top);
        assertEquals(124, bottom);
        assertEquals(2, rising.direction);
        assertEquals(0, falling.direction);
        assertEquals(player.posY, bee.posY);
        assertTrue(beeShots > 0);

        // The bomb clears the screen so that the contact hits below start from a known state.
        phone.press('0');
        while (game.bombActive) {
            phone.step(1);
        }
        worm = place(0, 1, player.posX, player.posY);
        int health = player.health;
        phone.step(1);
        // A worm touching the player dies, costs 1 health, and makes the player invincible.
        assertEquals(0, worm.state);
        assertEquals(health - 1, player.health);
        assertTrue(player.invincible);
        place(1, 1, player.posX, player.posY);
        phone.step(1);
        // A second touch while invincible costs nothing. Invincibility has worn off within eleven
        // frames of the hit.
        assertEquals(health - 1, player.health);
        phone.step(10);
        assertFalse(player.invincible);

        Actor gun = place(4, 4, player.posX + 150, player.posY);
        health = player.health;
        while (player.health == health) {
            phone.step(1);
        }
        // A hit from the gun's shot costs 2, and the gun survives.
        assertEquals(health - 2, player.health);
        assertTrue(gun.state > 0);
    }

    @Test(timeout = 60000)
    public void pickUpsChangeTheShotAddALifeAndHeal() {
        Actor pickUp = place(0, 20, player.posX, player.posY);
        phone.step(1);
        // The pick-up is used up at once, and kind 20 sets the shot kind to 61.
        assertEquals(0, pickUp.state);
        assertEquals(61, player.shotKind);
        phone.press('7').step(8);
        assertTrue(liveShots(61) > 0);
        // While the toggle fires, only kind 61 shots appear and no kind 60 ones.
        assertEquals(0, liveShots(60));

        place(0, 22, player.posX, player.posY);
        phone.step(12);
        assertEquals(63, player.shotKind);
        assertTrue(liveShots(63) > 0);
        // With shot kind 63, kind 60 shots also go out with velocityY -1 and 1 in equal numbers.
        int up = 0, down = 0;
        for (int i = game.level.actorCount + 20; i < game.level.actorCount + 40; i++) {
            Actor shot = game.level.actors[i];
            if (shot.state > 0 && shot.kind == 60) {
                up += shot.velocityY == -1 ? 1 : 0;
                down += shot.velocityY == 1 ? 1 : 0;
            }
        }
        assertTrue(up > 0 && up == down);

        place(0, 23, player.posX, player.posY);
        phone.step(1);
        // Kind 23 adds a life, taking lives from 3 to 4.
        assertEquals(4, game.lives);

        player.health = 4;
        place(0, 24, player.posX, player.posY);
        phone.step(1);
        // Kind 24 adds 8 health capped at 16: 4 goes to 12, and 12 goes to 16.
        assertEquals(12, player.health);
        place(0, 24, player.posX, player.posY);
        phone.step(1);
        assertEquals(16, player.health);
    }

    /** Lets the player come back to the ground, then hits it with one health left. */
    private void lastHit() {
        // The player must be standing, not invincible and on the ground, or the worm's touch would
        // not cost health.
        while (player.state != 1 || player.invincible || player.heightOffset > 0) {
            phone.step(1);
        }
        player.health = 1;
        place(0, 1, player.posX, player.posY);
        phone.step(1);
    }

    @Test(timeout = 60000)
    public void aLifeIsLostAtZeroHealthAndTheLastOneEndsTheGame() {
        // Captures the lives area of the status bar before the first life is lost.
        int[] threeLives = phone.screen(2, 2, 12, 12);
        lastHit();
        assertEquals(2, game.lives);
        // Losing the last health costs a life and puts the player in state 4, and the lives area
        // changes.
        assertEquals(4, player.state);
        assertFalse(Arrays.equals(threeLives, phone.screen(2, 2, 12, 12)));
        phone.step(10);
        // Ten frames later the player is back in state 1 with full health and invincible.
        assertEquals(1, player.state);
        assertEquals(16, player.health);
        assertTrue(player.invincible);
        lastHit();
        lastHit();
        // Two more hits leave no lives. One more hit then starts the fade-out, which shows a fixed
        // colour at (64, 57) and reaches the menu after 34 frames in all.
        assertEquals(0, game.lives);
        lastHit();
        assertEquals(GameConstants.stageFadeOut, Phone.integer(game, "state"));
        phone.step(2);
        assertEquals(0xC02020, phone.pixel(64, 57));
        phone.step(32);
        assertEquals(GameConstants.stateMenu, phone.state());
        assertFalse(GameCanvas.inGame);
    }
}
