/*
 * Tests the menu end to end through Phone. Each test starts a fresh MIDlet at the menu, presses
 * keys through the Viewport, paints into images to count pixels of one colour, and reads or sets
 * private game fields by reflection. Main entries count from Continue at 0, so pick(1) is New
 * game, 2 Level, 3 Help and 4 Exit.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MenuTest
{
    @Before
    public void atTheMenu()
    {
        Phone.toMenu();
    }

    /**
     * Counts from the top entry, since show() and every FIRE set the selection back to 0.
     */
    private void pick( int entry )
    {
        for ( int i = 0; i < entry; ++i )
            Phone.press( Canvas.DOWN );
        Phone.press( Canvas.FIRE );
    }

    @Test
    public void newGameStartsLevelOneWithItsBanner()
    {
        // UP wraps from Continue to Exit ((0 + 5 - 1) % 5 = 4), and DOWN wraps back to 0, so
        // pick(1) still lands on New game.
        Phone.press( Canvas.UP );
        Phone.press( Canvas.DOWN );
        pick( 1 );
        assertSame( Phone.game, Phone.canvas.current );
        assertEquals( 0, Phone.game.level );
        assertEquals( 6, Phone.game.state );
        // the banner's yellow title stays on the screen through the transition
        Image screen = Phone.paint();
        Phone.paint();
        Image later = Phone.paint();
        assertTrue( Phone.count( screen, 0xffff00 ) > 0 );
        assertEquals( Phone.count( screen, 0xffff00 ), Phone.count( later, 0xffff00 ) );
        Phone.finishTransition();
        assertEquals( 2, Phone.game.state );
    }

    @Test
    public void newGameBeginsAtTheChosenLevel()
    {
        pick( 2 );
        // The Level list opens on startLevel - 1, here index 0; nine DOWN presses reach "Level
        // 10", whose command value 9 the game stores as startLevel 10.
        for ( int i = 0; i < 9; ++i )
            Phone.press( Canvas.DOWN );
        assertTrue( "Level 10 is highlighted on the screen", Phone.count( Phone.paint(), 0x0000ff ) > 0 );
        Phone.press( Canvas.FIRE );
        assertEquals( 10, Phone.game.startLevel );
        pick( 1 );
        assertEquals( 9, Phone.game.level );
    }

    @Test
    public void pauseGoesToTheMenuAndContinueShiftsTheClocks()
    {
        pick( 1 );
        Phone.finishTransition();
        // The test key -7 has no game action, so the game gets action 0.
        Phone.press( 0 );
        Phone.tick();
        assertEquals( 3, Phone.game.state );
        assertSame( Phone.menu, Phone.canvas.current );

        long tick = ( ( Long ) Phone.get( Phone.game, "lastSecondTick" ) ).longValue();
        long protection = Auto.player().startTime;
        // Making the pause look 60 s old means Continue must push both clocks on by at least that
        // much.
        Phone.set( Phone.game, "pausedAt", new Long( System.currentTimeMillis() - 60000 ) );
        pick( 0 );
        assertEquals( 2, Phone.game.state );
        assertSame( Phone.game, Phone.canvas.current );
        assertTrue( ( ( Long ) Phone.get( Phone.game, "lastSecondTick" ) ).longValue() >= tick + 60000 );
        assertTrue( Auto.player().startTime >= protection + 60000 );
    }

    @Test
    public void helpShowsTheTextAndItsPicturesAndScrolls()
    {
        pick( 3 );
        Image top = Phone.paint();
        assertTrue( "text is drawn", Phone.count( top, 0xffffff ) > 0 );
        int cheese = 0;
        for ( int i = 0; i < 40 && cheese == 0; ++i )
        {
            Phone.press( Canvas.DOWN );
            cheese = Phone.count( Phone.paint(), 0xf5d442 );
        }
        assertTrue( "the cheese picture, frame 2 of MapTile.png", cheese > 0 );
        // Any key but UP or DOWN closes the help.
        Phone.press( Canvas.LEFT );
        assertEquals( 0, Phone.count( Phone.paint(), 0xf5d442 ) );
        assertTrue( "back at the entries", Phone.count( Phone.paint(), 0x0000ff ) > 0 );
    }

    @Test
    public void timesUpIsGameOverAtTheMenu()
    {
        pick( 1 );
        Phone.finishTransition();
        Phone.set( Phone.game, "timeLeft", new Integer( 0 ) );
        // With lastSecondTick at 0 a second is due at once, and timeLeft is already 0.
        Phone.set( Phone.game, "lastSecondTick", new Long( 0 ) );
        Phone.tick();
        assertEquals( "Times Up", Phone.get( Phone.game, "statusMessage" ) );
        assertEquals( 4, Phone.game.state );
        assertSame( Phone.menu, Phone.canvas.current );
        assertEquals( "GAME OVER", Phone.get( Phone.menu, "note" ) );
    }

    @Test
    public void exitEndsTheMidlet()
    {
        pick( 4 );
        assertTrue( Phone.destroyed );
    }
}
