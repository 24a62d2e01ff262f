import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu: the Commands of the current Node, moved through with UP and DOWN and picked with
 * FIRE; a picked Command goes to the node's parent. Help shows the game's helpText.
 */
public class MenuScreen extends BaseCanvas
{
    /**
     * The order is the token id. paintHelp treats 1 ("</p>") as a paragraph end, and tokens()
     * treats 3 as <img>.
     */
    private static final String[] TAGS = { "<p>", "</p>", "<br>", "<img>" };

    private MainApp midlet;
    private GameScreen game;
    private Node mainNode;
    private Node levelNode;
    private Node node;
    private int selected;
    /**
     * The first entry painted, moved so that the selected one stays on the screen.
     */
    private int firstEntry;
    /**
     * The text message() hands over, such as "GAME OVER".
     */
    private String note = "";
    private Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );

    private boolean helpShowing;
    /**
     * The help text cut into words, tags and <img> specs, as tokens() gives them.
     */
    private Vector helpTokens;
    private int helpScroll;
    private int helpHeight;

    public MenuScreen( MainApp midlet, GameScreen game )
    {
        this.midlet = midlet;
        this.game = game;

        mainNode = new Node( 0, "Menu" );
        // The main entries come back to this screen's onCommand.
        mainNode.parent = this;
        mainNode.addChild( new Command( "Continue", 1, 0 ) );
        mainNode.addChild( new Command( "New game", 2, 0 ) );
        mainNode.addChild( new Command( "Level", 3, 0 ) );
        mainNode.addChild( new Command( "Help", 4, 0 ) );
        mainNode.addChild( new Command( "Exit", 5, 0 ) );

        // The level commands go straight to the game, which stores the starting level.
        levelNode = new Node( 1, "Level" );
        levelNode.parent = game;
        // Values are 0-based: "Level 3" carries value 2.
        for ( int i = 0; i < game.levelCount; ++i )
            levelNode.addChild( new Command( "Level " + ( i + 1 ), 7, i ) );

        node = mainNode;
        // The help text is cut once, here, so later changes to game.helpText are not shown.
        helpTokens = tokens( game.helpText );
    }

    /**
     * Takes the display back from the game and shows text above the entries.
     */
    public void show( String text )
    {
        note = text;
        node = mainNode;
        selected = 0;
        helpShowing = false;
        visible = true;
        active = true;
        canvas.current = this;
    }

    public void onCommand( Command c, boolean userDefined )
    {
        switch ( c.id )
        {
        case 1:
            game.resumeGame();
            break;
        case 2:
            note = "";
            // startLevel is 1-based and beginLevel takes 0-based: startLevel 10 begins level 9.
            game.beginLevel( game.startLevel - 1 );
            break;
        case 3:
            node = levelNode;
            // Opens the list with the current start level already selected.
            selected = game.startLevel - 1;
            break;
        case 4:
            helpShowing = true;
            helpScroll = 0;
            break;
        case 5:
            midlet.exit();
            break;
        }
    }

    public void keyPressed( int action )
    {
        if ( helpShowing )
        {
            if ( action == Canvas.UP )
                helpScroll = Math.max( 0, helpScroll - 12 );
            else if ( action == Canvas.DOWN )
                helpScroll = Math.max( 0, Math.min( helpScroll + 12, helpHeight - height ) );
            else
                helpShowing = false;
        }
        else if ( action == Canvas.UP )
            selected = ( selected + node.childCount - 1 ) % node.childCount;
        else if ( action == Canvas.DOWN )
            selected = ( selected + 1 ) % node.childCount;
        else if ( action == Canvas.FIRE )
        {
            Command c = ( Command ) node.children.elementAt( selected );
            // The owner is read before node is reset, or mainNode's parent would get the command.
            // The reset comes before onCommand, so a command that sets node itself, like Level,
            // keeps its choice.
            NodeOwner owner = node.parent;
            node = mainNode;
            selected = 0;
            owner.onCommand( c, true );
        }
        canvas.repaint();
    }

    public void update()
    {
        // Repaints on every loop call, roughly every 10 ms.
        canvas.repaint();
    }

    public void paint( Graphics g )
    {
        g.setColor( backgroundColor );
        g.fillRect( 0, 0, width, height );
        g.setFont( font );
        if ( helpShowing )
        {
            paintHelp( g );
            return;
        }
        int lineHeight = font.getHeight() + 6;
        int y = lineHeight;
        g.setColor( textColor );
        g.drawString( node.name, width / 2, y, Graphics.TOP | Graphics.HCENTER );
        y += lineHeight;
        g.setColor( 255, 0, 0 );
        g.drawString( note, width / 2, y, Graphics.TOP | Graphics.HCENTER );
        y += lineHeight;
        // The window scrolls to keep selected in view. For example, with height 200, lineHeight 20
        // and y 60 there are 7 rows, and selecting entry 9 sets firstEntry to 3.
        int rows = ( height - y ) / lineHeight;
        if ( selected < firstEntry )
            firstEntry = selected;
        else if ( selected >= firstEntry + rows )
            firstEntry = selected - rows + 1;
        // Entries below the last row are still drawn and fall off the screen.
        for ( int i = firstEntry; i < node.childCount; ++i )
        {
            Command c = ( Command ) node.children.elementAt( i );
            // The Level entry shows the start level, as in "Level 3".
            String label = c.id == 3 ? c.label + " " + game.startLevel : c.label;
            if ( i == selected )
            {
                g.setColor( 0, 0, 255 );
                g.fillRect( 0, y - 2, width, font.getHeight() + 4 );
            }
            g.setColor( textColor );
            g.drawString( label, width / 2, y, Graphics.TOP | Graphics.HCENTER );
            y += lineHeight;
        }
    }

    /**
     * Flows the help text across the screen: words wrap, <br> breaks the line, a paragraph
     * leaves a gap, and an <img> draws that frame of the preloaded sheet.
     */
    private void paintHelp( Graphics g )
    {
        int x = 4;
        // Scrolling moves the whole flow up; lines above the screen are drawn off it.
        int y = 4 - helpScroll;
        int lineHeight = font.getHeight();
        g.setColor( textColor );
        for ( int i = 0; i < helpTokens.size(); ++i )
        {
            Object token = helpTokens.elementAt( i );
            if ( token instanceof Integer )
            {
                // <p>, </p> and <br> end the line; the end of a paragraph leaves a gap too
                boolean paragraphEnd = ( ( Integer ) token ).intValue() == 1;
                // A tag breaks the line only when it holds something. A paragraph end always moves
                // down, by 1.5 lines.
                if ( x > 4 || paragraphEnd )
                {
                    y += paragraphEnd ? lineHeight + lineHeight / 2 : lineHeight;
                    x = 4;
                    lineHeight = font.getHeight();
                }
                continue;
            }
            int w = token instanceof int[] ? ( ( int[] ) token )[ 2 ] : font.stringWidth( ( String ) token );
            // A token wraps only if it is not first on its line, so a word wider than the screen
            // stays on a line of its own.
            if ( x > 4 && x + w > width - 4 )
            {
                y += lineHeight;
                x = 4;
                lineHeight = font.getHeight();
            }
            if ( token instanceof int[] )
            {
                int[] spec = ( int[] ) token;
                Image sheet = ( Image ) preloaded.elementAt( spec[ 0 ] );
                // Frames are square, spec[2] pixels wide, and counted row by row. For example, a
                // sheet 64 wide with size 16 has 4 per row, so frame 6 is column 2, row 1.
                int perRow = sheet.getWidth() / spec[ 2 ];
                SpriteRenderer.draw( g, sheet, x, y, spec[ 1 ] % perRow, spec[ 1 ] / perRow, spec[ 2 ], spec[ 2 ] );
                // The line grows to fit a picture, plus 2 pixels.
                lineHeight = Math.max( lineHeight, spec[ 2 ] + 2 );
            }
            else
                g.drawString( ( String ) token, x, y, Graphics.TOP | Graphics.LEFT );
            x += w + font.charWidth( ' ' );
        }
        // The total height is kept unscrolled, which keyPressed uses to stop scrolling at the
        // bottom.
        helpHeight = y + lineHeight + helpScroll;
    }

    /**
     * The index in TAGS of the tag that starts at i, or -1.
     */
    private static int tagAt( String text, int i )
    {
        for ( int t = 0; t < TAGS.length; ++t )
        {
            if ( text.startsWith( TAGS[ t ], i ) )
                return t;
        }
        return -1;
    }

    /**
     * Cuts text into words, an Integer ( index in TAGS ) for each tag, and an int[] { sheet, frame, size } for each
     * <img>sheet.frame.size</img>.
     */
    private static Vector tokens( String text )
    {
        Vector v = new Vector();
        int i = 0;
        while ( i < text.length() )
        {
            int tag = tagAt( text, i );
            if ( tag == 3 )
            {
                int close = text.indexOf( "</img>", i );
                // The offset of 5 skips "<img>". Each <img> must be closed and hold three
                // dot-separated integers, or indexOf, substring or parseInt throws here.
                String spec = text.substring( i + 5, close );
                int dot1 = spec.indexOf( '.' );
                int dot2 = spec.indexOf( '.', dot1 + 1 );
                v.addElement( new int[] { Integer.parseInt( spec.substring( 0, dot1 ) ),
                        Integer.parseInt( spec.substring( dot1 + 1, dot2 ) ),
                        Integer.parseInt( spec.substring( dot2 + 1 ) ) } );
                // The offset of 6 steps past "</img>".
                i = close + 6;
            }
            else if ( tag != -1 )
            {
                v.addElement( new Integer( tag ) );
                i += TAGS[ tag ].length();
            }
            else if ( text.charAt( i ) == ' ' )
                ++i;
            else
            {
                int end = i + 1;
                // A word ends at a space or where a tag starts, so "end.<br>" gives "end." and
                // then the tag.
                while ( end < text.length() && text.charAt( end ) != ' ' && tagAt( text, end ) == -1 )
                    ++end;
                v.addElement( text.substring( i, end ) );
                i = end;
            }
        }
        return v;
    }
}
