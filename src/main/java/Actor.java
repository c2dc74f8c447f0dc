/*
 * Holds one scene object's position, combat stats and animation state, and draws it from a shared
 * SpriteSheet. setKind fills in defaults and per-kind stats. bindSheet looks up the kind's
 * sequence and the animation for the current variant. update turns a tick counter into a frame
 * index and runs the flash and respawn countdown, and paint draws that frame relative to the
 * camera. The box and size getters read the current frame from the sheet through the same
 * sequence, frameCount and frameIndex fields.
 */
import javax.microedition.lcdui.Graphics;

// Represents a game object
public class Actor
{
    // object state constants
    public final static byte INACTIVE = 0;
    public final static byte ACTIVE = 1;
    public final static byte SPAWNED = 2;
    /**
     * The state values are 0, 1, 2 and 4. update keeps running for any state above INACTIVE, so a
     * RESPAWNING actor still counts down its flash timer while paint hides it.
     */
    public final static byte RESPAWNING = 4;

    // variant constants
    public final static byte VARIANT_BEFORE = 0;
    /**
     * The variant is the second key passed to getAnimation, so changing it picks another animation
     * for the same sequence.
     */
    public final static byte VARIANT_DURING = 1;

    //object properties
    public int posX;
    public int posY;
    public int startPosX;
    public int startPosY;
    /**
     * paint subtracts heightOffset from the screen y, and getAttackBox uses its negation as the
     * base y of the attack box.
     */
    public int heightOffset;
    public int startHeightOffset;
    public byte solid;
    public byte speed;
    public byte state;
    public byte direction;
    public byte velocityX;
    public byte velocityY;
    public byte velocityHeight;
    public int maxHealth;
    public int health;
    public byte damage;
    public short shotKind;
    public byte shotInterval;
    /**
     * tick counts updates within the current animation; update divides it by ticksPerFrame, so
     * with 3 ticks per frame, tick 7 shows frame 2.
     */
    public byte tick;
    public short ticksPerFrame;
    public short kind;
    public int frameIndex;
    public int frameLimit;
    public int variant;
    public int flashTimer;
    private int sequence;
    /**
     * frameCount holds what getAnimation returned for the sequence and variant, and is passed back
     * to the sheet with frameIndex in every frame, size and box lookup.
     */
    private int frameCount;
    private int overlaySequence;
    private int overlayFrameCount;
    public boolean invincible;

    // sprite resources
    private SpriteSheet sheet;
    private int[] attackBox;
    private int[] bodyBox;

    /**
     * setKind runs here before any sheet is bound, so its animation lookup is skipped; the two box
     * arrays are allocated once and refilled by each getter call.
     */
    public Actor( short type )
    {
        setKind( type );
        attackBox = new int[4];
        bodyBox = new int[4];
        invincible = false;
    }

    public void release()
    {
        sheet = null;
        attackBox = null;
        bodyBox = null;
    }

    /**
     * Must be called before paint, update, setVariant or any box or size getter, since they all
     * dereference sheet. It also keeps the current position as the start position.
     */
    public void bindSheet( SpriteSheet s )
    {
        sheet = s;
        sequence = sheet.getSequence( kind );
        frameCount = sheet.getAnimation( sequence, variant );
        ticksPerFrame = sheet.getTicksPerFrame( sequence, frameCount );
        frameLimit = sheet.getFrameLimit( sequence, frameCount );
        // Because the start fields copy the current position, posX, posY and heightOffset must be
        // set before binding, as the scene loader does.
        startPosX = posX;
        startPosY = posY;
        startHeightOffset = heightOffset;
    }

    /**
     * Resets counters and stats to defaults, then overrides them per kind. Kinds with no case keep
     * speed 0, damage 0, health -1 and shotKind 0; kind 0 starts with health equal to maxHealth,
     * 16.
     */
    public void setKind( short type )
    {
        kind = type;
        tick = 0;
        frameIndex = 0;
        state = ACTIVE;
        solid = 1;
        speed = 0;
        direction = 3;
        variant = VARIANT_DURING;
        shotKind = 0;
        health = -1;
        damage = 0;
        flashTimer = 0;
        switch ( type )
        {
            case 0:
                speed = 5;
                maxHealth = 16;
                health = maxHealth;
                shotKind = 60;
                shotInterval = 4;
                break;
            case 63:
                damage = 30;
                break;
            case 20:
                shotKind = 61;
                shotInterval = 8;
                break;
            case 22:
                shotKind = 63;
                shotInterval = 10;
                break;
            case 1:
                speed = 1;
                health = 20;
                shotKind = 70;
                shotInterval = 12;
                damage = 1;
                break;
            case 2:
                speed = 3;
                health = 30;
                shotKind = 70;
                shotInterval = 12;
                damage = 1;
                // nextInt() & 1 is 0 or 1, so after the shift direction is either 0 or 2.
                direction = ( byte )( ( Math.abs( GameCanvas.random.nextInt() & 1 ) ) << 1 );
                break;
            case 3:
                speed = 2;
                health = 30;
                shotKind = 70;
                shotInterval = 12;
                damage = 1;
                break;
            case 4:
                speed = 4;
                health = 50;
                shotKind = 73;
                shotInterval = 10;
                damage = 2;
                direction = ( byte )( ( Math.abs( GameCanvas.random.nextInt() & 1 ) ) << 1 );
                break;
            case 60:
                damage = 10;
                break;
            case 61:
                damage = 20;
                break;
            case 70:
                damage = 1;
                break;
            case 71:
                damage = 2;
                break;
            case 73:
                damage = 2;
                break;
            default:
                break;
        }
        // The constructor calls this before a sheet exists, so the animation is only looked up
        // again once bindSheet has run.
        if ( sheet != null )
        {
            sequence = sheet.getSequence( kind );
            frameCount = sheet.getAnimation( sequence, variant );
            ticksPerFrame = sheet.getTicksPerFrame( sequence, frameCount );
            frameLimit = sheet.getFrameLimit( sequence, frameCount );
        }
    }

