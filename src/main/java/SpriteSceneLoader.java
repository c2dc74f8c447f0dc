/*
 * Reads a binary scene resource named after the uri plus ".sce" fully into memory, then parses it
 * in order: a little-endian header, tile image names, a time limit, up to four tile layers, an
 * optional per-tile byte table and the object records. Object records with kind 100 or more become
 * action entries in three parallel arrays, and the rest become Actors; both lists are sorted by x
 * position. Forty inactive pooled actors follow the parsed ones. One SpriteSheet is built from the
 * distinct kinds and bound to every actor and the bomb actor. The byte buffer is dropped after
 * parsing, and release frees the rest.
 */
import java.io.DataInputStream;
import java.io.InputStream;

// Loads and manages sprites and sprite scenes
public final class SpriteSceneLoader
{
    private int dataLength;
    /**
     * The whole file; readPos is the cursor all read methods advance, and the buffer is set to
     * null once parse finishes.
     */
    private byte[] data;
    private int readPos;
    private InputStream inputStream;

    public int mapHeight;
    public int tileWidth;
    public String[] tileImageNames;
    /**
     * Bits 1, 2, 4 and 8 each add one tile layer, 16 means object records follow, and 32 means a
     * per-tile byte table follows the layers.
     */
    private short flags;
    public short timeLimit;
    /**
     * Indexed as [layer][x][y].
     */
    private short[][][] layers;
    public int[] layerCols, layerRows;
    private int[] layerRowCounts, layerColCounts;
    private byte[][] auxBytes;
    public int tileImageCount;
    public int layerCount;
    public int mapWidth;
    public int tileHeight;
    private int objectCount;
    private SpriteSheet spriteSheet;
    public Actor[] actors;
    /**
     * After parsing, this holds the sorted index of the last kind-0 actor, or -1 if there is none.
     */
    public int currentActorIndex = -1;
    private byte readByte()
    {
        return data[ readPos++ ];
    }

    // Read 2 bytes and convert
    private short readShort()
    {
        // Little-endian: (b + 256) & 255 turns a signed byte into 0 to 255, so bytes 0x34 then
        // 0x12 give 0x1234; the cast wraps 0xFFFF to -1.
        return ( short )( ( ( data[readPos++] + 256 ) & 255 ) + ( ( data[readPos++] + 256 ) & 255 ) * 256 );
    }

    // Read 4 bytes and convert
    private int readInt()
    {
        // Four little-endian bytes: 1,0,0,0 gives 1 and 0,1,0,0 gives 256; a top byte above 127
        // overflows the int to a negative value.
        return ( ( data[readPos++] + 256 ) & 255 ) +
                ( ( data[readPos++] + 256 ) & 255 ) * 256 +
                ( ( data[readPos++] + 256 ) & 255 ) * 256 * 256 +
                ( ( data[readPos++] + 256 ) & 255 ) * 256 * 256 * 256;
    }

    // Read a string. Strings are always 32 bytes in the data file.
    private String readString()
    {
        byte[] temp = new byte[32];

        int index = 0;
        // Each string uses exactly 32 bytes: a zero at index 5 reads 6 bytes and skips 26, and
        // with no zero the loop reads all 32 and index ends at 32.
        for ( index = 0; index < temp.length; index++ )
        {
            temp[index] = readByte();
            // look for null byte
            if ( temp[index] == 0 )
            {
                // skip the rest of the unused bytes
                readPos += 31 - index;
                break;
            }
        }

        String s = new String( temp, 0, index );

        // memory management
        temp = null;

        return s;
    }

