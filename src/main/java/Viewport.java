import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas: paints the current screen and hands it the keys as game actions.
 */
public class Viewport extends Canvas
{
    public BaseCanvas current;
    public MenuScreen menuScreen;

    public Viewport()
    {
        // Full screen mode, so the getWidth and getHeight that layout reads cover the whole
        // screen.
        setFullScreenMode( true );
    }

    protected void paint( Graphics g )
    {
        if ( current != null )
            current.paint( g );
    }

    /**
     * Keys with no game action, the soft keys and 0 among them, give 0, which pauses the game.
     */
    protected void keyPressed( int keyCode )
    {
        // The menu gets game actions. Any other current screen is cast to GameScreen, so only
        // these two may be current.
        if ( current == menuScreen )
            menuScreen.keyPressed( getGameAction( keyCode ) );
        else if ( current != null )
            ( ( GameScreen ) current ).setPendingDir( getGameAction( keyCode ) );
    }

    protected void keyReleased( int keyCode )
    {
        // Key releases go to the game only; the menu acts on presses.
        if ( current != null && current != menuScreen )
            ( ( GameScreen ) current ).clearPending( getGameAction( keyCode ) );
    }
}
