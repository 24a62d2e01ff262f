import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen that the Viewport shows: the game or the menu. The Viewport paints the current
 * screen, and MainApp's loop calls its update().
 */
public abstract class BaseCanvas implements NodeOwner
{
    /**
     * Images shared between screens; the help text's <img> tags index it by sheet number.
     */
    public static Vector preloaded = new Vector();

    public int state;
    public int width;
    public int height;
    public boolean visible;
    public boolean active;
    public Viewport canvas;
    public int level;
    public int levelCount;
    public long elapsedTime;
    public String helpText = "";
    /**
     * The one tone player, shared: only the game plays sounds.
     */
    public static SoundPlayer soundPlayer = new SoundPlayer();
    public int backgroundColor = 0x000000;
    public int textColor = 0xffffff;

    /**
     * Reads the archive "/" + name: per entry a UTF name, an int length and the bytes. Returns
     * name -> Image for the entry called only, or for every entry when only is "".
     */
    public Hashtable loadResources( Object owner, String name, String only )
    {
        // A missing archive or a bad entry ends up in the catch below, and the images read so far
        // are still returned.
        Hashtable images = new Hashtable();
        try
        {
            DataInputStream in = new DataInputStream(
                    owner.getClass().getResourceAsStream( "/" + name ) );
            try
            {
                // This loop ends only by an exception. A clean end of the stream lands in the
                // empty EOFException catch. A truncated last entry also raises EOFException from
                // readFully, so that entry is not loaded.
                while ( true )
                {
                    String entry = in.readUTF();
                    byte[] data = new byte[ in.readInt() ];
                    in.readFully( data );
                    // Every entry's bytes are read even when skipped, so the stream stays at the
                    // start of the next entry's name.
                    if ( only.length() == 0 || only.equals( entry ) )
                        images.put( entry, Image.createImage( data, 0, data.length ) );
                }
            }
            catch ( EOFException end )
            {
            }
            in.close();
        }
        catch ( Exception e )
        {
            // An Image.createImage failure also lands here and stops the reading; entries after
            // the failing one are not loaded.
            System.err.println( "loadResources=" + e );
        }
        return images;
    }

    /**
     * Sizes the screen from the real canvas.
     */
    public void layout( Viewport v )
    {
        // layout must run before message(), which reaches the menu through canvas.
        canvas = v;
        width = v.getWidth();
        height = v.getHeight();
    }

    /**
     * Called as the screen hands the display to the menu.
     */
    public void onPause()
    {
    }

    /**
     * Commands the screen does not handle itself end here.
     */
    public void onCommand( Command c, boolean userDefined )
    {
    }

    /**
     * Called before a level is built.
     */
    public void prepareLevel()
    {
    }

    /**
     * Hands the display back to the menu, which shows text.
     */
    public void message( String text )
    {
        // The screen stops being shown and acted on before the menu takes canvas.current.
        visible = false;
        active = false;
        canvas.menuScreen.show( text );
    }

    public abstract void update();

    public abstract void paint( Graphics g );
}
