import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Plays the shipped maps for the tests: shortest walks, a tile at a time, over the tiles the
 * player can take with what it carries now, round the monsters and boxes.
 */
public class Auto
{
    /**
     * Each row is dx, dy and the game action. A row's index is what first[] records.
     */
    static final int[][] STEPS = { { 0, 1, Canvas.DOWN }, { 0, -1, Canvas.UP }, { -1, 0, Canvas.LEFT }, { 1, 0, Canvas.RIGHT } };

    static GameState player()
    {
        return ( GameState ) Phone.get( Phone.game, "player" );
    }

    static int[][] tiles()
    {
        return ( ( TileMap ) Phone.get( Phone.game, "tileMap" ) ).tileIndices;
    }

    static boolean passable( int v, GameState p )
    {
        // Any of these bits opens the tile, whatever the player holds.
        if ( ( v & ( 1 | 0x7fc | 524288 | 1048576 ) ) != 0 )
            return true;
        switch ( v )
        {
        case 2048:
        case 4096:
            return p.chips >= ( ( Integer ) Phone.get( Phone.game, "requiredChips" ) ).intValue();
        case 8192: return p.blueKeys > 0;
        case 16384: return p.redKeys > 0;
        case 32768: return p.greenKeys > 0;
        case 65536: return p.yellowKeys > 0;
        case 131072: return p.flippers > 0;
        case 262144: return p.fireBoots > 0;
        }
        // The remaining tiles need force boots or ice boots, depending on which bits are set.
        return ( v & 0x1e00000 ) != 0 ? p.forceBoots > 0 : ( v & 0x3e000000 ) != 0 && p.iceBoots > 0;
    }

    /**
     * Walks one tile towards the nearest tile holding a bit of mask, or towards ( tx, ty ) when
     * mask is 0 (that tile is entered whatever it is). False when there is no way.
     */
    static boolean step( int mask, int tx, int ty )
    {
        GameState p = player();
        int[][] t = tiles();
        int w = t.length;
        int h = t[ 0 ].length;
        boolean[][] taken = new boolean[ w ][ h ];
        Vector cells = new Vector();
        Vector monsters = ( Vector ) Phone.get( Phone.game, "monsters" );
        Vector boxes = ( Vector ) Phone.get( Phone.game, "boxes" );
        for ( int i = 0; i < monsters.size(); ++i )
            cells.addElement( monsters.elementAt( i ) );
        for ( int i = 0; i < boxes.size(); ++i )
            cells.addElement( boxes.elementAt( i ) );
        for ( int i = 0; i < cells.size(); ++i )
        {
            Cell c = ( Cell ) cells.elementAt( i );
            // Positions are in world units, 8 per tile. Marking both corners blocks every tile a
            // cell overlaps: x 12 covers tiles 1 and 2.
            taken[ c.x / 8 ][ c.y / 8 ] = taken[ ( c.x + 7 ) / 8 ][ ( c.y + 7 ) / 8 ] = true;
        }
        // Tiles are numbered x * h + y.
        int start = ( p.x / 8 ) * h + p.y / 8;
        int[] first = new int[ w * h ];
        for ( int i = 0; i < first.length; ++i )
            first[ i ] = -1;
        int[] queue = new int[ w * h ];
        int head = 0;
        int tail = 0;
        queue[ tail++ ] = start;
        // first[] holds the index of the opening step of the path to each tile, and -1 when the
        // tile is unseen. The value 4 only marks the start as seen.
        first[ start ] = 4;
        while ( head < tail )
        {
            int cell = queue[ head++ ];
            int x = cell / h;
            int y = cell % h;
            // Breadth-first order means the first match is a nearest one.
            if ( cell != start && ( mask == 0 ? x == tx && y == ty : ( t[ x ][ y ] & mask ) != 0 ) )
            {
                Phone.walk( STEPS[ first[ cell ] ][ 2 ] );
                return true;
            }
            for ( int d = 0; d < 4; ++d )
            {
                int nx = x + STEPS[ d ][ 0 ];
                int ny = y + STEPS[ d ][ 1 ];
                int next = nx * h + ny;
                if ( nx < 0 || ny < 0 || nx >= w || ny >= h || first[ next ] != -1 || taken[ nx ][ ny ] )
                    continue;
                // The target of a walkTo is entered even if it is not passable.
                if ( passable( t[ nx ][ ny ], p ) || ( mask == 0 && nx == tx && ny == ty ) )
                {
                    first[ next ] = cell == start ? d : first[ cell ];
                    queue[ tail++ ] = next;
                }
            }
        }
        return false;
    }

    static void walkTo( int x, int y )
    {
        // Stops at 200 steps or at the exact world position of the tile.
        for ( int i = 0; i < 200 && ( player().x != x * 8 || player().y != y * 8 ); ++i )
        {
            if ( !step( 0, x, y ) )
                throw new AssertionError( "no way to " + x + "," + y );
        }
    }

    /**
     * Takes every item it can reach, then the exit, and waits out the spawn protection, during
     * which the exit is not acted on.
     */
    static void playLevel()
    {
        int level = Phone.game.level;
        // Stops when the level changes, when state leaves 2, or after 2000 rounds.
        for ( int i = 0; i < 2000 && Phone.game.level == level && Phone.game.state == 2; ++i )
        {
            if ( ( ( Boolean ) Phone.get( Phone.game, "levelWon" ) ).booleanValue() )
            {
                // Zeroing startTime ends the wait at once.
                player().startTime = 0;
                Phone.tick();
            }
            else if ( !step( 0x7fc, 0, 0 ) && !step( 2048, 0, 0 ) )
                throw new AssertionError( "level " + ( level + 1 ) + ": no way on" );
        }
    }
}