    private void parse()
    {
        // read header
        mapWidth = readInt();
        mapHeight = readInt();
        // readByte is signed, so the widths are widened from a byte.
        tileWidth = readByte();
        tileHeight = readByte();

        // read flags
        flags = readShort();

        // no. of sets of tile identifiers
        layerCount = 0;
        // layerCount is the number of set bits among the four lowest flag bits.
        if ( ( flags & 1 ) == 1 )
        {
            layerCount++;
        }
        if ( ( flags & 2 ) == 2 )
        {
            layerCount++;
        }
        if ( ( flags & 4 ) == 4 )
        {
            layerCount++;
        }
        if ( ( flags & 8 ) == 8 )
        {
            layerCount++;
        }

        // read the tile image names from file
        tileImageCount = readInt();
        tileImageNames = new String[tileImageCount];
        for ( int j = 0; j < tileImageCount; j++ )
        {
            tileImageNames[j] = readString();
        }

        timeLimit = readShort();

        // read tile identifiers
        if ( ( flags & 15 ) != 0 )
        {
            // Layers are read in file order, one per set bit; which bit a layer came from is not
            // kept.
            layers = new short[layerCount][][];
            layerRowCounts = new int[layerCount];
            layerColCounts = new int[layerCount];

            layerCols = new int[layerCount];
            layerRows = new int[layerCount];

            for ( int i = 0; i < layerCount; i++ )
            {

                // read dimensions
                layerCols[i] = readInt();
                layerRows[i] = readInt();
                // set dimensions and allocate memory
                layers[i] = new short[layerCols[i]][layerRows[i]];

                // read tile identifiers
                for ( int y = 0; y < layerRows[i]; y++ )
                {
                    for ( int x = 0; x < layerCols[i]; x++ )
                    {
                        layers[i][x][y] = readShort();
                    }
                }
            }
        }

        // read one flag byte per tile of the first table
        if ( ( flags & 32 ) == 32 )
        {

            // The table takes its size from layer 0, so it is only read when at least one layer
            // bit is also set.
            auxBytes = new byte[layerCols[0]][layerRows[0]];

            for ( int y = 0; y < layerRows[0]; y++ )
            {
                for ( int x = 0; x < layerCols[0]; x++ )
                {
                    auxBytes[x][y] = readByte();
                }

                // Rows are padded to mapWidth / tileWidth entries. Example: 640 / 16 = 40, so
                // a 30-column table skips 10 bytes after each row.
                readPos += mapWidth / tileWidth - layerCols[0];
            }
        }

        // read scene objects
        if ( ( flags & 16 ) == 16 )
        {
            parseActors();
        }
    }

    /**
     * Reads the resource twice: once byte by byte to count its length, then again into a buffer of
     * exactly that size.
     */
    public SpriteSceneLoader( String uri )
    {
        try
        {
            inputStream = getClass().getResourceAsStream( uri + ".sce" );

            dataLength = 0;
            // get length
            while ( inputStream.read() != -1 )
            {
                dataLength++;
            }

            // close and reopen the stream so the position resets
            inputStream.close();
            inputStream = getClass().getResourceAsStream( uri + ".sce" );

            // allocate storage and read data from file
            data = new byte[dataLength];
            // One read may return fewer bytes than asked for, so read until the buffer is full.
            new DataInputStream( inputStream ).readFully( data );
            inputStream.close();
        }
        catch ( Exception e )
        {
            // A missing resource arrives here as a null stream. On this path nothing is parsed,
            // and every table and actor field keeps its default null or 0.
            System.out.println( uri + ".sce not exist!" );
            return;
        }
        // Parsing starts at byte 0 of the buffer filled above.
        readPos = 0;
        parse();
        // memory management
        data = null;
    }

    /**
     * The loop bound equals the length of actors; slots after actorCount + 40 were never filled
     * when action records took some of the objectCount, hence the null check.
     */
    public void release()
    {
        tileImageNames = null;
        layers = null;
        layerCols = null;
        layerRows = null;
        layerRowCounts = null;
        layerColCounts = null;
        auxBytes = null;
        if ( actors != null )
        {
            for ( int i = 0; i < objectCount + 20 + 20; i++ )
            {
                if ( actors[i] != null )
                {
                    actors[i].release();
                    actors[i] = null;
                }
            }
            actors = null;
        }
        actionPositions = null;
        actionKinds = null;
        actionValues = null;
        if ( bombActor != null )
        {
            bombActor.release();
        }
        bombActor = null;
        if ( spriteSheet != null )
        {
            spriteSheet.release();
            spriteSheet = null;
        }
    }

