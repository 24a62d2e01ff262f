/*
 * Runs a tile-maze game screen: it loads images at construction, builds each level from a binary
 * map resource plus LevelData entries, advances play in update and draws it in paint. Positions
 * are kept in world units of 8 per tile while the screen draws 24 pixels per tile, so paint scales
 * them by 3. The player moves 2 units per step through tryStep, which asks checkTile about every
 * tile the 8-unit square would cover; monsters move through tryMoveMonster and canStep. The int
 * state field sequences the screen: 10 splash, 6 level-start transition, 2 running, 3 paused, and
 * update runs gameplay only in state 2. loadSounds registers the four tone sequences under the
 * names that update and checkTile pass to playTone.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseCanvas
{

    // direction lookup tables, indexed by direction index
    private int[] turnLeftTable  = { 3, 2, 0, 1 };
    private int[] turnRightTable = { 1, 0, 3, 2 };
    private int[] reverseTable   = { 2, 3, 1, 0 };

    /**
     * Tone sequences filled by buildSounds and registered by loadSounds; null until buildSounds
     * runs.
     */
    public byte[] gameWinSound    = null;
    public byte[] pickUpSound     = null;
    public byte[] gameLoseSound   = null;
    public byte[] playerDieSound = null;

    /**
     * Text drawn above the dashboard for 10 seconds after messageTime; checkTile sets it on
     * pickups and update sets it when time runs out.
     */
    private String statusMessage  = new String( "" );
    private Font hudFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );

    // transient state
    private boolean levelTitlePending = false;

    /**
     * Map read by loadMap, indexed [column][row]; each int is a tile value whose bits checkTile
     * and hasFlag test.
     */
    private int[][]          mapData;

    /**
     * Built anew for each level from mapData; its tileIndices grid is the live map that pickups,
     * doors and boxes rewrite, and 1 is the value every cleared tile is given.
     */
    private TileMap          tileMap;

    /**
     * Player start position in world units, restored after each death animation.
     */
    private int[]  spawnPos       = new int[2];
    private GameState player = new GameState();
    /**
     * Cleared when the 2-second splash in state 10 hands over to the menu.
     */
    private boolean splashShowing = true;

    /**
     * blocks holds the level entries left after collectItems moves monsters into monsters and kind
     * 38 boxes into boxes; all three are emptied and refilled per level.
     */
    private Vector blocks = new Vector();
    private Vector monsters = new Vector();
    private Vector boxes = new Vector();
    /**
     * Set by checkTile when the player steps onto the exit with enough chips; update then advances
     * the level.
     */
    private boolean levelWon      = false;
    /**
     * True while a forced floor or ice carries the player. Key input is ignored and the floor in
     * specialFloor steers the player until this clears.
     */
    private boolean moving        = false;
    /**
     * True from a fatal hit until the death animation ends, so a second death is not counted while
     * the first plays.
     */
    private boolean playerDying   = false;
    /**
     * Tile value of the special floor under the player, or -1 for none. Water sets it in checkTile
     * and tryStep clears it on leaving water; forced floors and ice set it and update's switch
     * reads it while moving.
     */
    private int     specialFloor  = -1;

    /**
     * Time statusMessage was set; while it is still 0, paint draws no status message.
     */
    private long            messageTime;

    private long            elapsedOffset = 0;
    private long            levelStartTime = 0;

    private Vector messages = new Vector();

    /**
     * Timestamps in milliseconds. resumeGame shifts lastPlayerMove and lastSecondTick by the
     * paused time, so a pause neither triggers an early step nor eats seconds.
     */
    private long            lastPlayerMove;
    private long            lastSplashTime;
    private long            lastSecondTick;
    /**
     * Time of the last death-animation frame change; frames advance every 500 ms.
     */
    private long            deathTime;
    private long            pausedAt;
    private long            pauseDuration;
    /**
     * Pixel size of the map area; layout keeps a 24-pixel strip on the right and bottom for the
     * dashboard.
     */
    private int             mapAreaWidth;
    private int             mapAreaHeight;
    /**
     * Whole tiles that fit in the map area, recomputed by layout.
     */
    private byte            viewTilesX    = 7;
    private byte            viewTilesY    = 7;

    /**
     * pendingDir is the key held down and repeats on each player tick; nextDir is a one-shot copy
     * so a tap moves once even if released before the tick. -1 means none.
     */
    private int             pendingDir    = -1;


    private int             nextDir       = -1;

    /**
     * Top-left view tile computed in startLevel, centred on the player and clamped to the map.
     */
    private int             viewTileX;

    private int             viewTileY;
    /**
     * Chips the exit and socket need; the dashboard shows requiredChips minus player.chips.
     */
    private int             requiredChips;
    /**
     * Seconds left, decremented once a second in update; dropping below 0 ends the game.
     */
    private int             timeLeft;
    /**
     * animFrame toggles between 0 and 1 on every tryStep; walkFrame picks the player sprite
     * column, two per direction (direction index * 2 + animFrame); deathFrame indexes dieImages.
     */
    private int             animFrame;
    /**
     * Counts through 0 to 4 and wraps while spawn protection lasts, and returns to -1 when it
     * ends.
     */
    private int             blinkFrame    = -1;
    private int             walkFrame;
    private int             deathFrame;

    private Image           brickImage, clockImage, chipImage, monsterImage, digitImage, walkImage, swimImage;
    private Image           itemImage, healthImage, tileImage;
    private Image[]          dieImages    = new Image[ 3 ];

    /**
     * Scratch cells: tempBlock holds the candidate square in tryStep and tryMoveMonster, and
     * currentBlock is the box or entry being checked or drawn. They are overwritten on each use.
     */
    public Cell tempBlock = new Cell();
    public Cell probeBlock = new Cell();
    public Cell currentBlock;

    /**
     * Unit step vectors by direction index: 0 down (y grows), 1 up, 2 left, 3 right. Every step
     * multiplies one by 2 world units.
     */
    private static final int[][] DIRECTIONS = { { 0, 1 }, { 0, -1 }, { -1, 0 }, { 1, 0 } };

    /**
     * Used as the starting life count: onCommand sets it and beginLevel copies it into
     * player.lives.
     */
    public int startLevel = 1;

    public GameScreen() 
    {
        super();
        // State 10 makes paint draw the splash and update hand over to the menu after 2 seconds.
        state = 10;

        // All game images come from one resource bundle keyed by file name; a key missing from the
        // Hashtable leaves that field null.
        Hashtable images = loadResources( this, "images.res", "" );

        brickImage = ( Image ) images.get( "BrickWall.png" );
        clockImage = ( Image ) images.get( "Clock.png" );
        chipImage = ( Image ) images.get( "DIChip.png" );
        monsterImage = ( Image ) images.get( "Monster.png" );
        digitImage = ( Image ) images.get( "Digit.png" );
        walkImage = ( Image ) images.get("PlayerWalk.png");
        swimImage = ( Image ) images.get("PlayerSwim.png");
        tileImage = ( Image ) images.get("MapTile.png");
        itemImage = ( Image ) images.get("DisplayItem.png");
        healthImage = ( Image ) images.get( "Health.png");

        dieImages[ 0 ] = ( Image ) images.get( "PlayerDie1.png" );
        dieImages[ 1 ] = ( Image ) images.get( "PlayerDie2.png" );
        dieImages[ 2 ] = ( Image ) images.get( "PlayerDie2.png" );

        preloaded.addElement( tileImage );
        preloaded.addElement( monsterImage );

        helpText =
        "<p>Game play<br>"+ 
        "Maneuver abel through the many mazes collecting cheese as to go along as fast as you can." + 
        " Avoid being captured or attacked by the various creatures." +
        " Once all cheeses are collected proceed to the socket and the exit mouse hole to continue.</p>" + 

        "<p>Navigation  controls<br>"+
        "4/<- moves player to the left<br>" +
        "6/-> moves player to the right<br>" + 
        "2/v moves player down<br>" + 
        "8 / ^ moves player up<br>" +
        "5 /call button/fire button fires weapon on target" + 
        " right function key pauses game and returns to main menu.</p>" + 

        "<p>Items & monsters<br>" + 
        "<img>0.2.24</img> Cheese are to be collected to move one.<br>" +
        "<img>0.3.24</img> Red key to open red door.<br>" +
        "<img>0.4.24</img> Blue key to open blue door.<br>" +
        "<img>0.5.24</img> Green key to open green door.<br>" + 
        "<img>0.6.24</img> Yellow key to open yellow door.<br>" + 
        "<img>0.7.24</img> Fire boots to walk on fire.<br>" + 
        "<img>0.8.24</img> Ice boots to walk on ice without slipping.<br>" +
        "<img>0.9.24</img> Flippers to swim in water without drowning.<br>" +
        "<img>0.10.24</img> Anti-Force boots to walk on forced floor without being moved by force.<br>" +
        "<img>1.0.24</img> Bombs just stay at in a single position<br>" + 
        "<img>1.2.24</img> Mouse trap steals all player inventory items.<br>" + 
        "<img>1.3.24</img> Cockroaches.<br>" + 
        "<img>1.5.24</img> Watch out for the kitten.<br>" + 
        "<img>1.7.24</img> Fireball monster.<br>" + 
        "<img>1.9.24</img> Sparks monster.<br>" + 
        "<img>1.11.24</img> Pinkball monster.</p>" + 

        "<p>Doors & Floors<br>"+
        "<img>0.11.24</img> Exit door.<br>" + 
        "<img>0.12.24</img> Socket to deposit cheese collected.<br>" + 
        "<img>0.13.24</img> Blue door.<br>" + 
        "<img>0.14.24</img> Red door.<br>" + 
        "<img>0.15.24</img> Green door.<br>" + 
        "<img>0.16.24</img> Yellow door.<br>" + 
        "<img>0.17.24</img> Water floor, need flippers to move, without flippers player will drown.<br>" +
        "<img>0.18.24</img> Fire floor, need fire boots to move, without boots player will burn.<br>" +
        "<img>0.19.24</img> Dirt floor, player is able to walk on this but monster can not.<br>" + 
        "<img>0.20.24</img> Gravel floor, player is able to walk on this but monster can not.<br>" + 
        "<img>0.21.24</img> Forced floor, needs anti-force boots to move, without player will be pushed in the direction of the floor.<br>" +
        "<img>0.25.24</img> Ice floor, need ice boots to move, without boots player will skid according to direction of floor.</p>" + 

        "<p>About<br>"+
        "Common Version: R_1.20.0<br>"+
        "Game Version:R_2.2.0</p>";

        // Ten levels; update ends the game when the level index reaches 10.
        levelCount = 10;
    }

    public void layout( Viewport v )
    {
        super.layout( v );

        // Recompute view tile counts based on actual viewport
        viewTilesX = (byte)( width / 24 - 1 );
        // With the line above, a 240 x 320 viewport gives 240/24 - 1 = 9 tiles across and 320/24 -
        // 1 = 12 down; the minus one leaves a tile for the dashboard.
        viewTilesY = (byte)( height / 24 - 1 );
        // In the same example the map area is 240 - 24 = 216 by 320 - 24 = 296 pixels.
        mapAreaWidth = width - 24;
        mapAreaHeight = height - 24;
        
        // The 2-second splash timer in update counts from here.
        lastSplashTime = System.currentTimeMillis();

    }

    public void pauseGame() 
    {
        // Only a running game (state 2) can pause; state 3 is what resumeGame checks for, and
        // pausedAt lets it shift the timers.
        if ( state == 2 ) 
        {
            state = 3;
            pausedAt = System.currentTimeMillis();
            onPause();
            visible = false;
            active = false;
            // The menu screen takes over the display; resumeGame sets these flags back.
            MainApp.display.current = MainApp.display.menuScreen;
            MainApp.display.menuScreen.active = true;
            MainApp.display.menuScreen.visible = true;
        }
    }

    public void resumeGame() 
    {
        if ( state == 3 ) 
        {
            // clear pending input
            nextDir = -1;
            pendingDir = -1;
            state = 2;
            // shift all time-based references forward so paused duration is transparent
            pauseDuration = System.currentTimeMillis() - pausedAt;
            
            // Example: paused at 10000 ms and resumed at 13000 ms gives pauseDuration 3000, so a
            // player tick last run at 9900 still waits its full delay instead of firing at once.
            lastPlayerMove += pauseDuration;
            lastSecondTick += pauseDuration;

            // Each monster's move timer gets the same shift.
            for ( int i = monsters.size() - 1; i >= 0; --i ) {
                (( Monster )monsters.elementAt( i ) ).lastMove += pauseDuration;
            }

            // Spawn protection is measured from player.startTime, so its 5 seconds also leave out
            // the pause.
            player.startTime += pauseDuration;

            visible = true;
            active = true;
            MainApp.display.current = this;
            MainApp.display.menuScreen.active = false;
            MainApp.display.menuScreen.visible = false;

            state = 2;
        }
    }

    /**
     * Starts a new game at levelNumber. player.lives is seeded from startLevel, the menu-selected
     * value from onCommand, and is counted down on each death.
     */
    public void beginLevel( int levelNumber ) 
    {
        // level is a zero-based index into the map resources and LevelData; the banner shows level
        // + 1.
        level = levelNumber;
        elapsedTime = 0L;
        player.reset();
        player.lives = startLevel;

        startLevel();

        visible = true;
        active = true;
        MainApp.display.current = this;
        MainApp.display.menuScreen.active = false;
        MainApp.display.menuScreen.visible = false;
    }

    private void startLevel() 
    {
        System.gc();
        // State 3 keeps update from running gameplay while the level is rebuilt.
        state = 3;
        levelWon = false;
        playerDying = false;

        // The previous level's monsters, boxes and entries are dropped before the new ones load.
        monsters.removeAllElements();
        boxes.removeAllElements();
        blocks.removeAllElements();

        prepareLevel();

        // loadMap must run before the TileMap is built, since the map size comes from mapData:
        // columns are its first index and rows its second.
        loadMap( this, level );

        int totalColumns = mapData.length;
        int totalRows = mapData[ 0 ].length;
        // Tiles are 24 pixels square on screen, cut from tileImage.
        tileMap = new TileMap( totalColumns, totalRows, tileImage,
                24, 24, 2 );
        tileMap.setTiles( mapData, mapData.length, mapData[ 0 ].length );
        
        // Per-index values handed to TileMap: tile indices 0 and 30 get 1, index 1 gets 3, and 2
        // to 29 get 2.
        tileMap.tileScores[ 0 ] = 1;
        tileMap.tileScores[ 1 ] = 3;
        tileMap.tileScores[ 2 ] = 2;
        tileMap.tileScores[ 3 ] = 2;
        tileMap.tileScores[ 4 ] = 2;
        tileMap.tileScores[ 5 ] = 2;
        tileMap.tileScores[ 6 ] = 2;
        tileMap.tileScores[ 7 ] = 2;
        tileMap.tileScores[ 8 ] = 2;
        tileMap.tileScores[ 9 ] = 2;
        tileMap.tileScores[ 10 ] = 2;
        tileMap.tileScores[ 11 ] = 2;
        tileMap.tileScores[ 12 ] = 2;
        tileMap.tileScores[ 13 ] = 2;
        tileMap.tileScores[ 14 ] = 2;
        tileMap.tileScores[ 15 ] = 2;
        tileMap.tileScores[ 16 ] = 2;
        tileMap.tileScores[ 17 ] = 2;
        tileMap.tileScores[ 18 ] = 2;
        tileMap.tileScores[ 19 ] = 2;
        tileMap.tileScores[ 20 ] = 2;
        tileMap.tileScores[ 21 ] = 2;
        tileMap.tileScores[ 22 ] = 2;
        tileMap.tileScores[ 23 ] = 2;
        tileMap.tileScores[ 24 ] = 2;
        tileMap.tileScores[ 25 ] = 2;
        tileMap.tileScores[ 26 ] = 2;
        tileMap.tileScores[ 27 ] = 2;
        tileMap.tileScores[ 28 ] = 2;
        tileMap.tileScores[ 29 ] = 2;
        tileMap.tileScores[ 30 ] = 1;

        blocks = LevelData.getEntries( level );

        // the last four entries are time, chip count, start row and start column
        int timeIdx = blocks.size() - 1;
        timeLeft = ( ( Integer ) blocks.elementAt( timeIdx ) ).intValue();
        blocks.removeElementAt( timeIdx );

        int chipIdx = blocks.size() - 1;
        requiredChips = ( ( Integer ) blocks.elementAt( chipIdx ) ).intValue();
        blocks.removeElementAt( chipIdx );

        int rowIdx = blocks.size() - 1;
        // Entry coordinates are tiles; multiplying by 8 gives world units, so row 5 becomes y =
        // 40.
        player.y = ( ( Integer ) blocks.elementAt( rowIdx ) ).intValue() * 8;
        blocks.removeElementAt( rowIdx );

        int colIdx = blocks.size() - 1;
        player.x = ( ( Integer ) blocks.elementAt( colIdx ) ).intValue() * 8;
        blocks.removeElementAt( colIdx );

        spawnPos[0] = player.x;
        spawnPos[1] = player.y;

        // The view starts half a view left of and above the player, in tiles. Example: player.x =
        // 40 (tile 5) and viewTilesX = 9 give (40 - 36) / 8 = 0.
        viewTileX = ( player.x - ( 8 * viewTilesX ) / 2 )
                / 8;
        viewTileY = ( player.y - ( 8 * viewTilesY ) / 2 )
                / 8;

        // The view is pulled back so it does not run past the last row or column, then clamped at
        // 0 for maps smaller than the view.
        if ( ( tileMap.tileIndices[ 0 ].length - viewTileY ) < viewTilesY )
            viewTileY = tileMap.tileIndices[ 0 ].length - viewTilesY;

        if ( ( tileMap.tileIndices.length - viewTileX ) < viewTilesX )
            viewTileX = tileMap.tileIndices.length - viewTilesX;

        viewTileX = viewTileX < 0 ? 0 : viewTileX;
        viewTileY = viewTileY < 0 ? 0 : viewTileY;

        // the view is never larger than the map
        int desiredOffscreenW = mapData.length * 24;
        int desiredOffscreenH = mapData[ 0 ].length * 24;
        // Example: a 12-column map needs 288 pixels, but with a 216-pixel map area the offscreen
        // view is 216 wide.
        int offscreenW = Math.min( desiredOffscreenW, mapAreaWidth );
        int offscreenH = Math.min( desiredOffscreenH, mapAreaHeight );
        tileMap.resizeView( offscreenW, offscreenH );

        System.gc();

        // Must follow TileMap creation, because collectItems writes 1 into tileIndices where
        // monsters and boxes start.
        collectItems();

        // player.chips counts chips collected in this level and is compared against
        // requiredChips at the socket and exit.
        player.chips = 0;
        player.reset();
        player.dir[ 0 ] = DIRECTIONS[ 0 ][ 0 ];
        player.dir[ 1 ] = DIRECTIONS[ 0 ][ 1 ];

        // Both timers restart so the first player tick and the first second count from level
        // start.
        lastPlayerMove = System.currentTimeMillis();
        lastSecondTick = System.currentTimeMillis();

        moving = false;


        System.gc();

        // Input left over from the previous level is dropped.
        nextDir = -1;
        pendingDir = -1;
        // Starts the 5-second spawn protection for the new level.
        resetPlayer();
        levelTitlePending = true;  // draw title under next paint
        state = 6;  // run transition
    }

    // moves monsters (kinds 30-37) and boxes (kind 38) from the level entries into their own lists
    private void collectItems() 
    {  
        // Walks backwards so removeElementAt(i) does not shift entries not yet visited. Entries of
        // any other kind stay in blocks.
        for ( int i = blocks.size() - 1; i > -1; --i ) 
        {
            currentBlock = ( Cell )blocks.elementAt( i );
            switch ( currentBlock.kind ) 
            {
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 37: 
            {
                // Entry coordinates are in tiles. Monsters and boxes move in world units of 8 per
                // tile, and dir carries the initial step vector.
                Monster enemy = new Monster( currentBlock.x * 8, currentBlock.y * 8, currentBlock.kind, currentBlock.dir[ 0 ], currentBlock.dir[ 1 ] );
                // direction is the index of the entry's step vector; a vector not in DIRECTIONS
                // maps to 0.
                enemy.direction = directionIndex( currentBlock.dir[ 0 ], currentBlock.dir[ 1 ] );
                enemy.previousDirection = ( ( enemy.direction + 1 ) == 5 ) ? 0 : enemy.direction + 1;
                // The start tile becomes 1 so canStep lets monsters walk it.
                tileMap.tileIndices[ currentBlock.x ][ currentBlock.y ] = 1;
                // Timing starts at load, so each monster waits its moveDelay before the first
                // step.
                enemy.lastMove = System.currentTimeMillis();
                monsters.addElement( enemy );
                blocks.removeElementAt( i );
                break;
            }
            case 38:
                // Same as for monsters: the box's start tile becomes plain 1.
                tileMap.tileIndices[ currentBlock.x ][ currentBlock.y ] = 1;
                // Box cells are converted to world units in place. From here on, a box's x
                // and y are world coordinates, not tile indices.
                currentBlock.x = currentBlock.x * 8;
                currentBlock.y = currentBlock.y * 8;
                boxes.addElement( currentBlock );
                blocks.removeElementAt( i );
                break;
            }   
        }
    }

    public void onCommand( Command c, boolean userDefined ) {
        switch ( c.id ) {
        case 7:
            // The life count is the menu value plus one: value 2 gives 3 lives at the next
            // beginLevel.
            startLevel = c.value + 1;
            break;
        default:
            super.onCommand( c, userDefined );
            break;
        }   
    }

    /**
     * Restarts the 5-second spawn protection and faces the player in direction 0.
     */
    private void resetPlayer() 
    {
        animFrame = 0;
        deathFrame = 0;
        walkFrame = 0;
        player.spawnProtected = true;
        // Protection ends 5000 ms after this time, checked in update.
        player.startTime = System.currentTimeMillis();
        player.dir[ 0 ] = DIRECTIONS[ 0 ][ 0 ];
        player.dir[ 1 ] = DIRECTIONS[ 0 ][ 1 ];
    }

    // loads a level map from the resource "/map<index>"
    private final void loadMap( Object owner, int mapIndex ) 
    {
        DataInputStream mapIn = null;
        try 
        {
            mapIn = new DataInputStream(
                    owner.getClass().getResourceAsStream( "/map" + mapIndex ) );
            // The header bytes are read as signed, so each dimension is at most 127. Rows come
            // first in the header, but the ints that follow run column by column.
            int rows = mapIn.readByte();
            int columns = mapIn.readByte();
            mapData = new int[ columns ][ rows ];

            for ( int column = 0; column < columns; ++column ) 
            {
                for ( int row = 0; row < rows; ++row ) 
                    mapData[ column ][ row ] = mapIn.readInt();
            }
        } 
        catch ( Exception ioe ) 
        {
            // On any failure, including a missing resource, the error is printed and mapData keeps
            // what it held before, or a partly filled new array if reading stopped midway.
            System.err.println( "loadmap=" + ioe );
        }
        finally 
        {
            try 
            {
                // close runs after success or failure; any exception from it is ignored.
                mapIn.close();
            } 
            catch ( Exception e ) 
            {
            }
        }
    }

    // game loop

    public synchronized void update() 
    {
        // Splash hand-off: 2 seconds after layout, state 10 switches to state 4 and makes the menu
        // current. While splashShowing is true in any other state, state advances by one every 2
        // seconds and the screen repaints.
        if ( splashShowing && System.currentTimeMillis() - lastSplashTime >= 2000L  ) 
        { 
            if ( state == 10 ) 
            {
                state = 4;
                splashShowing = false;
                visible = false;
                active = false;
                MainApp.display.current = MainApp.display.menuScreen;
                MainApp.display.menuScreen.visible = true;
                MainApp.display.menuScreen.active = true;
            }
            else 
            {
                ++state;
                lastSplashTime = System.currentTimeMillis();         

                canvas.repaint();
                canvas.serviceRepaints();
            }
        }

        // During the level-start transition update only repaints; paint moves state from 6 to 2
        // once the transition finishes.
        if ( state == 6 )
        {
            canvas.repaint( 0, 0, width, height );
            canvas.serviceRepaints();
        }

        // Everything below is gameplay and runs only in state 2.
        if ( state != 2 ) return;

        // At most one second is taken per call, so a late update does not make up seconds it
        // missed.
        if ( System.currentTimeMillis() - lastSecondTick >= 1000 ) 
        {
            --timeLeft;
            lastSecondTick = System.currentTimeMillis();
        }

        // While sliding, the floor under the player chooses the step each tick instead of the
        // keys: forced floors push a fixed way, ice keeps the current heading and ice corners turn
        // it. The sprite column is direction index * 2.
        if ( moving ) {
            switch ( specialFloor ) {
            // forced floors
            case 2097152:
                // Example: on a 2097152 floor the player faces and steps up (direction 1) by 2
                // units per tick and shows sprite column 2.
                player.dir[ 0 ] = DIRECTIONS[ 1 ][ 0 ];
                player.dir[ 1 ] = DIRECTIONS[ 1 ][ 1 ];
                tryStep( DIRECTIONS[ 1 ] );
                walkFrame = 2;
                break;
            case 4194304:
                player.dir[ 0 ] = DIRECTIONS[ 0 ][ 0 ];
                player.dir[ 1 ] = DIRECTIONS[ 0 ][ 1 ];
                tryStep( DIRECTIONS[ 0 ] );
                walkFrame = 0;
                break;
            case 8388608:
                player.dir[ 0 ] = DIRECTIONS[ 2 ][ 0 ];
                player.dir[ 1 ] = DIRECTIONS[ 2 ][ 1 ];
                tryStep( DIRECTIONS[ 2 ] );
                walkFrame = 4;
                break;
            case 16777216:
                player.dir[ 0 ] = DIRECTIONS[ 3 ][ 0 ];
                player.dir[ 1 ] = DIRECTIONS[ 3 ][ 1 ];
                tryStep( DIRECTIONS[ 3 ] );
                walkFrame = 6;
                break;
            // ice: slide on, bounce back off an obstacle
            case 33554432:
                // A blocked ice slide bounces back only when the failed step would have ended 6
                // units into a tile on either axis and the tile ahead is not 1; otherwise the
                // player stays put and moving stays set.
                if ( !tryStep( player.dir ) ) 
                {
                    // Tile next to the player's own tile in the sliding direction.
                    int blockingTile = tileMap.tileIndices[ ( player.x / 8 ) + player.dir[ 0 ] ][ ( player.y / 8 ) + player.dir[ 1 ] ];
                    int insideY = ( player.y + player.dir[ 1 ] * 2 ) % 8;
                    int insideX = ( player.x + player.dir[ 0 ] * 2 ) % 8;

                    if ( ( insideY == 6 || insideX == 6 ) && blockingTile != 1 && specialFloor == 33554432 )
                    {                    
                        // reverseDirection returns a new pair; its values are copied into
                        // player.dir and that heading is then stepped.
                        int[] rev  = reverseDirection( player.dir );
                        player.dir[ 0 ] = rev[ 0 ];
                        player.dir[ 1 ] = rev[ 1 ];
                        tryStep( player.dir );
                        walkFrame = directionIndex( rev[ 0 ],  rev[ 1 ] ) * 2;            
                    }
                }
                break;

            // ice corners
            case 67108864:
                // Each ice corner turns only the two incoming directions it is shaped for. Any
                // other heading keeps specialFloor but takes no step this tick.
                if ( directionIndex( player.dir[ 0 ], player.dir[ 1 ]  ) == 2 ) 
                {
                    // For this corner a left-moving player (2) turns up and a down-moving one (0)
                    // turns right.
                    player.dir[ 0 ] = DIRECTIONS[ 1 ][ 0 ];
                    player.dir[ 1 ] = DIRECTIONS[ 1 ][ 1 ];
                    tryStep( DIRECTIONS[ 1 ] );
                    walkFrame = 2;
                } else if ( directionIndex( player.dir[ 0 ], player.dir[ 1 ] ) == 0 ) 
                {
                    player.dir[ 0 ] = DIRECTIONS[ 3 ][ 0 ];
                    player.dir[ 1 ] = DIRECTIONS[ 3 ][ 1 ];
                    tryStep( DIRECTIONS[ 3 ] );
                    walkFrame = 6;
                }
                break;

            case 134217728:
                // Here a left-moving player (2) turns down and an up-moving one (1) turns right.
                if ( directionIndex( player.dir[ 0 ],  player.dir[ 1 ] ) == 2 ) 
                {
                    player.dir[ 0 ] = DIRECTIONS[ 0 ][ 0 ];
                    player.dir[ 1 ] = DIRECTIONS[ 0 ][ 1 ];
                    tryStep( DIRECTIONS[ 0 ] );
                    walkFrame = 0;
                } else if ( directionIndex( player.dir[ 0 ],  player.dir[ 1 ] ) == 1 ) 
                {
                    player.dir[ 0 ] = DIRECTIONS[ 3 ][ 0 ];
                    player.dir[ 1 ] = DIRECTIONS[ 3 ][ 1 ];
                    tryStep( DIRECTIONS[ 3 ] );
                    walkFrame = 6;
                }
                break;

            case 268435456:
                // Here a right-moving player (3) turns up and a down-moving one (0) turns left.
                if ( directionIndex( player.dir[ 0 ],  player.dir[ 1 ] ) == 3 ) 
                {
                    player.dir[ 0 ] = DIRECTIONS[ 1 ][ 0 ];
                    player.dir[ 1 ] = DIRECTIONS[ 1 ][ 1 ];
                    tryStep( DIRECTIONS[ 1 ] );
                    walkFrame = 2;
                } else if ( directionIndex( player.dir[ 0 ],  player.dir[ 1 ] ) == 0 ) 
                {
                    player.dir[ 0 ] = DIRECTIONS[ 2 ][ 0 ];
                    player.dir[ 1 ] = DIRECTIONS[ 2 ][ 1 ];
                    tryStep( DIRECTIONS[ 2 ] );
                    walkFrame = 4;
                }
                break;

            case 536870912:
                // Here a right-moving player (3) turns down and an up-moving one (1) turns left.
                if ( directionIndex( player.dir[ 0 ],  player.dir[ 1 ] ) == 3 ) 
                {
                    player.dir[ 0 ] = DIRECTIONS[ 0 ][ 0 ];
                    player.dir[ 1 ] = DIRECTIONS[ 0 ][ 1 ];
                    tryStep( DIRECTIONS[ 0 ] );
                    walkFrame = 0;
                } else if ( directionIndex( player.dir[ 0 ],  player.dir[ 1 ] ) == 1 ) 
                {
                    player.dir[ 0 ] = DIRECTIONS[ 2 ][ 0 ];
                    player.dir[ 1 ] = DIRECTIONS[ 2 ][ 1 ];
                    tryStep( DIRECTIONS[ 2 ] );
                    walkFrame = 4;
                }
                break;

            case 1073741824:
                // Keeps stepping in the current heading, with no turn or bounce.
                tryStep( player.dir );
                break;
            }
        }

        // Key movement runs once per player.delay ms and never while sliding. nextDir wins over
        // pendingDir and is consumed, so a tap moves once and a held key repeats.
        if ( System.currentTimeMillis() - lastPlayerMove >= player.delay && player.active && !moving ) 
        {
            if ( nextDir != -1 ) 
            {
                tryMove( nextDir );
                nextDir = -1;
            } else if ( pendingDir != -1 )
                tryMove( pendingDir );

            // The tick time resets even when no key is down, so a fresh press can wait up to one
            // delay.
            lastPlayerMove = System.currentTimeMillis();
        }

        for ( int n = monsters.size() - 1; n > -1; --n ) 
        {

            Monster monster = ( Monster ) monsters.elementAt( n );

            // Each monster runs on its own moveDelay timer and moves 2 units per step, so it takes
            // four steps to cross a tile and only picks new candidate directions when aligned.
            if ( System.currentTimeMillis() - monster.lastMove >= monster.moveDelay ) 
            {
                // on a tile boundary the monster chooses its candidate directions
                if ( (  monster.x % 8 == 0 ) && ( monster.y % 8 == 0 ) ) 
                {
                    switch ( monster.kind ) 
                    {
                    case 30:
                    case 31:
                        // Kinds 30 and 31 never move: direction -1 skips the move attempt below.
                        monster.candidateDirs[ 0 ] = -1;
                        monster.candidateDirs[ 1 ] = -1;
                        monster.candidateDirs[ 2 ] = -1;
                        monster.candidateDirs[ 3 ] = -1;
                        monster.direction = -1;      // stationary
                        break;
                    case 32:
                        // Kind 32 prefers a left turn over going straight; at a tile boundary only
                        // candidateDirs[0] is tried first, the rest only if it is blocked.
                        monster.candidateDirs[ 0 ] = turnLeftTable[ monster.direction ];
                        monster.candidateDirs[ 1 ] = monster.direction;          // forward
                        monster.candidateDirs[ 2 ] = reverseTable[ monster.direction ];
                        monster.candidateDirs[ 3 ] = turnRightTable[ monster.direction ];
                        break;
                        case 33: {
                            // chase the player
                            int deltaX = player.x / 8 - monster.x / 8;
                            int deltaY = player.y / 8 - monster.y / 8;
                            int firstChoice  = deltaY < 0 ? 1 : deltaY > 0 ? 0 : -1;
                            int secondChoice = deltaX < 0 ? 2 : deltaX > 0 ? 3 : -1;
                            if ( deltaX < 0 ) deltaX = -deltaX;
                            if ( deltaY < 0 ) deltaY = -deltaY;
                            
                            if ( deltaX > deltaY ) {
                                monster.candidateDirs[ 0 ] = secondChoice;
                                monster.candidateDirs[ 1 ] = firstChoice;
                                monster.candidateDirs[ 2 ] = -1;
                                monster.candidateDirs[ 3 ] = -1;
                            } else {
                                monster.candidateDirs[ 0 ] = firstChoice;
                                monster.candidateDirs[ 1 ] = secondChoice;
                                monster.candidateDirs[ 2 ] = -1;
                                monster.candidateDirs[ 3 ] = -1;
                            }
                            break;
                        }
                    case 34:
                        monster.candidateDirs[ 0 ] = monster.direction;          // forward
                        monster.candidateDirs[ 1 ] = reverseTable[ monster.direction ];
                        monster.candidateDirs[ 2 ] = turnLeftTable[ monster.direction ];
                        monster.candidateDirs[ 3 ] = turnRightTable[ monster.direction ];
                        break;
                        case 35:
                            monster.candidateDirs[ 0 ] = monster.direction;          
                            monster.candidateDirs[ 1 ] = turnLeftTable[ monster.direction ];
                            monster.candidateDirs[ 2 ] = reverseTable[ monster.direction ];
                            monster.candidateDirs[ 3 ] = turnRightTable[ monster.direction ];
                            break;

                            case 37:
                                // Kind 37 tries straight, then its turnRightTable entry, and
                                // nothing else.
                                monster.candidateDirs[ 0 ] = monster.direction;          
                                monster.candidateDirs[ 1 ] = turnRightTable[ monster.direction ];
                                monster.candidateDirs[ 2 ] = -1;
                                monster.candidateDirs[ 3 ] = -1;
                                break;
                    }
                }

                boolean stuck = false;

                // try current direction
                if ( monster.direction != -1 ) 
                {

                    // Between tiles the monster keeps its heading, since candidate lists only
                    // apply from an aligned position.
                    int firstDir = monster.direction;
                    if ( ( monster.x %  8 == 0 ) && ( monster.y % 8 == 0 ) )
                        firstDir = monster.candidateDirs[ 0 ];
                    else
                        firstDir = monster.direction;

                    if ( !tryMoveMonster( monster, firstDir ) ) stuck = true;


                    if ( stuck ) 
                    {
                        // try the other candidate directions in order
                        for ( int i = 0; i < monster.candidateDirs.length; ++i ) {
                            if ( monster.candidateDirs[ i ] == -1 ) continue;

                            if ( monster.candidateDirs[ i ] == firstDir ) 
                            {
                                continue;
                            }

                            if ( tryMoveMonster( monster, monster.candidateDirs[ i ] ) ) 
                                break;
                        }
                    }
                }

                // The two-frame animation toggles and the timer restarts even when the monster
                // could not move.
                monster.frame = ( monster.frame + 1 ) % 2;
                monster.lastMove = System.currentTimeMillis();
            }

            // Contact is checked each tick for every monster, not only when it moves. Kind 31 does
            // not kill; it calls player.reset() instead.
            if ( !player.spawnProtected && monster.alive > 0 && player.active && cellsOverlap( monster, player ) && !playerDying ) 
            {
                // Monster hit player: die into death animation
                if ( monster.kind != 31 ) 
                {
                    soundPlayer.playTone( "playerDie", false );
                    player.active = false;
                    // The life is taken at the hit; the death branch below plays the animation and
                    // respawns the player.
                    --player.lives;
                    playerDying = true;
                    deathFrame = 0;
                    deathTime = System.currentTimeMillis();
                } 
                else 
                {
                    player.reset();
                }
            }
        }

        // Running out of time ends the whole game (lives forced to 0), not just one life.
        if ( timeLeft < 0 ) 
        {
            statusMessage = "Times Up";
            messageTime = System.currentTimeMillis();
            player.active = false;
            player.lives = 0;
        }

        if ( !player.active ) 
        {
            // No lives left means the game is over. Lives are set to -1 so this branch fires
            // once.
            if ( player.lives == 0 ) 
            {
                nextDir = -1;   
                pendingDir = -1;   
                player.lives  = -1;
                state = 4;
                soundPlayer.playTone( "gameLose", false );
                message( "GAME OVER" );
            } 
            else if ( playerDying ) 
            {
                // Frames advance every 500 ms; reaching 3 respawns in the same update, so paint
                // only draws dieImages 0 to 2 while playerDying is set.
                if ( ( System.currentTimeMillis() - deathTime ) >= 500 && deathFrame < 3 ) 
                {
                    ++deathFrame;
                    deathTime = System.currentTimeMillis();
                }
                if ( deathFrame >= 3 ) 
                {
                    playerDying = false;
                    player.active = true;
                    // Back to the level start with fresh protection; monsters keep their current
                    // positions.
                    player.x = spawnPos[ 0 ];
                    player.y = spawnPos[ 1 ];
                    resetPlayer();
                }
            }
        } 
        else 
        {
            if ( player.spawnProtected ) 
            {
                // Protection lasts 5000 ms from player.startTime; meanwhile blinkFrame counts 0 to
                // 4 and wraps to 0.
                if ( ( System.currentTimeMillis() - player.startTime ) >= 5000 ) 
                {
                    player.spawnProtected = false;
                    blinkFrame = -1;
                } else 
                    blinkFrame = blinkFrame > 3 ? 0: blinkFrame + 1;
            } 
            else if ( levelWon )  
            {            
                // A win is acted on only after spawn protection has ended, since this branch is
                // the else of the protection test.
                ++level;
                soundPlayer.playTone( "gameWin", false );
                // After the tenth level (index 9) the game ends with level -1 and state 4;
                // otherwise startLevel rebuilds everything and sets state 6 for the next
                // transition.
                if ( level == 10 ) 
                {
                    level = -1;
                    state  = 4;
                    message( "END GAME" );
                } else
                    startLevel();
            }
        }

        canvas.repaint( 0, 0, width, height );
        canvas.serviceRepaints();
    }

    /**
     * Attempts one 2-unit player step and returns whether the player moved. Order matters: solid
     * tiles, then monsters, then box pushing, then checkTile on each covered tile, and only then
     * is the position committed. A false return can still have changed state, since pickups,
     * doors, deaths and box pushes happen before the last check.
     */
    private boolean tryStep( int[] candidateDir ) 
    {
        // step the player 2 units in the given direction
        int candidateX = player.x + candidateDir[ 0 ] * 2;
        int candidateY = player.y + candidateDir[ 1 ] * 2;

        int localX = ( candidateX / 8 );
        int localY = ( candidateY / 8 );
        // An 8-unit square covers one tile per axis when aligned and two otherwise. Example:
        // candidateX 18 covers tile 2 (18/8) and tile 3 (26/8); candidateX 16 covers tile 2 only.
        int neighborX = ( candidateX % 8 == 0 ) ? localX
                : ( candidateX + 8 ) / 8;
        int neighborY = ( candidateY % 8 == 0 ) ? localY
                : ( candidateY + 8 ) / 8;

        // tempBlock carries the candidate square into the monster overlap test below.
        tempBlock.x = candidateX;
        tempBlock.y = candidateY;

        // check map tiles against candidate...
        if ( hasFlag( tileMap.tileIndices, localX, localY, neighborX, neighborY,
                2 ) ) 
        {
            // Any covered tile with the 2 bit stops the player before monsters, boxes or items are
            // touched.
            return false;
        }

        // monsters at the new position
        for ( int i = monsters.size() - 1; i >= 0; --i ) 
        {
            Monster monster = ( Monster ) monsters.elementAt( i );
            if ( cellsOverlap( monster, tempBlock ) ) 
            {
                // Walking into a harmful monster ends the game outright (lives = 0).
                if ( monster.kind != 31 ) 
                {
                    player.active = false;
                    player.lives = 0;
                    return false;
                } 
                else 
                {
                    player.reset();
                }
            }
        }

        // push boxes
        for ( int i = boxes.size() - 1; i >= 0; --i ) 
        {
            currentBlock = ( Cell )boxes.elementAt( i );

            if ( !cellsOverlap( tempBlock, currentBlock ) ) continue;

            // A box is pushed only when the player is flush against its near side; an overlap at
            // any other offset just blocks.
            if ( !cellInRect( player, currentBlock.x, currentBlock.y, currentBlock.x + 8, currentBlock.y + 8 ) ) 
                return false;

            // The box moves 2 units the same way, and its covered tiles are tested against the
            // 2147352574 mask.
            int ncX = currentBlock.x + candidateDir[ 0 ] * 2;
            int ncY = currentBlock.y + candidateDir[ 1 ] * 2;
            int boxX = ( ncX / 8 );
            int boxY = ( ncY / 8 );
            // Boxes start aligned and move by 2, so ncX % 8 is always even and the /2 test treats
            // a box as aligned exactly when it is 0.
            int boxNeighborX = ( ( ( ncX % 8 ) / 2 == 0 ) ? boxX
                    : ( ncX + 8 ) / 8 );
            int boxNeighborY = ( ( ( ncY % 8 ) / 2 == 0 ) ? boxY
                    : ( ncY + 8 ) / 8 );

            tempBlock.x = ncX;
            tempBlock.y = ncY;
            if ( hasFlag( tileMap.tileIndices, boxX, boxY, boxNeighborX, boxNeighborY, 2147352574 ) )
                return false;

            // Another box in the way stops the push.
            for ( int n = boxes.size() - 1; n >= 0; --n ) 
            {
                Cell other = ( Cell )boxes.elementAt( n );
                if ( other == currentBlock ) continue;
                if ( cellsOverlap( tempBlock, other ) )
                    return false;
            }

            for ( int n = monsters.size() - 1; n >= 0; --n ) { 
                Monster monster = ( Monster )monsters.elementAt( n );
                if ( cellsOverlap( tempBlock, monster ) ) 
                {
                    // Pushing a box onto a kind 30 monster removes both the monster and the box.
                    if ( monster.kind != 30 ) 
                    {
                        return false;
                    }
                    else 
                    {
                        monsters.removeElementAt( n );
                        boxes.removeElementAt( i );
                    }
                }
            }

            // The box position is committed only after every test has passed.
            currentBlock.x = ncX;
            currentBlock.y = ncY;

            int tileIdx = ncX / 8;
            int tileIdY = ncY / 8;
            // a box pushed into water fills it
            if ( ( tileMap.tileIndices[ tileIdx ][ tileIdY ] & 0x20000 ) != 0 && ncX % 8 == 0 && ncY % 8 == 0 )
            {
                boxes.removeElementAt( i );
                // The water tile becomes 1 and is redrawn, so it can be walked on afterwards.
                tileMap.tileIndices[ ncX / 8 ][ ncY / 8 ] = 1;
                tileMap.drawCell( ncX / 8, ncY / 8 );
            }
            
        }

        // checkTile runs on each distinct covered tile and stops at the first that blocks. Tiles
        // checked before a blocker keep their effects, so a key can be picked up or a door opened
        // on a step that still fails.
        boolean blocked = checkTile( localX, localY );
        if ( localX != neighborX && !blocked ) blocked = checkTile( neighborX, localY );
        if ( localY != neighborY && !blocked ) blocked = checkTile( localX, neighborY );
        if ( localX != neighborX && localY != neighborY && !blocked ) blocked = checkTile( neighborX, neighborY );

        // Commit or reject the move
        animFrame = (animFrame + 1) % 2;

        if ( !blocked ) 
        {
            player.x = candidateX;
            player.y = candidateY;

            if ( moving ) 
            {
                // While sliding, the slide goes on only while a covered tile still has a bit in
                // the 2147221504 mask.
                moving = hasFlag( tileMap.tileIndices, localX, localY, neighborX, neighborY, 2147221504 );
            }

            // Leaving water clears specialFloor, which switches the sprite back from swimming.
            if ( ( specialFloor == 131072 ) && 
                    ( !hasFlag( tileMap.tileIndices, localX, localY, neighborX, neighborY, 131072 ) ) )
            {
                specialFloor = -1;
            }

            return true;
        }

        return false;
    }

    // item and special tile handling; returns true if the tile blocks the player
    private boolean checkTile( int tileCol, int tileRow ) 
    {
        // Tile groups are tested in order: items (0x7fc), water (0x20000), floors (0x7ffc0000),
        // then exit, socket and doors (0x1f800). A tile value outside all of them does not block.
        int tileVal = tileMap.tileIndices[ tileCol ][ tileRow ];

        // items
        if ( ( tileVal & 0x7fc ) != 0 ) 
        {
            // Cases match exact values; any tile in the item group is cleared to 1 and redrawn,
            // but a pickup is counted only when its value is one of these.
            switch ( tileVal ) 
            {
            case 4:
                ++player.chips;
                statusMessage = "";
                break;
            case 8:
                ++player.redKeys;
                statusMessage = "Red Key";
                break;
            case 16:
                ++player.blueKeys;
                statusMessage = "Blue Key";
                break;
            case 32:
                ++player.greenKeys;
                statusMessage = "Green Key";
                break;
            case 64:
                ++player.yellowKeys;
                statusMessage = "Yellow Key";
                break;
            case 128:
                ++player.fireBoots;
                statusMessage = "Fire Boots";
                break;
            case 256:
                ++player.iceBoots;
                statusMessage = "Ice Boots";
                break;
            case 512:
                ++player.flippers;
                statusMessage = "Flippers";
                break;
            case 1024:
                ++player.forceBoots;
                statusMessage = "Forced Boots";
                break;
            }
            messageTime = System.currentTimeMillis();

            tileMap.tileIndices[ tileCol ][ tileRow ] = 1;
            tileMap.drawCell( tileCol, tileRow );
            return false;
        } 

        // water
        if ( ( tileVal & 0x20000 ) != 0 ) 
        {
            // Set before the flippers test, so paint shows the swimming sprite while a player with
            // flippers is in water.
            specialFloor = 131072;
            // Without flippers the player dies, and playerDying
            // prevents the same death being counted twice.
            if ( player.flippers <= 0 )
            {
                if ( !playerDying ) 
                {
                    player.active = false;
                    --player.lives;
                    playerDying = true;
                    deathFrame = 0;
                    soundPlayer.playTone( "playerDie", false );
                    deathTime = System.currentTimeMillis();
                }
                return true;
            }
            return false;
        }

        // floors
        if ( ( tileVal & 0x7ffc0000 ) != 0 ) 
        {
            switch ( tileVal ) 
            {
            // Without fire boots fire blocks and kills; with them it is walked like plain floor.
            case 262144:
                // fire
                specialFloor = 262144;
                if ( player.fireBoots <= 0 ) 
                {
                    if ( !playerDying ) 
                    {
                        player.active = false;
                        --player.lives;
                        playerDying = true;
                        deathFrame = 0;
                        deathTime = System.currentTimeMillis();
                    }
                    return true;
                }
                return false;

            // Tile value 524288 turns into 1 once walked on.
            case 524288:       
                tileMap.tileIndices[ tileCol ][ tileRow ] = 1;
                tileMap.drawCell( tileCol, tileRow );
                return false; 

            // Forced floors fall through to the force boots test below.
            case 2097152:
            case 4194304:
            case 8388608:
            case 16777216: 
                break;

            case 33554432:
                // ice
                if ( player.iceBoots <= 0 ) 
                {
                    // Mid-slide, the step into the next ice tile is allowed until the player is
                    // flush with it; then the player snaps to the tile's origin and true is
                    // returned, so tryStep does not overwrite that position with its candidate.
                    if ( moving && !cellInRect( player, ( tileCol * 8 ), 
                            ( tileRow * 8 ), ( tileCol * 8 ) + 8,
                            ( tileRow * 8 ) + 8 ) ) 
                        return false;

                    moving = true;
                    specialFloor = tileVal;
                    player.x = ( tileCol * 8 );
                    player.y = ( tileRow * 8 );
                    return true;
                }
                return false;

            case 67108864:
            case 134217728:
            case 268435456:
            case 536870912:
                // Ice corners: ice boots let the player walk them; otherwise force boots decide
                // below.
                if ( player.iceBoots > 0 ) 
                    return false;
                break;

            // Any other floor bit is walked like plain floor.
            default: 
                return false;
            }

            // Without force boots, the forced floors and ice corners share this
            // snap-and-slide path.
            if ( player.forceBoots <= 0 ) 
            {
                if ( moving && !cellInRect( player, ( tileCol * 8 ),
                        ( tileRow * 8 ), ( tileCol * 8 ) + 8,
                        ( tileRow * 8 ) + 8 ) ) 
                    return false;

                moving = true;
                specialFloor = tileVal;
                player.x = ( tileCol * 8 );
                player.y = ( tileRow * 8 );
                return true;
            } 
            return false;
        }

        // exit, socket and doors
        if ( ( tileVal & 0x1f800 ) != 0 ) 
        {
            switch ( tileVal ) 
            {
            // The exit is passable only with requiredChips collected, and setting levelWon lets
            // update start the next level.
            case 2048:
                if ( player.chips >= requiredChips )
                {
                    levelWon = true;
                    return false;
                }
                return true;

            // The socket opens into 1 with enough chips and blocks otherwise.
            case 4096:
                if ( player.chips  >= requiredChips ) 
                {
                    tileMap.tileIndices[ tileCol ][ tileRow ] = 1;
                    tileMap.drawCell( tileCol, tileRow );
                    return false;
                } 
                return true;

            // Each door uses up one matching key and plays the pickUp tone; without a key it
            // blocks.
            case 8192:
                if ( player.blueKeys <= 0 ) return true;
                --player.blueKeys;
                tileMap.tileIndices[ tileCol ][ tileRow ] = 1;
                tileMap.drawCell( tileCol, tileRow );
                soundPlayer.playTone( "pickUp", false );
                return false;  
            case 16384:
                if ( player.redKeys <= 0 ) return true;
                tileMap.tileIndices[ tileCol ][ tileRow ] = 1;
                tileMap.drawCell( tileCol, tileRow );
                --player.redKeys;
                soundPlayer.playTone( "pickUp", false );
                return false;
            case 32768:
                if ( player.greenKeys <= 0 )
                    return true;
                tileMap.tileIndices[ tileCol ][ tileRow ] = 1;
                tileMap.drawCell( tileCol, tileRow );
                --player.greenKeys;
                soundPlayer.playTone( "pickUp", false );
                return false;
            case 65536:
                if ( player.yellowKeys <= 0 ) return true;
                tileMap.tileIndices[ tileCol ][ tileRow ] = 1;
                tileMap.drawCell( tileCol, tileRow );
                --player.yellowKeys;
                soundPlayer.playTone( "pickUp", false );
                return false;
            }
        }
        // Tiles outside every group, including 1, never block.
        return false;
    }

    /**
     * True when the cell is flush against the given square on the side its dir faces.
     * For direction 0 (down), for example, its bottom edge must equal the square's top edge and
     * the left edges must match.
     */
    private static boolean cellInRect( Cell cell, int left, int top, int right, int bottom ) 
    {
        int entX0 = cell.x;
        int entY0 = cell.y;
        int entX1 = cell.x + 8;
        int entY1 = cell.y + 8;

        // vary entity bounds based on directional movement px.
        switch ( directionIndex( cell.dir[ 0 ],  cell.dir[ 1 ] ) ) 
        {

        // Example: a cell at (16, 8) facing down and a square at (16, 16): its bottom edge 16
        // meets top 16 and the left edges match, so true. A dir outside DIRECTIONS maps to index 0
        // and uses this case.
        case 0:
            return entX0 == left && entY1 == top;

        case 1:
            return entX0 == left && entY0 == bottom;

        case 2:
            return entX0 == right && entY0 == top;

        case 3:
            return entX1 == left && entY0 == top;
        }
        return false;
    }

    private void tryMove( int keyMove ) 
    {
        int dirIndex = 0;
        // Key values map to directions: 1 up, 2 left, 5 right, 6 down; 10, 48 and 0 pause. The
        // sprite column is chosen before tryStep toggles animFrame, so right (3) with animFrame 1
        // gives column 7.
        switch ( keyMove ) 
        {
        case 1:
            dirIndex = 1;
            break;
        case 2:
            dirIndex = 2;
            break;
        case 5:
            dirIndex = 3;
            break;
        case 6:
            dirIndex = 0;
            break;
        case 10:
            pauseGame();
            return;
        case 48:
            pauseGame();
            return;
        case 0:
            pauseGame();
            return;
        default:
            return;
        }

        player.dir[ 0 ] = DIRECTIONS[ dirIndex ][ 0 ];
        player.dir[ 1 ] = DIRECTIONS[ dirIndex ][ 1 ];
        walkFrame = dirIndex * 2 + animFrame;

        tryStep( DIRECTIONS[ dirIndex ] );
    }

    /**
     * Moves a monster 2 units if the tiles are plain floor and no other monster or box is in the
     * way. On success it updates the monster's direction, dir and position.
     */
    private boolean tryMoveMonster( Monster monster, int dirIndex ) 
    {
        // Kinds 30 and 31 and empty candidate slots arrive here as -1.
        if ( dirIndex == -1 ) 
            return false;

        int candidateX = monster.x + DIRECTIONS[ dirIndex ][ 0 ] * 2;
        int candidateY = monster.y + DIRECTIONS[ dirIndex ][ 1 ] * 2;

        tempBlock.x = candidateX;
        tempBlock.y = candidateY;

        if ( !canStep( monster, candidateX, candidateY, dirIndex ) ) return false;

        // Monsters block each other and boxes block monsters; the player does not stop a monster,
        // whose contact is handled in update instead.
        for ( int i =  monsters.size() - 1; i >= 0; --i ) 
        {
            Monster other = ( Monster )monsters.elementAt( i );
            if ( monster != other && cellsOverlap( tempBlock, other ) ) 
                return false;
        }

        for ( int i =  boxes.size() - 1; i >= 0; --i ) 
        {
            currentBlock = ( Cell )boxes.elementAt( i );
            if ( cellsOverlap( tempBlock, currentBlock ) ) return false;
        }

        // update monster direction
        if ( monster.direction != dirIndex ) monster.previousDirection = monster.direction;

        monster.direction = dirIndex;
        monster.dir[ 0 ] = DIRECTIONS[ dirIndex ][ 0 ];
        monster.dir[ 1 ] = DIRECTIONS[ dirIndex ][ 1 ];

        monster.x = candidateX;       
        monster.y = candidateY;

        return true;
    }

    // true if every map tile covered at the candidate position is empty
    private boolean canStep( Monster monster, int candidateX, int candidateY, int direction ) 
    {
        // Monsters need every covered tile to be exactly 1, so items, doors, water and special
        // floors all stop them.
        int column = candidateX / 8;
        int row = candidateY / 8;
        int nextColumn = ( candidateX % 8 == 0 ) ? column : ( candidateX + 8 ) / 8;
        int nextRow = ( candidateY % 8 == 0 ) ? row : ( candidateY + 8 ) / 8;

        return ( tileMap.tileIndices[ column ][ row ] ==  1 ) 
        && ( tileMap.tileIndices[ column ][ nextRow ] == 1 )
        && ( tileMap.tileIndices[ nextColumn ][ row ] == 1 )
        && ( tileMap.tileIndices[ nextColumn ][ nextRow ] == 1 );
    }

    /**
     * True if any of the four covered tiles has one of the bits in mask. Pass the same index twice
     * when a position is aligned.
     */
    private static final boolean hasFlag( int[][] grid, int column, int row, int nextColumn, int nextRow, int mask ) 
    {
        return ( grid[ column ][ row ] & mask ) != 0 || 
        ( grid[ nextColumn ][ row ] & mask ) != 0 || 
        ( grid[ column ][ nextRow ] & mask ) != 0 || 
        ( grid[ nextColumn ][ nextRow ] & mask ) != 0;
    }

    // AABB
    private boolean cellsOverlap( Cell r1, Cell r2 ) 
    {
        // Comparisons are strict, so squares that only share an edge do not overlap. Example with
        // size 8: r1 at x 0 and r2 at x 8 give x1 = 8, not above 8, so false; r2 at x 6 would
        // overlap.
        int x1 = r1.x + r1.size, y1 = r1.y + r1.size;
        int x2 = r2.x + r2.size, y2 = r2.y + r2.size;
        return ( x1 < r1.x || x1 > r2.x ) && ( y1 < r1.y || y1 > r2.y )
        && ( x2 < r2.x || x2 > r1.x ) && ( y2 < r2.y || y2 > r1.y );
    }

    // rendering
    public void paint( Graphics g ) 
    {
        
        // Running and transition states both draw the full game; the transition is drawn over the
        // world and lives.
        if ( state == 2 || state == 6 ) 
        {
            g.setFont( hudFont );
            g.setClip( 0, 0, width, height );
            g.setColor( backgroundColor );
            g.fillRect( 0, 0, width, height );
            
            // The banner is drawn only on the first frame after startLevel.
            if ( levelTitlePending )
            {
                // Level indices 0 to 8 show as Level 1 to 9; index 9 shows Final Level.
                SpriteRenderer.drawBanner( g, 0, ( 10 > level + 1 ) ? "Level " + ( level + 1 ) : "Final Level", width, height );
                levelTitlePending = false;
            }

            // camera follows the player
            int worldViewX = ( ( 24 * player.x  ) / 8 ) - mapAreaWidth / 2;
            // World units become pixels times 3 (24 / 8). Example: player.x 40 gives 120 pixels,
            // and with a 216-pixel map area the view starts at 120 - 108 = 12.
            int worldViewY = ( ( 24 * player.y ) / 8 ) - mapAreaHeight / 2;

            if ( ( tileMap.mapRows *  24 ) - worldViewY < ( viewTilesY * 24 ) ) 
                worldViewY = ( tileMap.mapRows *   24 ) - ( viewTilesY * 24 );
            if ( ( tileMap.mapColumns *  24 ) - worldViewX < ( viewTilesX * 24 ) ) 
                worldViewX = ( tileMap.mapColumns *  24 ) - ( viewTilesX * 24 );

            // Clamp to non-negative bounds
            worldViewX = worldViewX < 0 ? 0 : worldViewX;
            worldViewY = worldViewY < 0 ? 0 : worldViewY;
            tileMap.scrollTo( worldViewX, worldViewY );
            tileMap.paint( g, 0, 0 );
                        
            for ( int i = 0; i < boxes.size(); i++ )
            { 
                currentBlock = ( Cell )boxes.elementAt( i );
                // Only kind 38 is drawn, which is every box collectItems creates.
                if ( currentBlock.kind == 38 )   
                {
                    int px = tileMap.toScreenX( currentBlock.x, 8 );
                    int py = tileMap.toScreenY( currentBlock.y, 8 );
                    g.drawImage( brickImage, px, py, Graphics.TOP | Graphics.LEFT );
                }
            }

            for ( int i = 0; i < monsters.size(); i++  ) 
            {
                Monster monster = ( Monster )monsters.elementAt( i );
                
                int px = tileMap.toScreenX( monster.x, 8 );
                int py = tileMap.toScreenY( monster.y, 8 );
                // Each kind owns two adjacent 24-pixel frames chosen by monster.frame, except kind
                // 31, which always shows frame 2.
                switch ( monster.kind ) 
                {
                case 30:
                    SpriteRenderer.draw( g, monsterImage, px, py, 0 + monster.frame, 0, 24, 24 ); break;
                case 31:
                    SpriteRenderer.draw( g, monsterImage, px, py, 2, 0, 24, 24 ); break;
                case 32:
                    SpriteRenderer.draw( g, monsterImage, px, py, 3 + monster.frame, 0, 24, 24 ); break;
                case 33:
                    SpriteRenderer.draw( g, monsterImage, px, py, 5 + monster.frame, 0, 24, 24 ); break;
                case 34:
                    SpriteRenderer.draw( g, monsterImage, px, py, 7 + monster.frame, 0, 24, 24 ); break;
                case 35:
                    SpriteRenderer.draw( g, monsterImage, px, py, 9 + monster.frame, 0, 24, 24 ); break;
                case 37:
                    SpriteRenderer.draw( g, monsterImage, px, py, 11 + monster.frame, 0, 24, 24 ); break;
                }
            }

              int px = tileMap.toScreenX( player.x, 8 );
              int py = tileMap.toScreenY( player.y, 8 );
                // Death frames take priority; swimming needs flippers and specialFloor at the
                // water value; otherwise the walking strip at walkFrame is drawn.
                if ( playerDying )
                {
                    g.drawImage( dieImages[ deathFrame ], px, py, Graphics.TOP | Graphics.LEFT );
                }
                else if ( ( ( player.flippers > 0 ) ) && ( specialFloor == 131072 ) )
                {
                    SpriteRenderer.draw( g, swimImage, px, py, walkFrame, 0, 
                            24, 24 );       
                }
                else
                {
                    SpriteRenderer.draw( g, walkImage, px, py, walkFrame, 0, 
                            24, 24 );       
                } 

            // Each message is drawn for value more frames, dark blue while above 5 and pale near
            // the end, then removed; the backwards loop keeps removal from skipping entries.
            for ( int i = messages.size() - 1; i >= 0; --i ) 
            {
                Message message = ( Message )messages.elementAt( i );
                if ( message.value > 0 ) 
                {
                    if ( message.value > 5 )
                        g.setColor( 0, 0, 255 );
                    else
                        g.setColor( 185, 192, 255 );

                    g.drawString( message.text, tileMap.toScreenX( message.x, 1 ), tileMap.toScreenY( message.y, 1 ), Graphics.TOP | Graphics.LEFT );
                    --message.value;
                } 
                else 
                    messages.removeElementAt( i );
            }

            int healthX = 2;
            int healthY = 2;   
            // One heart per remaining life.
            for ( int i = 0;  i < player.lives; ++i )
            {
                g.drawImage( healthImage, healthX, healthY, Graphics.TOP | Graphics.LEFT );
                healthX += healthImage.getWidth() + 2;
            }
                              
            // Trigger screen transition when flag set
            if ( state == 6 && SpriteRenderer.drawTransition( g ) )
            {
                state = 2;
            }
                        
            // The dashboard is the strip below and right of the map area; filling it with the
            // background hides any map drawn past the area.
            int dashBoardY = mapAreaHeight;
            int dashBoardX = mapAreaWidth;
            
            g.setColor( backgroundColor );
            g.fillRect( 0, dashBoardY - 1, width - 1, height );
            
            g.fillRect( dashBoardX - 1, 0, width - 1, height - 1 );
            
            int itemX = dashBoardX - 1 + 4;
            int itemY = 2;
            
            // Eight fixed slots down the right strip, each one frame of an 8-frame itemImage
            // strip, shown while the player holds at least one of that item. Slot order: 0 green,
            // 1 yellow, 2 red, 3 blue, 4 ice boots, 5 fire boots, 6 flippers, 7 force boots. The y
            // step also happens for empty slots, so slots never shift.
            for ( int i = 0; i < 8; ++i )
            {
                if ( ( i == 3 ) && ( player.blueKeys > 0 ) )
                    SpriteRenderer.draw( g, itemImage, itemX, itemY + 1, 0, 0, itemImage.getWidth() / 8, itemImage.getHeight() );      
                else if ( ( i == 0 ) && ( player.greenKeys > 0 ) )
                    SpriteRenderer.draw( g, itemImage, itemX, itemY + 1, 1, 0, itemImage.getWidth() / 8, itemImage.getHeight() );    
                else if ( ( i == 2 ) && ( player.redKeys > 0 ) )
                    SpriteRenderer.draw( g, itemImage, itemX, itemY + 1, 2, 0, itemImage.getWidth() / 8, itemImage.getHeight() );      
                else if ( ( i == 1  ) && ( player.yellowKeys > 0 ) )
                    SpriteRenderer.draw( g, itemImage, itemX, itemY + 1, 3, 0, itemImage.getWidth() / 8, itemImage.getHeight() );         
                else if ( ( i == 7  ) && ( player.forceBoots > 0 ) )
                    SpriteRenderer.draw( g, itemImage, itemX, itemY + 1, 4, 0, itemImage.getWidth() / 8, itemImage.getHeight() );         
                else if ( ( i == 5  ) && ( player.fireBoots > 0 ) )
                    SpriteRenderer.draw( g, itemImage, itemX, itemY + 1, 5, 0, itemImage.getWidth() / 8, itemImage.getHeight() );  
                else if ( ( i == 4  ) && ( player.iceBoots > 0 ) )
                    SpriteRenderer.draw( g, itemImage, itemX, itemY + 1, 6, 0, itemImage.getWidth() / 8, itemImage.getHeight() );  
                else if ( ( i == 6  ) && ( player.flippers > 0 ) )
                    SpriteRenderer.draw( g, itemImage, itemX, itemY + 1, 7, 0, itemImage.getWidth() / 8, itemImage.getHeight() );  

                itemY += itemImage.getHeight() + 4;
            }
            
            int clockY = dashBoardY + ( height - dashBoardY - clockImage.getHeight() ) / 2;
            int hudX = 4;
            g.drawImage( clockImage, hudX, clockY - 1, Graphics.TOP | Graphics.LEFT );

            // Three digits drawn from a 10-frame strip, e.g. 57 seconds as 0, 5, 7.
            int digits[] = splitDigits( timeLeft );

            int timerY = dashBoardY + 12 - digitImage.getHeight() / 2;
            
            for( int i = 0; i < 3; ++i )
                SpriteRenderer.draw( g, digitImage, hudX + 16 + ( i * 8 ), timerY, digits[ i ], 0, digitImage.getWidth() / 10, digitImage.getHeight() );
            
            int chipY = dashBoardY + ( height - dashBoardY - chipImage.getHeight() ) / 2;
            
            g.drawImage( chipImage, hudX + 56, chipY, Graphics.TOP | Graphics.LEFT );
            // Chips still needed; it reaches 0 when the exit and socket open.
            digits = splitDigits( ( requiredChips - player.chips ) );                       

            timerY = dashBoardY + 12 - digitImage.getHeight() / 2;
            
            for( int i = 0; i < 3; ++i )
                SpriteRenderer.draw( g, digitImage, hudX + 76 + ( i * 8 ), timerY, digits[ i ], 0, digitImage.getWidth() / 10, digitImage.getHeight() );
            
            // Shown for 10 seconds: a yellow copy one pixel down and right, then red text on top,
            // centred one tile above the dashboard.
            if ( System.currentTimeMillis() - messageTime <= 10000L && messageTime != 0 ) 
            {
                g.setColor( 255, 255, 0 );
                g.drawString( statusMessage, ( width / 2 ) + 1, ( ( dashBoardY - 24 ) + 1 ), Graphics.TOP | Graphics.HCENTER );
                g.setColor( 255, 0, 0 );
                g.drawString( statusMessage, width / 2, ( dashBoardY - 24 ), Graphics.TOP | Graphics.HCENTER );
            }
            g.setColor( 172, 211, 218 );
            g.drawRect( 0, 0, dashBoardX, dashBoardY );
        } 
        else if ( state == 10 ) 
        {
            g.setColor( backgroundColor );
            g.fillRect( 0, 0, width, height );

            // The splash bundle is loaded again on each splash repaint.
            Hashtable splashRes = loadResources( this, "splash.res", "Splash.png" );
            Image splash = ( Image ) splashRes.get( "Splash.png" );
            g.drawImage( splash, ( width -  splash.getWidth() ) / 2,
                            ( height -  splash.getHeight() ) / 2,
                    Graphics.TOP | Graphics.LEFT );

            g.setFont( hudFont );
            g.setColor( textColor );
            g.drawString( "R_2.2.0", width, height, Graphics.BOTTOM | Graphics.RIGHT );   
        }
    }

    public void clearPending( int dir ) 
    {
        // Releasing a key other than the held one keeps the held direction.
        if ( dir == pendingDir ) pendingDir = -1;
    }

    public void setPendingDir( int dir ) 
    {
        // Setting nextDir as well makes sure this press moves once even if it is released before
        // the next player tick.
        pendingDir = dir;
        nextDir = pendingDir;
    }

    private int[] reverseDirection( int[] dir ) 
    {
        // Returns a new pair pointing the opposite way; any input other than down, up or left,
        // including right, gives left (-1, 0).
        int[] rev = new int[ 2 ];

        if ( dir[ 0 ] == 0 && dir[ 1 ] == 1 ) 
        { 
            rev[ 0 ] = 0;
            rev[ 1 ] = -1;
        }
        else if ( dir[ 0 ] == 0 && dir[ 1 ] == -1 )  
        { 
            rev[ 0 ] = 0;
            rev[ 1 ] = 1;
        }
        else if ( dir[ 0 ] == -1 && dir[ 1 ] == 0 ) 
        { 
            rev[ 0 ] = 1;
            rev[ 1 ] = 0;
        }
        else              
        { 
            rev[ 0 ] = -1; 
            rev[ 1 ] = 0; 
        }    

        return rev;
    }

    public static final int directionIndex( int dx, int dy ) 
    {
        // Linear search of DIRECTIONS; a pair not found, such as (0, 0), returns 0 (down).
        for ( int i = 0; i < 4; ++i ) 
        {
            if ( DIRECTIONS[ i ][ 0 ] == dx && DIRECTIONS[ i ][ 1 ] == dy ) return i;
        }
        return 0;
    }

    public static final int[] splitDigits( int value ) 
    {
        // Example: 257 gives 2, 5 and 7; 42 gives 0, 4 and 2.
        int digits[] = new int[ 3 ];
        digits[ 0 ] = value / 100;                
        value = ( value - ( digits[ 0 ] * 100 ) ); 
        digits[ 1 ] = value / 10;                
        digits[ 2 ] = ( value - ( digits[ 1] * 10 ) ) % 10;                       
        return digits;
    }

    public void buildSounds()
    {
        // Durations come from a 64-unit whole note: quarter 16, eighth 8, sixteenth 4.
        int tempo = 30;
        int whole = 64;
        byte quarter = (byte)( whole / 4 );
        byte eighth = (byte)( whole / 8 );
        byte sixteenth = (byte)( whole / 16 );
        int interval = 11;
        // Pitches are semitone steps from c4 = 60, e.g. g4 = 67 and b4 = 71.
        int c4 = 60;
        byte d4 = (byte)( c4 + 2 );
        byte dSharp4 = (byte)( d4 + 1 );
        byte f4 = (byte)( c4 + 5 );
        byte fSharp4 = (byte)( f4 + 1 );
        byte g4 = (byte)( c4 + 7 );
        byte gSharp4 = (byte)( g4 + 1 );
        byte a4 = (byte)( c4 + 9 );
        byte b4 = (byte)( c4 + 11 );
        // Written as -1 and cast to a byte where it appears in a sequence.
        int silence = -1;
        // Lower notes subtract interval 11 once or twice: b4Down = 71 - 11 = 60 and a4Down2 = 69 -
        // 22 = 47.
        byte fSharp4Down = (byte)( fSharp4 - interval );
        byte b4Down = (byte)( b4 - interval );
        byte a4Down = (byte)( a4 - interval );
        byte a4Down2 = (byte)( a4 - interval * 2 );
        byte gSharp4Down2 = (byte)( gSharp4 - interval * 2 );

        // each sequence starts with version 1 and the tempo
        gameWinSound = new byte[] {    
                -2, 1, -3, (byte) tempo, (byte) c4, eighth, b4Down, sixteenth, (byte) c4, sixteenth, (byte) silence, eighth, d4, eighth, d4, sixteenth, dSharp4, eighth, dSharp4, eighth, (byte) silence, eighth 
        };

        // As in every sequence here, the header is followed by note and duration pairs; this one
        // is a single g4 (67) for a sixteenth.
        pickUpSound = new byte[] {    
                -2, 1, -3, (byte) tempo, g4, sixteenth
        };

        gameLoseSound = new byte[] { 
                -2, 1, -3, (byte) tempo, a4Down2, quarter, a4Down, eighth, gSharp4Down2, sixteenth, gSharp4Down2, sixteenth, (byte) silence, eighth, a4Down, sixteenth, a4Down, eighth, a4Down, eighth
        };
        playerDieSound = 
        new byte[] { 
                -2, 1, -3, (byte) tempo, (byte) c4, quarter, fSharp4Down, quarter, (byte) c4, quarter, (byte) silence, eighth
        };

    }

    public void loadSounds()
    {
        // buildSounds fills all four arrays, so the null test passes and each sequence is stored
        // under the name update and checkTile pass to playTone.
        buildSounds();

        if ( gameWinSound != null )
        {
            soundPlayer.sequences.put( new String( "gameWin" ), gameWinSound );
            soundPlayer.sequences.put( new String( "pickUp" ), pickUpSound );
            soundPlayer.sequences.put( new String( "gameLose" ), gameLoseSound );
            soundPlayer.sequences.put( new String( "playerDie" ), playerDieSound );
        }

    }
}
