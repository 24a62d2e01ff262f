/*
 * Starts the app and checks the splash. The game canvas is current in state 10 with a yellow pixel
 * of the frame at mid-screen, and an update keeps it until 2 s have passed. Once lastSplashTime is
 * moved 2 s back, one update shows the menu and leaves the game in state 4.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void splashShowsThenGivesWayToTheMenu()
    {
        Phone.start();
        assertSame( Phone.game, Phone.canvas.current );
        assertEquals( 10, Phone.game.state );
        // the splash's yellow frame sits in the middle of the screen
        int x = ( Phone.canvas.getWidth() - 120 ) / 2 + 1;
        assertEquals( 1, Phone.count( Phone.paint(), 0xf5d442, x, Phone.canvas.getHeight() / 2, 1, 1 ) );

        Phone.game.update();
        assertSame( "before 2 s the splash stays", Phone.game, Phone.canvas.current );

        // Moving lastSplashTime back avoids a real 2 s wait.
        Phone.set( Phone.game, "lastSplashTime", new Long( System.currentTimeMillis() - 2000 ) );
        Phone.game.update();
        assertSame( Phone.menu, Phone.canvas.current );
        assertTrue( Phone.menu.visible );
        assertEquals( 4, Phone.game.state );
    }
}
