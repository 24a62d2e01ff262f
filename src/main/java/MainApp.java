import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the canvas, the game and the menu, shows the canvas and runs the loop that
 * calls the current screen's update().
 */
public class MainApp extends MIDlet implements Runnable
{
    public static Viewport display;
    /**
     * The last error SoundPlayer caught.
     */
    public static String lastError = "";

    private GameScreen game;
    private Thread loop;

    protected void startApp()
    {
        // startApp runs again after each pause. The objects are built only once, but a new loop
        // thread is started every time.
        if ( game == null )
        {
            display = new Viewport();
            game = new GameScreen();
            display.menuScreen = new MenuScreen( this, game );
            game.layout( display );
            display.menuScreen.layout( display );
            game.loadSounds();
            display.current = game;
        }
        Display.getDisplay( this ).setCurrent( display );
        loop = new Thread( this );
        loop.start();
    }

    protected void pauseApp()
    {
        // Clearing loop makes run() return at its next check, because run() compares loop with its
        // own thread.
        loop = null;
    }

    protected void destroyApp( boolean unconditional )
    {
        loop = null;
    }

    /**
     * Ends the MIDlet; the menu's Exit.
     */
    public void exit()
    {
        destroyApp( true );
        notifyDestroyed();
    }

    /**
     * Calls update() about every 10 ms, so the player's 100 ms step keeps its pace.
     */
    public void run()
    {
        Thread self = Thread.currentThread();
        // A new startApp replaces loop, so an older thread still sleeping exits instead of running
        // alongside the new one.
        while ( loop == self )
        {
            display.current.update();
            try
            {
                Thread.sleep( 10 );
            }
            catch ( InterruptedException e )
            {
            }
        }
    }
}
