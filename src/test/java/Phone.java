import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets the emulated phone up without a window, starts the MIDlet, and drives it as the canvas
 * does: keys through Viewport, paints into an image, and the loop's update() called by hand.
 */
public class Phone
{
    static MainApp app;
    static Viewport canvas;
    static GameScreen game;
    static MenuScreen menu;
    /**
     * Set when the MIDlet tells the emulator it has ended.
     */
    static boolean destroyed;

    static
    {
        final EmulatorContext[] context = new EmulatorContext[ 1 ];
        context[ 0 ] = new EmulatorContext()
        {
            DisplayComponent component = new NoUiDisplayComponent();
            InputMethod input = new J2SEInputMethod();
            // The device display gets this context.
            DeviceDisplay display = new J2SEDeviceDisplay( this );
            FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources are read from the test class path.
            public InputStream getResourceAsStream( String name ) { return Phone.class.getResourceAsStream( name ); }
            public boolean platformRequest( String url ) { return false; }
        };
        J2SEDevice device = new J2SEDevice();
        DeviceFactory.setDevice( device );
        device.init( context[ 0 ] );
        // Every call to the emulator returns null; only notifyDestroyed is recorded.
        MIDletBridge.setMicroEmulator( ( MicroEmulator ) Proxy.newProxyInstance( Phone.class.getClassLoader(),
                new Class[] { MicroEmulator.class }, new InvocationHandler()
                {
                    public Object invoke( Object proxy, Method method, Object[] args )
                    {
                        // The |= keeps the flag set once notifyDestroyed has been seen.
                        destroyed |= method.getName().equals( "notifyDestroyed" );
                        return null;
                    }
                } ) );
    }

    /**
     * Starts a fresh MIDlet, with its loop stopped so that the test calls update() itself.
     */
    static void start()
    {
        app = new MainApp();
        app.startApp();
        // pauseApp clears loop, so the thread startApp started returns at its check and the test
        // calls update() itself.
        app.pauseApp();
        canvas = MainApp.display;
        game = ( GameScreen ) canvas.current;
        menu = canvas.menuScreen;
        // lastError is static and would carry over from an earlier test.
        MainApp.lastError = "";
        destroyed = false;
    }

    /**
     * Starts the MIDlet and lets the splash give way to the menu.
     */
    static void toMenu()
    {
        start();
        set( game, "lastSplashTime", new Long( 0 ) );
        game.update();
    }

    /**
     * Begins level ( 0-based ) as the menu's New game does, past its transition.
     */
    static void play( int level )
    {
        toMenu();
        game.beginLevel( level );
        finishTransition();
    }

    static void press( int gameAction )
    {
        // Game action 0 has no key code of its own. The key used here has no game action, so
        // Viewport passes 0.
        int key = gameAction == 0 ? -7 : canvas.getKeyCode( gameAction );
        canvas.keyPressed( key );
        // The release follows at once, so no direction is left pending.
        canvas.keyReleased( key );
    }

    static Image paint()
    {
        Image screen = Image.createImage( canvas.getWidth(), canvas.getHeight() );
        canvas.paint( screen.getGraphics() );
        return screen;
    }

    /**
     * How many pixels of the area have the colour.
     */
    static int count( Image image, int color, int x, int y, int w, int h )
    {
        int[] rgb = new int[ w * h ];
        image.getRGB( rgb, 0, w, x, y, w, h );
        int n = 0;
        for ( int i = 0; i < rgb.length; ++i )
            n += ( rgb[ i ] & 0xffffff ) == color ? 1 : 0;
        return n;
    }

    static int count( Image image, int color )
    {
        return count( image, color, 0, 0, image.getWidth(), image.getHeight() );
    }

    /**
     * Paints until the level-start transition is over.
     */
    static void finishTransition()
    {
        // 100 paints is more than the 51 the transition takes.
        for ( int i = 0; i < 100 && game.state == 6; ++i )
            paint();
    }

    /**
     * One update() with the player's step timer run out, so that a pending move is taken now.
     */
    static void tick()
    {
        set( game, "lastPlayerMove", new Long( 0 ) );
        canvas.current.update();
    }

    /**
     * Holds a direction key for one tile: four 2-unit steps.
     */
    static void walk( int gameAction )
    {
        int key = canvas.getKeyCode( gameAction );
        canvas.keyPressed( key );
        // Four 2-unit steps make 8 units, one tile.
        for ( int i = 0; i < 4; ++i )
            tick();
        canvas.keyReleased( key );
    }

    static Object get( Object owner, String name )
    {
        try
        {
            return field( owner, name ).get( owner );
        }
        catch ( Exception e )
        {
            // Checked reflection exceptions are rethrown unchecked so that tests need no throws
            // clause.
            throw new RuntimeException( e );
        }
    }

    static void set( Object owner, String name, Object value )
    {
        try
        {
            field( owner, name ).set( owner, value );
        }
        catch ( Exception e )
        {
            throw new RuntimeException( e );
        }
    }

    private static Field field( Object owner, String name ) throws NoSuchFieldException
    {
        // Walks up the superclasses, so fields declared in BaseCanvas are found on GameScreen or
        // MenuScreen.
        for ( Class c = owner.getClass(); c != null; c = c.getSuperclass() )
        {
            try
            {
                Field f = c.getDeclaredField( name );
                // setAccessible lets tests read and write private fields.
                f.setAccessible( true );
                return f;
            }
            catch ( NoSuchFieldException e )
            {
            }
        }
        throw new NoSuchFieldException( name );
    }
}
