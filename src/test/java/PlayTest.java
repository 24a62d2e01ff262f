/*
 * Drives the game through the Phone and Auto helpers on the shipped maps and checks the rules of
 * play: going through all levels to the end-game menu, stepping and view scrolling, items, doors,
 * hazards, forced floors, ice, boxes, monsters, deaths and the clock. Most tests start a level
 * with Phone.play, move with Auto.walkTo or Phone.walk, then read or write game fields by name
 * through Phone.get and Phone.set. Positions are given as tile coordinates, which assertAt turns
 * into player units at 8 per tile. Some tests zero lastMove, startTime or deathTime so that a step
 * gated on time happens on the next tick without a real wait.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Play on the shipped maps (levels counted from 0 here, as GameScreen counts them).
 */
public class PlayTest
{
    private static GameState player()
    {
        return Auto.player();
    }

    /**
     * Takes tile coordinates and expects the player's x and y at 8 units per tile, so assertAt(7,
     * 6) expects x 56 and y 48.
     */
    private static void assertAt( int x, int y )
    {
        assertEquals( "x", x * 8, player().x );
        assertEquals( "y", y * 8, player().y );
    }

    /**
     * Indexed column first, then row, in the same x, y order that assertAt and Auto.walkTo use.
     */
    private static int tile( int x, int y )
    {
        return Auto.tiles()[ x ][ y ];
    }

    /**
     * Ticks while a forced floor or ice carries the player.
     */
    private static void ride()
    {
        // Ticks until the game's moving flag clears. The cap of 200 ticks ends the loop if a ride
        // never stops, and the caller then checks where the player came to rest.
        for ( int i = 0; i < 200 && ( ( Boolean ) Phone.get( Phone.game, "moving" ) ).booleanValue(); ++i )
            Phone.tick();
    }

    /**
     * Runs the death frames out, 500 ms each.
     */
    private static void dieOut()
    {
        for ( int i = 0; i < 4; ++i )
        {
            // Zeroing deathTime before each tick makes that tick treat the frame's 500 ms as
            // already passed.
            Phone.set( Phone.game, "deathTime", new Long( 0 ) );
            Phone.tick();
        }
    }

    @Test
    public void allTenLevelsArePlayedThroughToEndGame()
    {
        // Down then fire on the menu is the sequence this test uses to start level 0, which the
        // first check in the loop confirms.
        Phone.toMenu();
        Phone.press( Canvas.DOWN );
        Phone.press( Canvas.FIRE );
        for ( int level = 0; level < 10; ++level )
        {
            assertEquals( level, Phone.game.level );
            // The transition is run out before the level is played, and the game is then expected
            // in state 2.
            Phone.finishTransition();
            assertEquals( 2, Phone.game.state );
            Auto.playLevel();
        }
        // After the tenth level the game is expected in state 4, with the menu current and its
        // note reading END GAME.
        assertEquals( 4, Phone.game.state );
        assertSame( Phone.menu, Phone.canvas.current );
        assertEquals( "END GAME", Phone.get( Phone.menu, "note" ) );
    }

    @Test
    public void keysMoveThePlayerHeldOrTappedAndTheViewFollows()
    {
        Phone.play( 0 );
        assertAt( 7, 6 );
        Phone.press( Canvas.RIGHT );
        // One press followed by four ticks moves x only from 56 to 58, a single 2-unit step.
        for ( int i = 0; i < 4; ++i )
            Phone.tick();
        assertEquals( "a tap is one 2-unit step", 58, player().x );
        // Walking left from 58 ends at 50, a full 8 units back, so a held key keeps stepping past
        // the single step of a tap.
        Phone.walk( Canvas.LEFT );
        assertEquals( "a held key keeps stepping", 50, player().x );

        Phone.walk( Canvas.RIGHT );
        // viewY is read after a paint before and after walking down, and one tile down is expected
        // to move it by 24, the tile width and height also given to the TileMap built below.
        Phone.paint();
        Object map = Phone.get( Phone.game, "tileMap" );
        int viewY = ( ( Integer ) Phone.get( map, "viewY" ) ).intValue();
        Phone.walk( Canvas.DOWN );
        Phone.paint();
        assertEquals( viewY + 24, ( ( Integer ) Phone.get( map, "viewY" ) ).intValue() );

        TileMap tiles = ( TileMap ) map;
        int w = ( ( Integer ) Phone.get( map, "viewWidth" ) ).intValue();
        int h = ( ( Integer ) Phone.get( map, "viewHeight" ) ).intValue();
        Image twice = Image.createImage( w, h );
        // Scrolls to 24 and then 48 with no paint in between. A fresh map with the same tiles,
        // tileset and scores scrolls straight to 48, and both pictures must match pixel for pixel.
        tiles.scrollTo( 0, 24 );
        tiles.scrollTo( 0, 48 );
        tiles.paint( twice.getGraphics(), 0, 0 );
        TileMap fresh = new TileMap( tiles.mapColumns, tiles.mapRows, tiles.tileset, 24, 24, 2 );
        fresh.setTiles( tiles.tileIndices, tiles.mapColumns, tiles.mapRows );
        fresh.tileScores = tiles.tileScores;
        fresh.resizeView( w, h );
        fresh.scrollTo( 0, 48 );
        Image once = Image.createImage( w, h );
        fresh.paint( once.getGraphics(), 0, 0 );
        assertArrayEquals( "two scrolls before a paint", rgb( once ), rgb( twice ) );
    }