    /**
     * Coordinates wrap modulo the layer size, so the layer repeats: with 30 columns, x = 31 reads
     * column 1.
     */
    public short getTileValue( int index, int x, int y )
    {
        return layers[index][x % layerCols[index]][y % layerRows[index]];
    }

    public byte getAuxByte( int x, int y )
    {
        // get flag
        return auxBytes[ x % layerCols[0]][y % layerRows[0]];
    }

    /**
     * Unlike getAuxByte, this does not wrap the coordinates.
     */
    public void setAuxByte( int x, int y, int value )
    {
        auxBytes[x][y] = ( byte )value;
    }

    public int actorCount;
    public int actionCount;

    public int[] actionPositions;
    public short[] actionKinds;
    public int[] actionValues;
    public Actor bombActor;

    /**
     * Reads objectCount records, each starting with a kind short. The actors array leaves room for
     * 40 pooled actors after the parsed ones, while the action arrays hold 10 entries.
     */
    private void parseActors()
    {
        objectCount = readInt();

        // actors array
        actors = new Actor[objectCount + 20 + 20];
        // long term kinds array
        int longTermCount = 0;
        short[] longTermKinds = new short[objectCount];
        // actions array
        actionPositions = new int[10];
        actionKinds = new short[10];
        actionValues = new int[10];

        actorCount = 0;
        actionCount = 0;
        // read objects
        for ( int i = 0; i < objectCount; i++ )
        {
            short propType;
            int kind = readShort();
            // An action record is the kind, an int position, 40 skipped bytes, then properties.
            if ( kind >= 100 )
            {
                // read action
                actionKinds[actionCount] = ( short )kind;
                actionPositions[actionCount] = readInt();
                readPos += 40;

                // read properties
                int propCount = readInt();
                for ( int j = 0; j < propCount; j++ )
                {
                    propType = readShort();
                    // Each property is a type short, an id short, then a value; for actions only
                    // PROP_STEP is kept, and a later one overwrites an earlier one.
                    switch ( readShort() )
                    {
                        case PROP_STEP:
                            actionValues[actionCount] = readInt();
                            break;
                        default:
                            // Other properties are skipped by the width of their declared type.
                            switch ( propType )
                            {
                                case PROPTYPE_BYTE:
                                    readPos++;
                                    break;
                                case PROPTYPE_SHORT:
                                    readPos += 2;
                                    break;
                                case PROPTYPE_INT:
                                    readPos += 4;
                                    break;
                                case PROPTYPE_STRING:
                                    readPos += 32;
                                    break;
                            }
                            break;
                    }
                } // for properties
                actionCount++;
            }
            else
            {
                int index = 0;

                // longTermKinds collects each distinct actor kind once, in order of first
                // appearance, by linear search.
                if ( longTermCount == 0 )
                {
                    longTermKinds[longTermCount] = ( short )kind;
                    longTermCount++;
                }
                else
                {
                    while ( kind != longTermKinds[index] )
                    {
                        index++;
                        if ( index == longTermCount )
                        {
                            break;
                        }
                    }
                    // The search stopped without a match, so the kind is appended.
                    if ( index == longTermCount )
                    {
                        longTermKinds[longTermCount] = ( short )kind;
                        longTermCount++;
                    }
                }

                // read actor
                actors[actorCount] = new Actor( ( short )kind );
                actors[actorCount].posX = readInt();
                actors[actorCount].posY = readInt();
                actors[actorCount].direction = readByte();
                // Three bytes follow direction in the record, then a 32-byte name.
                readPos += 3;

                readPos += 32;	// name
                // read properties
                int propCount = readInt();
                for ( int j = 0; j < propCount; j++ )
                {
                    propType = readShort();
                    switch ( readShort() )
                    {
                        case PROP_IGNORECLIP:
                            // PROP_IGNORECLIP overwrites the default solid value of 1, and
                            // PROP_TOPOFFSET sets the height offset.
                            actors[actorCount].solid = readByte();
                            break;
                        case PROP_TOPOFFSET:
                            actors[actorCount].heightOffset = readInt();
                            break;
                        default:
                            switch ( propType )
                            {
                                case PROPTYPE_BYTE:
                                    readPos++;
                                    break;
                                case PROPTYPE_SHORT:
                                    readPos += 2;
                                    break;
                                case PROPTYPE_INT:
                                    readPos += 4;
                                    break;
                                case PROPTYPE_STRING:
                                    readPos += 32;
                                    break;
                            }
                            break;
                    } // switch int prop
                } // for properties
                actorCount++;
            } // kind >= 100
        } // for obj count
        // reserve inactive actors of kind 80 and kind 60

        for ( int i = actorCount; i < actorCount + 20; i++ )
        {
            actors[i] = new Actor( ( short )80 );
            actors[i].state = Actor.INACTIVE;
            actors[i].solid = 1;
        }
        for ( int i = actorCount + 20; i < actorCount + 20 + 20; i++ )
        {
            actors[i] = new Actor( ( short )60 );
            actors[i].state = Actor.INACTIVE;
            actors[i].solid = 1;
        }
        Actor temp;
        // positions in actor list
        for ( int i = 0; i < actorCount - 1; i++ )
        {
            for ( int j = i + 1; j < actorCount; j++ )
            {
                if ( actors[i].posX > actors[j].posX )
                {
                    temp = actors[i];
                    actors[i] = actors[j];
                    actors[j] = temp;
                }
            }
        }
        temp = null;
        // positions in actions list
        int temp_pos;
        short temp_kind;
        int temp_flag;

        // Sorts actions by position, swapping all three arrays together so each entry's position,
        // kind and value stay aligned.
        for ( int i = 0; i < actionCount - 1; i++ )
        {
            for ( int j = i + 1; j < actionCount; j++ )
            {
                if ( actionPositions[i] > actionPositions[j] )
                {
                    temp_pos = actionPositions[i];
                    actionPositions[i] = actionPositions[j];
                    actionPositions[j] = temp_pos;

                    temp_kind = actionKinds[i];
                    actionKinds[i] = actionKinds[j];
                    actionKinds[j] = temp_kind;

                    temp_flag = actionValues[i];
                    actionValues[i] = actionValues[j];
                    actionValues[j] = temp_flag;
                }
            }
        }

        for ( int i = 0; i < actorCount; i++ )
        {
            // The player's direction is set to 1; if several kind-0 actors exist, the last one in
            // sorted order becomes current.
            if ( actors[i].kind == 0 )
            {
                currentActorIndex = i;
                actors[i].direction = 1;
            }
        }

        for ( int i = 0; i < GameConstants.spriteKinds.length; i++ )
        {
            // Kinds from 60 to 99 listed in GameConstants.spriteKinds are appended to the actor
            // kinds.
            if ( GameConstants.spriteKinds[i] >= 60 && GameConstants.spriteKinds[i] < 100 )
            {
                longTermKinds[longTermCount] = GameConstants.spriteKinds[i];
                longTermCount++;
            }
        }

        // setup bomb actor
        bombActor = new Actor( ( short )81 );
        bombActor.state = Actor.INACTIVE;
        bombActor.posX = 64;
        bombActor.posY = 64;
        bombActor.heightOffset = 0;

        // load unique character sprites
        System.gc();

        // The sheet is given the collected kind list and its count.
        spriteSheet = new SpriteSheet( longTermCount, longTermKinds );

        // Binding comes after sorting and covers every slot up to actorCount + 40, so each sorted
        // and pooled actor has a sheet before paint or update.
        for ( int i = 0; i < actorCount + 20 + 20; i++ )
        {
            actors[i].bindSheet( spriteSheet );
        }
        bombActor.bindSheet( spriteSheet );
        longTermKinds = null;
    }
    // scene properties
    public final static short PROP_IGNORECLIP = -19488;
    public final static short PROP_TOPOFFSET = -5387;
    public final static short PROP_STEP = 4010;
    // scene property types
    public final static short PROPTYPE_BYTE = 0;
    public final static short PROPTYPE_SHORT = 1;
    public final static short PROPTYPE_INT = 2;
    public final static short PROPTYPE_STRING = 3;
}
