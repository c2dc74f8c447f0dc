/*
 * Runs a small MIDP game as a state machine on a full-screen Nokia canvas: a worker thread in run
 * calls update and then tick about every 100 ms, while the system thread delivers paint and key
 * events. update enters the state queued in nextState by calling its entry method, tick runs the
 * current state's per-frame logic and queues any state it returns, and paint draws whichever state
 * is current. Key handlers turn raw codes into the GameConstants key ids held in lastKey and let
 * the current state react at once. Gameplay is handed to a GameStage in scene, and SaveStore
 * record 1 keeps the music setting.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    private Main midlet;
    Display display;
    public static Random random;
    /**
     * running ends the loop in run for good; paused only skips frames, so the thread keeps looping
     * while the canvas is hidden.
     */
    public boolean running, paused;
    /**
     * Frame count shared by all states; tick wraps it to 0 after 2520, and paintArrow reads its
     * low three bits for animation.
     */
    public static int frameCounter;
    /**
     * Tick counter reused by the logo sequence and by the exit screen, each of which sets it in
     * its entry method.
     */
    public static int countdown;
    /**
     * nextState is written by key handlers, hideNotify and the result of tick; update compares it
     * with state and runs the entry code only when they differ.
     */
    private int nextState, state;
    public static byte slotFlag;
    /**
     * selection is a 1-based menu index, from 1 to GameConstants.menuCount.
     */
    public byte phase, selection;
    public boolean keyHeld;
    /**
     * Ticks since the key went down or since the last repeat; see tick.
     */
    public int keyRepeat;
    /**
     * lastKey holds the current key as a GameConstants key id, or 0 when none; repeatKey carries
     * it for a single tick each time the repeat interval passes.
     */
    public static int lastKey, repeatKey;
    /**
     * State to go back to when the exit confirmation is cancelled.
     */
    public int returnState;
    private boolean confirmYes;
    public Image background, wordImage;
    public int pageIndex;
    public byte[] soundData;

    public ResourceLoader resources;
    public Sound sound;
    public GameStage scene;
    public static SaveStore store;
    /**
     * Loading progress: loadPercent = loadDone * 100 / loadTotal, which is also the width of the
     * bar in pixels.
     */
    public int loadTotal, loadDone, loadPercent;
    /**
     * painting is set for the whole of paint so tick can wait for a frame to finish drawing;
     * musicOn is the saved sound setting.
     */
    public volatile boolean painting, musicOn;
    /**
     * Takes 0, 1 or 2 here; menuTick moves it from 1 to 2 when it stops the sound, and hideNotify
     * and the sound menu set it back to 0.
     */
    public byte musicState;
    /**
     * Choice being edited in the sound menu; it reaches musicOn and storage only when confirmed.
     */
    public boolean soundOption;

    /**
     * True while a GameStage session exists; it switches the menu between the title layout and the
     * in-game pause layout and stops startGame from rebuilding the scene.
     */
    public static boolean inGame;
    private static long frameStart;

    /**
     * Leaves state at noChange and queues stateLogo, so the first update sees a difference and
     * runs startLogo. The Sound is built and initialised from the byte table; start only sets the
     * loop flags and creates no thread.
     */
    public GameCanvas(Main midlet, Display display) {
        soundData = new byte[]{2,74,58,64,4,0,-59,30,-126,100,52,-110,12,48,-110,-48,43,2,-55,43,2,112,34,-46,16,34,-46,112,42,-46,16,38,-46,48,38,82,8,38,-110,12,54,-110,12,52,-46,16,53,3,16,45,2,-83,33,2,-83,45,3,13,33,3,13,73,24,32,-37,72,64,-45,76,64,-47,8,32,-44,13,-63,36,96,69,-92,32,69,-124,32,78,8,54,-46,16,54,-45,80,73,50,32,-61,72,64,-60,13,64,-36,13,52,-124,13,52,-60,11,52,-124,11,52,-60,10,-108,-126,11,17,36,82,65,-124,-110,70,8,55,3,40,32,-61,16,45,2,-115,33,2,-115,45,3,8,44,-46,48,44,80,0};
        this.display = display;
        this.midlet = midlet;
        state = GameConstants.noChange;
        nextState = GameConstants.stateLogo;
        keyHeld = false;
        keyRepeat = 0;
        lastKey = 0;
        repeatKey = 0;
        resources = new ResourceLoader();
        store = new SaveStore("Game");
        inGame = false;
        musicState = 0;
        painting = false;
        sound = new Sound(soundData, 1);
        sound.init(soundData, 1);
        start();
    }

    /**
     * Drops the images and the loader's cache before exit; the scene is released here only when no
     * game is in progress.
     */
    public void release() {
        if (!inGame && scene != null) {
            scene.releaseResources();
            scene = null;
        }
        background = null;
        wordImage = null;
        resources.clear();
        resources = null;
    }

    public void start() {
        running = true;
        paused = false;
    }

    public void stop() {
        running = false;
    }

    /**
     * Called when the canvas leaves the screen: frames stop, playing music is stopped with
     * musicState reset, and a running game has its input cleared and the pause menu queued with
     * the first entry highlighted, so play does not go on unseen when the canvas returns.
     */
    protected void hideNotify() {
        paused = true;
        if (musicOn) {
            sound.stop();
            musicState = 0;
        }
        if (inGame) {
            scene.inputFlags = 0;
            selection = 1;
            nextState = GameConstants.stateMenu;
        }
    }

    protected void showNotify() {
        paused = false;
    }

    /**
     * Each unpaused frame takes at least 100 ms: after update and tick the thread yields until
     * that much time has passed since frameStart, which gives at most about ten frames per second.
     */
    public void run() {
        while (running) {
            if (!paused) {
                frameStart = System.currentTimeMillis();
                update();
                tick();
                while (System.currentTimeMillis() - frameStart < 100L) {
                    Thread.yield();
                }
            }
        }
    }

    /**
     * Runs once per frame before tick; in the game state the scene reapplies its own state first.
     */
    public void update() {
        if (state == GameConstants.stateGame && scene != null) {
            scene.applyState();
        }
        // A key press or hideNotify may set nextState on another thread, so this frame works on
        // one reading of it.
        int next = nextState;
        if (next == state) {
            return;
        }
        // Entering any state starts from a zero frame count and no pending key, so input left over
        // from the old state cannot act in the new one.
        frameCounter = 0;
        keyRepeat = 0;
        lastKey = 0;
        repeatKey = 0;
        switch (next) {
            case GameConstants.stateLogo:
                startLogo();
                break;
            case GameConstants.stateLoading:
                initLoading();
                break;
            case GameConstants.stateMenu:
                initMenu();
                break;
            case GameConstants.stateGame:
                startGame();
                break;
            case GameConstants.stateHelp:
                initHelp();
                break;
            case GameConstants.stateSound:
                initSoundMenu();
                break;
            case GameConstants.stateExitConfirm:
                resetConfirmSelection();
                break;
            case GameConstants.stateExit:
                startExit();
                break;
            default:
                break;
        }
        // state changes only after the entry method returns, so paint, which switches on state
        // from another thread, does not draw a state before its images are set up.
        state = next;
    }

    public void tick() {
        // Waits until a paint in progress finishes, so this frame's logic does not change fields
        // in the middle of a draw.
        while (painting) {
        }
        int result = GameConstants.noChange;
        if (frameCounter < 2520) {
            frameCounter++;
        } else {
            frameCounter = 0;
        }
        // Auto-repeat: a fresh press zeroes keyRepeat, and each sixth tick while the key stays
        // down copies lastKey into repeatKey; with 100 ms ticks a held key repeats about every 600
        // ms.
        if (keyHeld) {
            keyRepeat++;
            if (keyRepeat > 5) {
                repeatKey = lastKey;
                keyRepeat = 0;
            }
        }
        switch (state) {
            case GameConstants.stateLogo:
                result = updateLogo();
                break;
            case GameConstants.stateLoading:
                result = loadAndEnterMenu();
                break;
            case GameConstants.stateMenu:
                result = menuTick();
                break;
            case GameConstants.stateGame:
                result = gameTick();
                break;
            case GameConstants.stateHelp:
                result = helpTick();
                break;
            case GameConstants.stateSound:
                result = soundMenuTick();
                break;
            case GameConstants.stateExitConfirm:
                result = exitConfirmTick();
                break;
            case GameConstants.stateExit:
                result = exitCountdown();
                break;
            default:
                break;
        }
        // A state's tick returns noChange to stay, or the id of the state to enter on the next
        // update.
        if (result != GameConstants.noChange) {
            nextState = result;
        }
        // Clearing repeatKey here makes each repeat visible for one tick only.
        repeatKey = 0;
        repaint();
    }

    /**
     * Runs on the system thread; the painting flag brackets the draw so tick can wait for it.
     */
    protected void paint(Graphics graphics) {
        painting = true;
        switch (state) {
            case GameConstants.stateLogo:
                paintLogo(graphics);
                break;
            case GameConstants.stateLoading:
                paintLoading(graphics);
                break;
            case GameConstants.stateMenu:
                paintMenu(graphics);
                break;
            case GameConstants.stateGame:
                paintGame(graphics);
                break;
            case GameConstants.stateHelp:
                paintHelp(graphics);
                break;
            case GameConstants.stateSound:
                paintSoundMenu(graphics);
                break;
            case GameConstants.stateExitConfirm:
                paintExitConfirm(graphics);
                break;
            case GameConstants.stateExit:
                paintCredits(graphics);
                break;
            default:
                break;
        }
        painting = false;
    }

    /**
     * Maps the key in two passes: first the device's game action, then the raw key code, which
     * overrides it when it matches. For example FIRE becomes keySelect in the game and keyConfirm
     * elsewhere, while code -6 gives keyConfirm in every state. The current state's input handler
     * then runs straight away on the event thread and reads lastKey.
     */
    public void keyPressed(int keyCode) {
        int gameAction = super.getGameAction(keyCode);
        // Only the first press of a held key resets the repeat counter; a key pressed while
        // another is held keeps the running count.
        if (!keyHeld) {
            keyRepeat = 0;
            keyHeld = true;
            lastKey = keyCode;
            repeatKey = 0;
        }
        switch (gameAction) {
            case Canvas.UP:
                lastKey = GameConstants.keyUp;
                break;
            case Canvas.LEFT:
                lastKey = GameConstants.keyLeft;
                break;
            case Canvas.RIGHT:
                lastKey = GameConstants.keyRight;
                break;
            case Canvas.DOWN:
                lastKey = GameConstants.keyDown;
                break;
            case Canvas.FIRE:
                if (state == GameConstants.stateGame) {
                    lastKey = GameConstants.keySelect;
                } else {
                    lastKey = GameConstants.keyConfirm;
                }
                break;
            default:
                break;
        }
        switch (keyCode) {
            case -7:
                lastKey = GameConstants.keyBack;
                break;
            case -6:
                lastKey = GameConstants.keyConfirm;
                break;
            case -4:
                lastKey = GameConstants.keyRight;
                break;
            case -3:
                lastKey = GameConstants.keyLeft;
                break;
            case -2:
                lastKey = GameConstants.keyDown;
                break;
            case -1:
                lastKey = GameConstants.keyUp;
                break;
            case '*':
                lastKey = GameConstants.keyJump;
                break;
            // The '0' key clears lastKey, so handlers that switch on lastKey see no key.
            case '0':
                lastKey = 0;
                break;
            case '5':
                lastKey = GameConstants.keySelect;
                break;
            case '7':
                lastKey = GameConstants.keyShoot;
                break;
            default:
                break;
        }
        switch (state) {
            case GameConstants.stateLogo:
                skipLogo();
                break;
            case GameConstants.stateMenu:
                handleMenuInput();
                break;
            case GameConstants.stateGame:
                gameKeyPressed();
                break;
            case GameConstants.stateHelp:
                handleHelpInput();
                break;
            case GameConstants.stateSound:
                handleSoundMenuInput();
                break;
            case GameConstants.stateExitConfirm:
                handleExitConfirmInput();
                break;
            default:
                break;
        }
    }

    /**
     * Repeats the press mapping so the game's release handler sees which logical key went up, then
     * clears all key fields after that handler has run.
     */
    public void keyReleased(int keyCode) {
        switch (super.getGameAction(keyCode)) {
            case Canvas.UP:
                lastKey = GameConstants.keyUp;
                break;
            case Canvas.LEFT:
                lastKey = GameConstants.keyLeft;
                break;
            case Canvas.RIGHT:
                lastKey = GameConstants.keyRight;
                break;
            case Canvas.DOWN:
                lastKey = GameConstants.keyDown;
                break;
            case Canvas.FIRE:
                if (state == GameConstants.stateGame) {
                    lastKey = GameConstants.keySelect;
                } else {
                    lastKey = GameConstants.keyConfirm;
                }
                break;
            default:
                break;
        }
        switch (keyCode) {
            case -7:
                lastKey = GameConstants.keyBack;
                break;
            case -6:
                lastKey = GameConstants.keyConfirm;
                break;
            case -4:
                lastKey = GameConstants.keyRight;
                break;
            case -3:
                lastKey = GameConstants.keyLeft;
                break;
            case -2:
                lastKey = GameConstants.keyDown;
                break;
            case -1:
                lastKey = GameConstants.keyUp;
                break;
            case '*':
                lastKey = GameConstants.keyJump;
                break;
            case '0':
                lastKey = 0;
                break;
            case '5':
                lastKey = GameConstants.keySelect;
                break;
            case '7':
                lastKey = GameConstants.keyShoot;
                break;
            default:
                break;
        }
        if (state == GameConstants.stateGame) {
            gameKeyReleased();
        }
        if (keyHeld) {
            keyRepeat = 0;
            keyHeld = false;
            lastKey = 0;
            repeatKey = 0;
        }
    }

    /**
     * Shows the first logo image and allows 16 ticks per image: with two logo names countdown
     * starts at 2 << 4 = 32.
     */
    private void startLogo() {
        countdown = GameConstants.logoImages.length << 4;
        background = resources.loadImage(GameConstants.logoImages[0]);
    }

    /**
     * Counts down once per tick and loads the next image when the count hits a multiple of 16.
     * With two images, at countdown 16 the index is 2 - 1 - (15 >> 4) = 1, so the second image
     * fills the rest of the time; once countdown reaches 1 the loading state is returned.
     */
    private int updateLogo() {
        if (countdown > 1) {
            countdown--;
            if ((countdown & 0xF) == 0) {
                background = resources.loadImage(GameConstants.logoImages[GameConstants.logoImages.length - 1 - (countdown - 1 >> 4)]);
            }
            return GameConstants.noChange;
        }
        return GameConstants.stateLoading;
    }

    private void paintLogo(Graphics graphics) {
        graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        // The subtraction binds before >> 1, so this centres the image at (128 - width) / 2.
        graphics.drawImage(background, GameConstants.screenWidth - background.getWidth() >> 1, GameConstants.screenHeight - background.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A key press ends the logo by setting countdown to 1, so the next updateLogo returns the
     * loading state.
     */
    private void skipLogo() {
        if (lastKey != -1) {
            countdown = 1;
        }
    }

    /**
     * loadTotal matches the two advanceLoad calls in loadResources, so the bar goes to 50 and then
     * to 100.
     */
    private void initLoading() {
        background = null;
        loadTotal = 2;
        loadDone = 0;
        loadPercent = 0;
    }

    /**
     * All loading happens inside this single tick, and the menu is entered with the first item
     * selected.
     */
    private int loadAndEnterMenu() {
        loadResources();
        selection = 1;
        return GameConstants.stateMenu;
    }

    private void paintLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
        graphics.setColor(0xBBBBBB);
        graphics.drawString("正在加载", GameConstants.screenWidth >> 1, 62, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.setColor(0xFFFFFF);
        // The outline spans x 12 to 116, room for the 100 one-pixel columns drawn from x 14 once
        // loadPercent reaches 100.
        graphics.drawRect(12, 66, 104, 12);
        for (int i = 0; i < loadPercent; i++) {
            // Grey level follows a 64-column triangle: column 0 gives 64 + (32 << 2) = 192, column
            // 32 gives 64, column 63 gives 188.
            int c = 64 + (Math.abs(32 - (i & 0x3F)) << 2);
            graphics.setColor(c, c, c);
            graphics.fillRect(14 + i, 68, 1, 9);
        }
    }

    /**
     * Integer maths: loadDone 1 of 2 gives 1 * 100 / 2 = 50.
     */
    public void advanceLoad() {
        loadDone++;
        loadPercent = loadDone * GameConstants.maxValue / loadTotal;
        repaint();
    }

    public void loadResources() {
        advanceLoad();
        wordImage = resources.loadImage("word");
        advanceLoad();
        // Record 1 holds the music flag in its first byte; a missing record means a first run, so
        // music defaults to on and a record with that value is written.
        byte[] saved = store.load(1);
        if (saved == null) {
            byte[] newData = new byte[2];
            musicOn = true;
            newData[0] = 1;
            store.save(1, newData);
        } else if (saved[0] == 1) {
            musicOn = true;
        } else {
            musicOn = false;
        }
    }

    /**
     * Out of a game the title image is loaded as the menu background; in a game the scene's input
     * flags are cleared so keys held when pausing are not replayed later.
     */
    private void initMenu() {
        if (!inGame) {
            background = resources.loadImage("Title");
        } else {
            scene.inputFlags = 0;
        }
    }

    private int menuTick() {
        if (musicOn) {
            switch (musicState) {
                case 1:
                    // Stops the sound only while the menu is still the queued state, that is when
                    // no key has chosen another state.
                    if (nextState == GameConstants.stateMenu) {
                        sound.stop();
                        musicState = 2;
                    }
                    break;
                default:
                    break;
            }
        }
        return GameConstants.noChange;
    }

    /**
     * The title layout shows only the selected item between two arrows; the pause layout lists all
     * items, with the extra entry menuItems[menuCount] in the first row in place of menuItems[0].
     */
    private void paintMenu(Graphics graphics) {
        if (!inGame) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
            graphics.drawImage(background, GameConstants.screenWidth - background.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
            graphics.setColor(0xffffff);
            graphics.drawString(GameConstants.menuItems[selection - 1], 40, 97, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("确定", 2, 126, Graphics.BOTTOM | Graphics.LEFT);
            paintArrow(graphics, 25, 99, 0);
            paintArrow(graphics, 93, 99, 1);
        } else {
            graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
            graphics.setColor(0xffffff);
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.drawString(GameConstants.menuItems[GameConstants.menuCount], 40, 32, Graphics.TOP | Graphics.LEFT);
            graphics.drawString("确定", 2, 126, Graphics.BOTTOM | Graphics.LEFT);
            for (int i = 1; i < GameConstants.menuCount; i++) {
                graphics.drawString(GameConstants.menuItems[i], 40, 32 + (i << 4), Graphics.TOP | Graphics.LEFT);
            }
            // (selection - 1 << 4) parses as (selection - 1) * 16, matching the row spacing, so
            // selection 3 puts the arrows at y 32 + 32 + 1 = 65.
            paintArrow(graphics, 25, 32 + (selection - 1 << 4) + 1, 0);
            paintArrow(graphics, 93, 32 + (selection - 1 << 4) + 1, 1);
        }
    }

    /**
     * The title menu cycles with left and right, the pause menu with up and down; both wrap
     * between 1 and menuCount, so stepping back from 1 gives 4.
     */
    private void handleMenuInput() {
        switch (lastKey) {
            case GameConstants.keyUp:
                if (inGame) {
                    if (selection <= 1) {
                        selection = GameConstants.menuCount;
                    } else {
                        selection--;
                    }
                }
                break;
            case GameConstants.keyLeft:
                if (!inGame) {
                    if (selection <= 1) {
                        selection = GameConstants.menuCount;
                    } else {
                        selection--;
                    }
                }
                break;
            case GameConstants.keyRight:
                if (!inGame) {
                    if (selection >= GameConstants.menuCount) {
                        selection = 1;
                    } else {
                        selection++;
                    }
                }
                break;
            case GameConstants.keyDown:
                if (inGame) {
                    if (selection >= GameConstants.menuCount) {
                        selection = 1;
                    } else {
                        selection++;
                    }
                }
                break;
            case GameConstants.keyBack:
                countdown = -4;
                if (inGame) {
                    nextState = GameConstants.stateGame;
                }
                break;
            case GameConstants.keyConfirm:
                // Entry 1 enters the game state, which resumes the existing scene when one is
                // running because startGame then does nothing.
                switch (selection) {
                    case 1:
                        nextState = GameConstants.stateGame;
                        break;
                    case 2:
                        nextState = GameConstants.stateHelp;
                        break;
                    case 3:
                        nextState = GameConstants.stateSound;
                        break;
                    case 4:
                        // Quitting from a running game asks first and records the menu as the
                        // state to return to; from the title it goes straight to the exit screen.
                        if (inGame) {
                            returnState = state;
                            nextState = GameConstants.stateExitConfirm;
                        } else {
                            nextState = GameConstants.stateExit;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a session only when none is running: a new Random, the title image dropped, any old
     * scene released, then a new GameStage that applies its state before inGame is set.
     */
    private void startGame() {
        if (!inGame) {
            random = new Random();
            background = null;
            if (scene != null) {
                scene.releaseResources();
                scene = null;
            }
            scene = new GameStage(this);
            scene.applyState();
            inGame = true;
        }
    }

    /**
     * The scene's tick result passes through as the next state, so the stage can leave the game
     * state itself.
     */
    private int gameTick() {
        return scene.tick();
    }

    private void paintGame(Graphics graphics) {
        scene.render(graphics);
    }

    private void gameKeyPressed() {
        scene.keyPressed();
    }

    private void gameKeyReleased() {
        scene.keyReleased();
    }

    private void initHelp() {
        pageIndex = 0;
    }

    private int helpTick() {
        return GameConstants.noChange;
    }

    private void paintHelp(Graphics graphics) {
        graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(0xffffff);
        graphics.drawString(GameConstants.helpTitles[pageIndex], GameConstants.screenWidth >> 1, 18, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("确定", 2, 126, Graphics.BOTTOM | Graphics.LEFT);
        // Each help page shows four lines, helpLines[page * 4] to helpLines[page * 4 + 3].
        for (int i = 0; i < 4; i++) {
            graphics.drawString(GameConstants.helpLines[(pageIndex << 2) + i], 16, 34 + (i << 4), Graphics.TOP | Graphics.LEFT);
        }
        paintArrow(graphics, 18, 18, 0);
        paintArrow(graphics, 98, 18, 1);
    }

    private void handleHelpInput() {
        switch (lastKey) {
            case GameConstants.keyLeft:
                // Eight pages wrap both ways: adding 7 modulo 8 steps back one, so page 0 goes to
                // 7.
                pageIndex = (pageIndex + 7) % 8;
                break;
            case GameConstants.keyRight:
                pageIndex = (pageIndex + 1) % 8;
                break;
            case GameConstants.keyConfirm:
                nextState = GameConstants.stateMenu;
                break;
            default:
                break;
        }
    }

    private void initSoundMenu() {
        soundOption = musicOn;
    }

    private int soundMenuTick() {
        return GameConstants.noChange;
    }

    private void paintSoundMenu(Graphics graphics) {
        graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(0xFF0000);
        if (soundOption) {
            graphics.fillRect(30, 52, 66, 20);
        } else {
            graphics.fillRect(30, 72, 66, 20);
        }
        graphics.setColor(0xF2ECC3);
        graphics.drawString("音效设置", GameConstants.screenWidth >> 1, 26, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("打开音效", GameConstants.screenWidth >> 1, 54, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("关闭音效", GameConstants.screenWidth >> 1, 74, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("确定", 2, 126, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Up and down toggle between on and off. Confirm writes a one-byte record 1 only when the
     * choice differs from musicOn, resets musicState when sound is turned off or is turned on
     * during a game, and returns to the menu in every case.
     */
    private void handleSoundMenuInput() {
        switch (lastKey) {
            case GameConstants.keyUp:
            case GameConstants.keyDown:
                if (soundOption) {
                    soundOption = false;
                    break;
                }
                soundOption = true;
                break;
            case GameConstants.keyConfirm:
                if (soundOption != musicOn) {
                    byte[] data = new byte[1];
                    if (!soundOption) {
                        musicOn = false;
                        musicState = 0;
                        data[0] = 0;
                    } else {
                        musicOn = true;
                        if (inGame) {
                            musicState = 0;
                        }
                        data[0] = 1;
                    }
                    store.save(1, data);
                }
                nextState = GameConstants.stateMenu;
                break;
            default:
                break;
        }
    }

    private void resetConfirmSelection() {
        confirmYes = false;
    }

    private int exitConfirmTick() {
        return GameConstants.noChange;
    }

    private void paintExitConfirm(Graphics graphics) {
        graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(0xFF0000);
        if (confirmYes) {
            graphics.fillRect(26, 76, 32, 20);
        } else {
            graphics.fillRect(69, 76, 32, 20);
        }
        graphics.setColor(0xF2ECC3);
        graphics.drawString("结束当前游戏？", GameConstants.screenWidth >> 1, 34, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("是", 42, 77, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("否", 85, 77, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("确定", 2, 126, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Left and right toggle the choice, which starts at no. Yes ends the session: the scene is
     * released and inGame cleared, so the next menu is the title menu with its image reloaded. No
     * or the back key returns to returnState.
     */
    private void handleExitConfirmInput() {
        switch (lastKey) {
            case GameConstants.keyBack:
                nextState = returnState;
                break;
            case GameConstants.keyLeft:
            case GameConstants.keyRight:
                if (confirmYes) {
                    confirmYes = false;
                    break;
                }
                confirmYes = true;
                break;
            case GameConstants.keyConfirm:
                if (confirmYes) {
                    scene.releaseResources();
                    scene = null;
                    inGame = false;
                    selection = 1;
                    nextState = GameConstants.stateMenu;
                    break;
                }
                nextState = returnState;
                break;
            default:
                break;
        }
    }

    /**
     * Twenty ticks on the closing screen, at least two seconds at the 100 ms frame pace.
     */
    private void startExit() {
        countdown = 20;
    }

    /**
     * When the count reaches zero the canvas frees its resources, ends the run loop and asks the
     * MIDlet to destroy itself; later ticks do nothing because countdown stays 0.
     */
    private int exitCountdown() {
        if (countdown > 0) {
            countdown--;
            if (countdown == 0) {
                release();
                stop();
                midlet.destroyApp(true);
            }
        }
        return GameConstants.noChange;
    }

    private void paintCredits(Graphics graphics) {
        graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(0xF2ECC3);
        graphics.drawString(GameConstants.creditLines[0], GameConstants.screenWidth >> 1, 56, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawString(GameConstants.creditLines[1], GameConstants.screenWidth >> 1, 72, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws a pulsing triangle as a fan of lines from a tip at (x, y + 4) for direction 0, or at
     * (x + 10, y + 4) for direction 1, to the opposite side. The phase |4 - (frameCounter & 7)|
     * runs 4,3,2,1,0,1,2,3 over eight frames and sets both the grey 255 - phase * 16 and the span
     * of i from phase to 8 - phase, so phase 0 draws nine white lines and phase 4 one line in grey
     * 191.
     */
    private void paintArrow(Graphics graphics, int x, int y, int direction) {
        graphics.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
        int c = 255 - (Math.abs(4 - (frameCounter & 7)) << 4);
        graphics.setColor(c, c, c);
        switch (direction) {
            case 0:
                for (int i = Math.abs(4 - (frameCounter & 7)); i < 9 - Math.abs(4 - (frameCounter & 7)); i++) {
                    graphics.drawLine(x, y + 4, x + 10, y + i);
                }
                break;
            case 1:
                for (int i = Math.abs(4 - (frameCounter & 7)); i < 9 - Math.abs(4 - (frameCounter & 7)); i++) {
                    graphics.drawLine(x, y + i, x + 10, y + 4);
                }
                break;
            default:
                break;
        }
    }
}