    public void setVariant( int v )
    {
        variant = v;
        // tick starts at -1 because update increments it before computing the frame, so the next
        // update shows frame 0.
        tick = -1;
        frameIndex = 0;
        frameCount = sheet.getAnimation( sequence, variant );
        ticksPerFrame = sheet.getTicksPerFrame( sequence, frameCount );
        frameLimit = sheet.getFrameLimit( sequence, frameCount );
    }

    /**
     * Returns the shared bodyBox array as x, y, width and height, overwritten by the next call;
     * null means the current frame has no body area.
     */
    public int[] getBodyBox()
    {
        bodyBox[0] = posX + sheet.getBodyX( sequence, frameCount, frameIndex );
        bodyBox[1] = posY + sheet.getBodyY( sequence, frameCount, frameIndex );
        bodyBox[2] = sheet.getBodyWidth( sequence, frameCount, frameIndex );
        bodyBox[3] = sheet.getBodyHeight( sequence, frameCount, frameIndex );

        return ( bodyBox[2] == 0 || bodyBox[3] == 0 ) ? null : bodyBox;
    }

    public int[] getAttackBox()
    {
        attackBox[0] = posX + sheet.getAttackX( sequence, frameCount, frameIndex );
        // Unlike the body box, the y here comes from the negated heightOffset plus the sheet
        // offset, not from posY.
        attackBox[1] = -heightOffset + sheet.getAttackY( sequence, frameCount, frameIndex );
        attackBox[2] = sheet.getAttackWidth( sequence, frameCount, frameIndex );
        attackBox[3] = sheet.getAttackHeight( sequence, frameCount, frameIndex );

        return ( attackBox[2] == 0 || attackBox[3] == 0 ) ? null : attackBox;
    }

    public int getBodyWidth()
    {
        return sheet.getBodyWidth( sequence, frameCount, frameIndex );
    }

    public int getBodyHeight()
    {
        return sheet.getBodyHeight( sequence, frameCount, frameIndex );
    }

    public int getAttackWidth()
    {
        return sheet.getAttackWidth( sequence, frameCount, frameIndex );
    }

    public int getAttackHeight()
    {
        return sheet.getAttackHeight( sequence, frameCount, frameIndex );
    }

    public void paint( Graphics g, int camX, int camY )
    {
        // inactive and respawning actors are not drawn
        if ( state <= INACTIVE || state == RESPAWNING )
        {
            return;
        }

        // flicker when player is invincible
        if ( kind == 0 && flashTimer % 2 == 0 && invincible )
        {
            return;
        }

        sheet.drawFrame( g, posX - camX, posY - camY - heightOffset, sequence, frameCount, frameIndex );

        // kinds 20 to 29 get sequence 82 drawn over them
        if ( kind >= 20 && kind < 30 )
        {
            // The overlay uses the actor's variant and frameIndex, so it stays in step with the
            // main sprite.
            overlaySequence = sheet.getSequence( (short) 82 );
            overlayFrameCount = sheet.getAnimation( overlaySequence, variant );
            sheet.drawFrame( g, posX - camX, posY - camY - heightOffset, overlaySequence, overlayFrameCount, frameIndex );
        }
    }

    public void update()
    {
        if ( state > INACTIVE )
        {
            // invincibility lasts until the flash counter runs out
            if ( flashTimer > 0 )
            {
                flashTimer--;
                // Only kind 0 reacts when the counter reaches zero; other kinds just count down.
                if ( flashTimer == 0 && kind == 0 )
                {
                    if ( state == RESPAWNING )
                    {
                        // restore the player and start a short invincible period
                        flashTimer = 10;
                        invincible = true;
                        health = maxHealth;
                        shotKind = 60;
                        shotInterval = 4;
                        state = ACTIVE;
                        // setVariant leaves tick at -1, and the tick++ below in this same update
                        // brings it to 0.
                        setVariant( VARIANT_BEFORE );
                    }
                    else
                    {
                        invincible = false;
                    }
                }
            }

            // advance frame
            tick++;
            // Integer division: with ticksPerFrame 4, ticks 0 to 3 show frame 0 and ticks 4 to 7
            // show frame 1.
            frameIndex = tick / ticksPerFrame;
            // Reaching frameLimit ends one pass of the animation. A spawned kind from 60 to 79
            // then switches to VARIANT_DURING, and kinds 80 and above deactivate.
            if ( frameIndex >= frameLimit )
            {
                if ( kind >= 60 && kind < 80 )
                {
                    // the spawned state ends with its animation
                    if ( state == SPAWNED )
                    {
                        state = ACTIVE;
                        setVariant( VARIANT_DURING );
                    }
                }
                else if ( kind >= 80 )
                {
                    // a finished effect becomes inactive
                    state = INACTIVE;
                    setVariant( VARIANT_BEFORE );
                }
                else if ( kind == 81 )
                {
                    // a finished effect becomes inactive
                    state = INACTIVE;
                    setVariant( VARIANT_BEFORE );
                }

                // reset to first frame
                tick = 0;
                frameIndex = 0;
            }
        }
    }
}
