import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class PlayTest
{
    @Before
    public void atTheMenu()
    {
        Phone.start();
        Phone.set( Phone.game, "lastSplashTime", new Long( 0 ) );
        Phone.game.update();
    }

    @Test
    public void allTenLevelsArePlayedThroughToEndGame()
    {
        Phone.press( Canvas.DOWN );
        Phone.press( Canvas.FIRE );
        for ( int level = 0; level < 10; ++level )
        {
            assertEquals( level, Phone.game.level );
            Phone.finishTransition();
            assertEquals( 2, Phone.game.state );
            Auto.playLevel();
        }
        assertEquals( 4, Phone.game.state );
        assertSame( Phone.menu, Phone.canvas.current );
        assertEquals( "END GAME", Phone.get( Phone.menu, "note" ) );
    }
}
