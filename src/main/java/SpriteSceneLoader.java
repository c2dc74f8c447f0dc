import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

// Loads and manages sprites and sprite scenes
public final class SpriteSceneLoader
{
    private int dataLength;
    private byte[] data;
    private int readPos;
    private InputStream inputStream;

    public int mapWidth;
    public int tileSize;
    public String[] strings;
    private short flags;
    public short timeLimit;
    private short[][][] frames;
    public int[] frameCols, frameRows;
    private int[] frameRowCounts, frameColCounts;
    private byte[][] auxBytes;
    public int stringCount;
    public int frameTableCount;
    public int formatVersion;
    public int pageCount;
    private int objectCount;
    private SpriteSheet spriteSheet;
    public Actor[] actors;
    public int currentActorIndex = -1;
    private byte readByte()
    {
        return data[ readPos++ ];
    }

    // Read 2 bytes and convert
    private short readShort()
    {
        // Each byte is taken as 0 to 255, and bytes are read low first. Example: 0x34, 0x12 gives
        // 0x1234. Results of 32768 and up wrap negative in the short cast.
        return ( short )( ( ( ( int )data[readPos++] + 256 ) & 255 ) + ( ( ( int )data[readPos++] + 256 ) & 255 ) * ( 255 + 1 ) );
    }

    // Read 4 bytes and convert
    private int readInt()
    {
        // Low byte first. Example: 0, 1, 0, 0 gives 256. With a top byte of 128 or more, int
        // arithmetic wraps and gives the signed 32-bit value.
        return ( ( ( int )data[readPos++] + 256 ) & 255 ) +
                ( ( ( int )data[readPos++] + 256 ) & 255 ) * ( 255 + 1 ) +
                ( ( ( int )data[readPos++] + 256 ) & 255 ) * ( 255 + 1 ) * ( 255 + 1 ) +
                ( ( ( int )data[readPos++] + 256 ) & 255 ) * ( 255 + 1 ) * ( 255 + 1 ) * ( 255 + 1 );
    }

