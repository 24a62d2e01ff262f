import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws sprite frames, the level title banner and the level-start transition.
 */
public class SpriteRenderer
{
    /**
     * The transition length is counted in paints, not in time.
     */
    private static final int TRANSITION_FRAMES = 50;

    /**
     * The banner state is static, so only one banner and transition exist at a time.
     */
    private static String bannerText = "";
    private static int bannerColor;
    private static int bannerWidth;
    private static int bannerHeight;
    private static int transitionFrame;

    /**
     * Draws frame ( column, row ) of a sheet cut into w x h frames, its top left at x, y.
     */
    public static void draw( Graphics g, Image sheet, int x, int y, int column, int row, int w, int h )
    {
        g.drawRegion( sheet, column * w, row * h, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT );
    }

    /**
     * Draws the title on a band across the middle of the screen and starts the transition.
     */
    public static void drawBanner( Graphics g, int color, String text, int width, int height )
    {
        bannerText = text;
        bannerColor = color;
        bannerWidth = width;
        bannerHeight = height;
        transitionFrame = 0;
        // drawBanner must run before drawTransition; it sets the size and resets the frame the
        // bars use.
        paintBanner( g );
    }

    /**
     * Draws one frame of the transition: two bars that open from the middle, with the banner kept
     * over them. Returns true once the bars are gone.
     */
    public static boolean drawTransition( Graphics g )
    {
        // Each bar shrinks linearly from half the height. For example, with height 320 it is 160
        // at frame 0, 80 at frame 25 and 0 at frame 50.
        int bar = ( bannerHeight / 2 ) * ( TRANSITION_FRAMES - transitionFrame ) / TRANSITION_FRAMES;
        g.setColor( 0 );
        g.fillRect( 0, 0, bannerWidth, bar );
        g.fillRect( 0, bannerHeight - bar, bannerWidth, bar );
        paintBanner( g );
        // Returns true on the 51st call, after the frame where the bars are 0.
        return ++transitionFrame > TRANSITION_FRAMES;
    }

    private static void paintBanner( Graphics g )
    {
        // The band follows the Graphics object's current font.
        int bandHeight = g.getFont().getHeight() + 8;
        int top = ( bannerHeight - bandHeight ) / 2;
        g.setColor( bannerColor );
        g.fillRect( 0, top, bannerWidth, bandHeight );
        g.setColor( 255, 255, 0 );
        g.drawString( bannerText, bannerWidth / 2, top + 4, Graphics.TOP | Graphics.HCENTER );
    }
}