    private static int[] rgb( Image image )
    {
        // Reads the whole image as packed RGB ints, row by row with the image width as scan
        // length, so two images can be compared as arrays.
        int[] rgb = new int[ image.getWidth() * image.getHeight() ];
        image.getRGB( rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight() );
        return rgb;
    }

    @Test
    public void itemsArePickedUpNamedAndShown()
    {
        Phone.play( 0 );
        Auto.walkTo( 7, 4 );
        assertEquals( "cheese", 1, player().chips );
        Auto.walkTo( 13, 6 );
        // Picking up the red key sets the status message and leaves tile value 1 at (13, 6).
        // Doors, water and dirt leave the same value 1 in the other tests.
        assertEquals( 1, player().redKeys );
        assertEquals( "Red Key", Phone.get( Phone.game, "statusMessage" ) );
        assertEquals( 1, tile( 13, 6 ) );
        // Looks in a strip 24 wide and 100 high at the right edge of the screen for the key colour
        // 0xe02020. The status line is found by any pixel of 0xff0000.
        int hudX = Phone.canvas.getWidth() - 24;
        assertTrue( "the red key in the HUD", Phone.count( Phone.paint(), 0xe02020, hudX, 0, 24, 100 ) > 0 );
        assertTrue( "the status line", Phone.count( Phone.paint(), 0xff0000 ) > 0 );
    }

    @Test
    public void doorsOpenWithTheirKeyAndTheSocketWithEnoughCheese()
    {
        Phone.play( 0 );
        Auto.walkTo( 6, 7 );
        // Without the key the step down from (6, 7) is refused and the player stays put.
        Phone.walk( Canvas.DOWN );
        assertAt( 6, 7 );
        // With the key from (13, 6) the walk back through (6, 8) opens that door, which leaves
        // tile value 1 and spends the key.
        Auto.walkTo( 13, 6 );
        Auto.walkTo( 6, 9 );
        assertEquals( 1, tile( 6, 8 ) );
        assertEquals( "the key is spent", 0, player().redKeys );

        Auto.walkTo( 7, 9 );
        Phone.walk( Canvas.DOWN );
        assertAt( 7, 9 );
        // With the chips held at this point the step down from (7, 9) is refused. With chips set
        // to 11 the player moves onto (7, 10), which then holds 1.
        player().chips = 11;
        Phone.walk( Canvas.DOWN );
        assertAt( 7, 10 );
        assertEquals( 1, tile( 7, 10 ) );
    }

    @Test
    public void waterAndFireKillWithoutTheirBoots()
    {
        Phone.play( 1 );
        // Walking into the hazard on level 1 without boots takes the player out of play and leaves
        // 2 lives. Level 3 does the same with its hazard.
        Auto.walkTo( 11, 5 );
        assertFalse( player().active );
        assertEquals( 2, player().lives );

        Phone.play( 3 );
        Auto.walkTo( 11, 7 );
        Phone.walk( Canvas.UP );
        assertFalse( player().active );
        assertEquals( 2, player().lives );
    }