    // Read a string. Strings are always 32 bytes in the data file.
    private String readString()
    {
        // Always consumes exactly 32 bytes. With a terminator at index i, the remaining 31 - i
        // bytes are skipped; with none, all 32 bytes become the string.
        byte[] temp = new byte[32];

        int index = 0;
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

    /**
     * Fields are read strictly in file order, so no section can be reordered or skipped without
     * shifting every later read.
     */
    private void parse()
    {
        // read header
        formatVersion = ( int )readInt();
        mapWidth = ( int )readInt();
        tileSize = ( int )readByte();
        pageCount = ( int )readByte();

        // read flags
        flags = readShort();

        // no. of sets of tile identifiers
        frameTableCount = 0;
        // One table per set bit among the low four flags. Tables are stored consecutively, so
        // flags 0b1010 give tables 0 and 1, not 1 and 3.
        if ( ( flags & 1 ) == 1 )
        {
            frameTableCount++;
        }
        if ( ( flags & 2 ) == 2 )
        {
            frameTableCount++;
        }
        if ( ( flags & 4 ) == 4 )
        {
            frameTableCount++;
        }
        if ( ( flags & 8 ) == 8 )
        {
            frameTableCount++;
        }

        // read strings from file
        stringCount = readInt();
        strings = new String[stringCount];
        for ( int j = 0; j < stringCount; j++ )
        {
            strings[j] = readString();
        }

        timeLimit = readShort();

        // read tile identifiers
        if ( ( flags & 15 ) != 0 )
        {
            frames = new short[frameTableCount][][];
            frameRowCounts = new int[frameTableCount];
            frameColCounts = new int[frameTableCount];

            frameCols = new int[frameTableCount];
            frameRows = new int[frameTableCount];

            for ( int i = 0; i < frameTableCount; i++ )
            {

                // read dimensions
                frameCols[i] = readInt();
                frameRows[i] = ( int )readInt();
                // set dimensions and allocate memory
                frames[i] = new short[frameCols[i]][frameRows[i]];

                // read tile identifiers
                for ( int y = 0; y < frameRows[i]; y++ )
                {
                    for ( int x = 0; x < frameCols[i]; x++ )
                    {
                        frames[i][x][y] = ( short )readShort();
                    }
                }
            }
        }

        // read one flag byte per tile of the first table
        if ( ( flags & 32 ) == 32 )
        {

            // Sized from table 0, so flag 32 needs at least one tile table.
            auxBytes = new byte[frameCols[0]][frameRows[0]];

            for ( int y = 0; y < frameRows[0]; y++ )
            {
                for ( int x = 0; x < frameCols[0]; x++ )
                {
                    auxBytes[x][y] = ( byte )readByte();
                }

                // Rows are padded to formatVersion / tileSize entries. Example: 640 / 16 = 40, so
                // a 30-column table skips 10 bytes after each row.
                readPos += formatVersion / tileSize - frameCols[0];
            }
        }

        // read scene objects
        if ( ( flags & 16 ) == 16 )
        {
            parseActors();
        }
    }

    public SpriteSceneLoader( String uri )
    {
        try
        {
            // The resource length is unknown, so the first pass only counts bytes. The stream is
            // then reopened to read from the start.
            inputStream = getClass().getResourceAsStream( ( new StringBuffer() ).append( uri ).
                    append( ".sce" ).toString() );

            dataLength = 0;
            // get length
            while ( inputStream.read() != -1 )
            {
                dataLength++;
            }

            // close and reopen the stream so the position resets
            inputStream.close();
            inputStream = getClass().getResourceAsStream( ( new StringBuffer() ).append( uri ).
                    append( ".sce" ).toString() );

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
            System.out.println( ( new StringBuffer() ).append( uri ).append( ".sce not exist!" ).toString() );
            return;
        }
        readPos = 0;
        parse();
        // memory management
        data = null;
    }

    public void release()
    {
        strings = null;
        frames = null;
        frameCols = null;
        frameRows = null;
        frameRowCounts = null;
        frameColCounts = null;
        auxBytes = null;
        if ( actors != null )
        {
            // Walks the full objectCount + 40 array. Slots left unused by action objects are null,
            // hence the check.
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
        actorPositions = null;
        actorKinds = null;
        actorFlags = null;
        if ( specialActor != null )
        {
            specialActor.release();
        }
        specialActor = null;
        if ( spriteSheet != null )
        {
            spriteSheet.release();
            spriteSheet = null;
        }
    }

    /**
     * Coordinates wrap modulo the table size, so the map repeats. Negative coordinates give a
     * negative remainder and an index exception.
     */
    public short getTileValue( int index, int x, int y )
    {
        return frames[index][x % frameCols[index]][y % frameRows[index]];
    }

    public byte getAuxByte( int x, int y )
    {
        // get flag
        return auxBytes[ x % frameCols[0]][y % frameRows[0]];
    }

    /**
     * Unlike getAuxByte, coordinates are not wrapped, so they must already lie within table 0.
     */
    public void setAuxByte( int x, int y, int value )
    {
        auxBytes[x][y] = ( byte )value;
    }

    public int actionCount;
    public int actorSlots;

    public int[] actorPositions;
    public short[] actorKinds;
    public int[] actorFlags;
    public Actor specialActor;

    /**
     * Objects with kind 100 or more are actions, kept in three parallel arrays of 10. All other
     * objects become actors.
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
        actorPositions = new int[10];
        actorKinds = new short[10];
        actorFlags = new int[10];

        actionCount = 0;
        actorSlots = 0;
        int k;
        // read objects
        for ( int i = 0; i < objectCount; i++ )
        {
            short skip;
            int kind = readShort();
            if ( kind >= 100 )
            {
                // read action
                actorKinds[actorSlots] = ( short )kind;
                actorPositions[actorSlots] = readInt();
                readPos += 40;

                // read properties
                int propCount = readInt();
                for ( int j = 0; j < propCount; j++ )
                {
                    // The action's kind is already stored, so reusing kind here does not change
                    // it.
                    kind = readShort();
                    switch ( readShort() )
                    {
                        case PROP_STEP:
                            actorFlags[actorSlots] = readInt();
                            break;
                        default:
                            // Other properties are skipped by the width of their declared type,
                            // which kind now holds.
                            switch ( kind )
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
                actorSlots++;
            }
            else
            {
                int index = 0;

                // longTermKinds collects each distinct actor kind once; it is the list handed to
                // SpriteSheet.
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
                    if ( index == longTermCount )
                    {
                        longTermKinds[longTermCount] = ( short )kind;
                        longTermCount++;
                    }
                }

                // read actor
                actors[actionCount] = new Actor( ( short )kind );
                actors[actionCount].posX = readInt();
                actors[actionCount].posY = readInt();
                actors[actionCount].direction = readByte();
                // Three bytes follow direction in the record, then a 32-byte name.
                readPos += 3;

                readPos += 32;	// name
                // read properties
                int propCount = readInt();
                for ( int j = 0; j < propCount; j++ )
                {
                    skip = readShort();
                    short intProp = readShort();
                    switch ( intProp )
                    {
                        // These two read a fixed width, a byte and an int, whatever type the file
                        // declares for them.
                        case PROP_IGNORECLIP:
                            actors[actionCount].solid = readByte();
                            break;
                        case PROP_TOPOFFSET:
                            actors[actionCount].heightOffset = readInt();
                            break;
                        default:
                            // Unknown properties are skipped by the width of their declared type;
                            // an unlisted type skips nothing.
                            switch ( skip )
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
                actionCount++;
            } // kind >= 100
        } // for obj count
        // reserve inactive actors of kind 80 and kind 60

        for ( int i = actionCount; i < actionCount + 20; i++ )
        {
            actors[i] = new Actor( ( short )80 );
            actors[i].state = Actor.INACTIVE;
            actors[i].solid = 1;
        }
        for ( int i = actionCount + 20; i < actionCount + 20 + 20; i++ )
        {
            actors[i] = new Actor( ( short )60 );
            actors[i].state = Actor.INACTIVE;
            actors[i].solid = 1;
        }
        Actor temp;
        // positions in actor list
        for ( int i = 0; i < actionCount - 1; i++ )
        {
            k = i + 1;

            for ( int j = k; j < actionCount; j++ )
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

        // The three action arrays are parallel, so every swap must move all three together.
        for ( int i = 0; i < actorSlots - 1; i++ )
        {
            k = i + 1;
            for ( int j = k; j < actorSlots; j++ )
            {
                if ( actorPositions[i] > actorPositions[j] )
                {
                    temp_pos = actorPositions[i];
                    actorPositions[i] = actorPositions[j];
                    actorPositions[j] = temp_pos;

                    temp_kind = actorKinds[i];
                    actorKinds[i] = actorKinds[j];
                    actorKinds[j] = ( short )temp_kind;

                    temp_flag = actorFlags[i];
                    actorFlags[i] = actorFlags[j];
                    actorFlags[j] = temp_flag;
                }
            }
        }

        // Kind 0 is the one whose index is kept; if several exist the last wins, and with none
        // currentActorIndex stays -1.
        for ( int i = 0; i < actionCount; i++ )
        {
            if ( actors[i].kind == 0 )
            {
                currentActorIndex = i;
                actors[i].direction = 1;
            }
        }

        int baseTypeIndex;
        for ( int i = 0; i < GameConstants.tileIds.length; i++ )
        {
            baseTypeIndex = GameConstants.tileIds[i];
            if ( baseTypeIndex >= 60 && baseTypeIndex < 100 )
            {
                longTermKinds[longTermCount] = ( short )GameConstants.tileIds[i];
                longTermCount++;
            }
        }

        // setup special actor
        specialActor = new Actor( ( short )81 );
        specialActor.state = Actor.INACTIVE;
        specialActor.posX = 64;
        specialActor.posY = 64;
        specialActor.heightOffset = 0;

        // load unique character sprites
        System.gc();

        spriteSheet = new SpriteSheet( longTermCount, longTermKinds );

        // Binding comes after sorting and covers every slot up to actionCount + 40, so each sorted
        // and pooled actor has a sheet before paint or update.
        for ( int i = 0; i < actionCount + 20 + 20; i++ )
        {
            actors[i].bindSheet( spriteSheet );
        }
        specialActor.bindSheet( spriteSheet );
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
