/*
 * Loads, per kind in a scene, a sprite image and its frame table, and then answers per-frame
 * geometry queries and draws frames. The constructor maps each requested kind to a file name
 * through GameConstants and reads it once. Callers then turn a kind into a sequence index with
 * getSequence, an actor's variant into an animation with getAnimation, and use those with a frame
 * index for the timing, body box, attack box and drawFrame calls. All of these index the same flat
 * per-animation short arrays, 14 shorts per frame. After release the arrays are gone, so the query
 * methods must not be called again.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The sprites of a scene, one sequence per kind. A kind's sprite is the one that
 * GameConstants.spriteNames names at that kind's index in GameConstants.spriteKinds: the image
 * <name>.png and the data file <name>.dat. The data file holds one animation per action of
 * GameConstants.actionNames, in that order, so an actor's variant picks its animation. Each
 * animation is a byte of ticks per frame (at least 1), a byte of frame count (1 to
 * GameConstants.maxFrames) and, per frame, 14 shorts: its area of the image (x, y, width,
 * height), where that area is drawn from the actor's anchor (x, y), its body box and its attack
 * box (x, y, width, height each, from the anchor).
 */
public class SpriteSheet {

    /**
     * Frame layout offsets: shorts 0 to 3 are the image area, 4 and 5 the draw offset, 6 to 9 the
     * body box, 10 to 13 the attack box.
     */
    private static final int frameFields = 14;
    private static final int drawField = 4;
    private static final int bodyField = 6;
    private static final int attackField = 10;

    private short[] kinds;
    private int count;
    private Image[] images;
    private short[][] ticks;
    private short[][][] frames;

    public SpriteSheet(int count, short[] kinds) {
        this.count = count;
        this.kinds = kinds;
        images = new Image[count];
        ticks = new short[count][];
        frames = new short[count][][];
        // A kind with no entry in GameConstants.spriteKinds is never loaded, which leaves its
        // image and tables null. If a kind appears more than once there, the later entry's files
        // overwrite the earlier ones.
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < GameConstants.spriteKinds.length; j++) {
                if (GameConstants.spriteKinds[j] == kinds[i]) {
                    load(i, GameConstants.spriteNames[j]);
                }
            }
        }
    }

    private void load(int sequence, String name) {
        try {
            images[sequence] = Image.createImage("/" + name + ".png");
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + name + ".dat"));
            ticks[sequence] = new short[GameConstants.actionNames.length];
            frames[sequence] = new short[GameConstants.actionNames.length][];
            for (int a = 0; a < GameConstants.actionNames.length; a++) {
                ticks[sequence][a] = in.readByte();
                // The byte read is the frame count, and it sizes the array directly. For example,
                // 3 frames give 42 shorts, all read by the loop below.
                frames[sequence][a] = new short[in.readByte() * frameFields];
                for (int f = 0; f < frames[sequence][a].length; f++) {
                    frames[sequence][a][f] = in.readShort();
                }
            }
            // If either file fails to load, the sequence keeps whatever was filled before the
            // failure, and the rest of that sequence stays null.
            in.close();
        } catch (IOException e) {
            System.out.println(name + " sprite not exist!");
        }
    }

    public void release() {
        kinds = null;
        images = null;
        ticks = null;
        frames = null;
    }

    /**
     * Returns -1 for a kind that is not in this sheet.
     */
    public int getSequence(short kind) {
        // Returns the first sequence whose kind matches, in the order the kinds were given to the
        // constructor.
        for (int i = 0; i < count; i++) {
            if (kinds[i] == kind) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the variant unchanged, because the data file stores its animations in the same order
     * as the actions.
     */
    public int getAnimation(int sequence, int variant) {
        return variant;
    }

    public short getTicksPerFrame(int sequence, int animation) {
        return ticks[sequence][animation];
    }

    public int getFrameLimit(int sequence, int animation) {
        // Each frame takes frameFields shorts. For example, 42 shorts give a limit of 3, so valid
        // frame indexes are 0 to 2.
        return frames[sequence][animation].length / frameFields;
    }

    private int field(int sequence, int animation, int frame, int field) {
        // For example, frame 2's body y is at index 2 * 14 + 7 = 35.
        return frames[sequence][animation][frame * frameFields + field];
    }

    public int getBodyX(int sequence, int animation, int frame) {
        return field(sequence, animation, frame, bodyField);
    }

    public int getBodyY(int sequence, int animation, int frame) {
        return field(sequence, animation, frame, bodyField + 1);
    }

    public int getBodyWidth(int sequence, int animation, int frame) {
        return field(sequence, animation, frame, bodyField + 2);
    }

    public int getBodyHeight(int sequence, int animation, int frame) {
        return field(sequence, animation, frame, bodyField + 3);
    }

    public int getAttackX(int sequence, int animation, int frame) {
        return field(sequence, animation, frame, attackField);
    }

    public int getAttackY(int sequence, int animation, int frame) {
        return field(sequence, animation, frame, attackField + 1);
    }

    public int getAttackWidth(int sequence, int animation, int frame) {
        return field(sequence, animation, frame, attackField + 2);
    }

    public int getAttackHeight(int sequence, int animation, int frame) {
        return field(sequence, animation, frame, attackField + 3);
    }

    /**
     * Draws the frame's area of the image with its top left corner at the frame's draw offset
     * from (x, y). The clip is left at that area.
     */
    public void drawFrame(Graphics g, int x, int y, int sequence, int animation, int frame) {
        // The area is drawn relative to the anchor; fields 0 to 3 give the area's position and
        // size in the image.
        int left = x + field(sequence, animation, frame, drawField);
        int top = y + field(sequence, animation, frame, drawField + 1);
        // Drawing the whole image offset by the area's image position, with the clip set to the
        // area's size, shows just that area. For example, area (32, 0, 16, 24), draw offset (-8,
        // -24) and anchor (100, 120) give a clip at (92, 96, 16, 24) and the image drawn at (60,
        // 96), so image pixel (32, 0) lands at (92, 96).
        g.setClip(left, top, field(sequence, animation, frame, 2), field(sequence, animation, frame, 3));
        g.drawImage(images[sequence], left - field(sequence, animation, frame, 0), top - field(sequence, animation, frame, 1), Graphics.TOP | Graphics.LEFT);
    }
}