    @Test
    public void flippersSwimAndFireBootsWalkOnFire()
    {
        Phone.play( 2 );
        // The first step up on level 2 picks up the flippers. After crossing to (3, 7) the player
        // is still active and specialFloor reads 131072.
        Phone.walk( Canvas.UP );
        assertEquals( "Flippers", Phone.get( Phone.game, "statusMessage" ) );
        Auto.walkTo( 3, 7 );
        assertTrue( player().active );
        assertEquals( "swimming", 131072, ( ( Integer ) Phone.get( Phone.game, "specialFloor" ) ).intValue() );

        Phone.play( 3 );
        Auto.walkTo( 1, 1 );
        Auto.walkTo( 13, 2 );
        assertTrue( player().active );
    }

    @Test
    public void dirtClearsAndGravelStays()
    {
        // Stepping right from (9, 3) leaves tile value 1 at (10, 3). Stepping left onto (4, 3)
        // leaves it holding 1048576.
        Phone.play( 0 );
        Auto.walkTo( 9, 3 );
        Phone.walk( Canvas.RIGHT );
        assertAt( 10, 3 );
        assertEquals( 1, tile( 10, 3 ) );
        Auto.walkTo( 5, 3 );
        Phone.walk( Canvas.LEFT );
        assertAt( 4, 3 );
        assertEquals( 1048576, tile( 4, 3 ) );
    }

    @Test
    public void forcedFloorsCarryUnlessForceBoots()
    {
        Phone.play( 4 );
        Auto.walkTo( 1, 3 );
        // A ride right from (1, 3) stops at (7, 3), and a ride left from (13, 5) stops at (7, 5).
        Phone.walk( Canvas.RIGHT );
        ride();
        assertAt( 7, 3 );
        Auto.walkTo( 13, 5 );
        Phone.walk( Canvas.LEFT );
        ride();
        assertAt( 7, 5 );

        Auto.walkTo( 7, 12 );
        // With forceBoots at 1 after (7, 12), the step up from (12, 10) goes one tile, to (12, 9).
        assertEquals( 1, player().forceBoots );
        Auto.walkTo( 12, 10 );
        Phone.walk( Canvas.UP );
        ride();
        assertAt( 12, 9 );
    }

    @Test
    public void iceSlidesTurnsAtCornersAndBouncesOffWalls()
    {
        Phone.play( 5 );
        Auto.walkTo( 20, 3 );
        // On level 5 a slide right from (20, 3) ends at (23, 7), so it changes direction on the
        // way.
        Phone.walk( Canvas.RIGHT );
        ride();
        assertAt( 23, 7 );

        Auto.walkTo( 4, 20 );
        // A slide left from (4, 20) ends back on the same tile with dir[0] at 1, which the test
        // takes as the bounce.
        Phone.walk( Canvas.LEFT );
        ride();
        assertAt( 4, 20 );
        assertEquals( "bounced back", 1, player().dir[ 0 ] );

        Auto.walkTo( 10, 25 );
        // After the ice boots at (10, 25), two left steps from (5, 20) move one tile each and end
        // at (3, 20).
        assertEquals( "Ice Boots", Phone.get( Phone.game, "statusMessage" ) );
        Auto.walkTo( 5, 20 );
        Phone.walk( Canvas.LEFT );
        Phone.walk( Canvas.LEFT );
        assertAt( 3, 20 );
    }

    @Test
    public void boxesArePushedAndFillWater()
    {
        Phone.play( 1 );
        Vector boxes = ( Vector ) Phone.get( Phone.game, "boxes" );
        // Up, left and down from the level 1 start leave the player at (13, 4) and push box 1 down
        // to y 40. The next left push drops a box into the water, leaving one box and tile value 1
        // at (11, 4).
        Phone.walk( Canvas.UP );
        Phone.walk( Canvas.LEFT );
        Phone.walk( Canvas.DOWN );
        assertAt( 13, 4 );
        assertEquals( "pushed down", 5 * 8, ( ( Cell ) boxes.elementAt( 1 ) ).y );
        Phone.walk( Canvas.LEFT );
        assertEquals( 1, boxes.size() );
        assertEquals( "the water is filled", 1, tile( 11, 4 ) );
    }

    @Test
    public void boxOntoABombDestroysBoth()
    {
        Phone.play( 9 );
        Vector boxes = ( Vector ) Phone.get( Phone.game, "boxes" );
        Vector monsters = ( Vector ) Phone.get( Phone.game, "monsters" );
        Auto.walkTo( 14, 3 );
        // On level 9, seven pushes down from (14, 3) are expected to leave 14 boxes and 4
        // monsters.
        for ( int i = 0; i < 7; ++i )
            Phone.walk( Canvas.DOWN );
        assertEquals( 14, boxes.size() );
        assertEquals( 4, monsters.size() );
    }

    @Test
    public void monstersMoveByTheirRules()
    {
        Phone.play( 3 );
        Monster kitten = ( Monster ) ( ( Vector ) Phone.get( Phone.game, "monsters" ) ).elementAt( 0 );
        for ( int i = 0; i < 8; ++i )
        {
            // lastMove is zeroed before each of the eight ticks so no tick waits on real time
            // between moves.
            kitten.lastMove = 0;
            Phone.tick();
        }
        assertEquals( "the kitten comes for the player", 7 * 8, kitten.x );

        Phone.play( 9 );
        Monster bomb = ( Monster ) ( ( Vector ) Phone.get( Phone.game, "monsters" ) ).elementAt( 0 );
        // Given the same reset, a bomb stays at x 80.
        bomb.lastMove = 0;
        Phone.tick();
        assertEquals( "a bomb stays", 10 * 8, bomb.x );

        Phone.play( 7 );
        // After eight ticks the last monster of level 7 is expected to face direction 3.
        Monster pinkball = ( Monster ) ( ( Vector ) Phone.get( Phone.game, "monsters" ) ).lastElement();
        for ( int i = 0; i < 8; ++i )
        {
            pinkball.lastMove = 0;
            Phone.tick();
        }
        assertEquals( "a pinkball turns back off the wall", 3, pinkball.direction );
    }

    @Test
    public void contactCostsAHeartAndTheLastIsGameOver()
    {
        Phone.play( 3 );
        Monster kitten = ( Monster ) ( ( Vector ) Phone.get( Phone.game, "monsters" ) ).elementAt( 0 );
        Auto.walkTo( 3, 9 );
        // startTime is zeroed and a tick is run before the kitten is placed on the player. After
        // dying out, the player is back at (1, 9) with spawnProtected set, which is why the second
        // contact zeroes startTime again.
        player().startTime = 0;
        Phone.tick();
        kitten.x = player().x;
        kitten.y = player().y;
        Phone.tick();
        assertFalse( player().active );
        assertEquals( 2, player().lives );
        dieOut();
        assertTrue( player().active );
        assertAt( 1, 9 );
        assertTrue( "protected again", player().spawnProtected );

        // With lives at 1 the same contact ends the game, and the menu shows GAME OVER.
        player().lives = 1;
        player().startTime = 0;
        Phone.tick();
        kitten.x = player().x;
        kitten.y = player().y;
        Phone.tick();
        assertSame( Phone.menu, Phone.canvas.current );
        assertEquals( "GAME OVER", Phone.get( Phone.menu, "note" ) );
    }

    @Test
    public void theTrapStripsTheItems()
    {
        Phone.play( 0 );
        Auto.walkTo( 13, 6 );
        Vector monsters = ( Vector ) Phone.get( Phone.game, "monsters" );
        // A monster built with 31 is placed on the player's tile after the red key is taken. It
        // must take the key and leave the player active.
        monsters.addElement( new Monster( player().x, player().y, 31, 0, 0 ) );
        player().startTime = 0;
        Phone.tick();
        Phone.tick();
        assertEquals( 0, player().redKeys );
        assertTrue( player().active );
    }

    @Test
    public void theClockCountsDownEachSecond()
    {
        Phone.play( 0 );
        // The first tick leaves 100 seconds. Setting lastSecondTick a second back makes the next
        // tick take one off, giving 99.
        Phone.tick();
        assertEquals( 100, ( ( Integer ) Phone.get( Phone.game, "timeLeft" ) ).intValue() );
        Phone.set( Phone.game, "lastSecondTick", new Long( System.currentTimeMillis() - 1000 ) );
        Phone.tick();
        assertEquals( 99, ( ( Integer ) Phone.get( Phone.game, "timeLeft" ) ).intValue() );
    }
}
