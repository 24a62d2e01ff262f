/**
 * A level monster (kinds 30 to 37) in world units, 8 per tile. dir holds its step vector.
 */
public class Monster extends Cell
{
    public int direction;
    public int previousDirection;
    public long lastMove;
    /**
     * Milliseconds between 2-unit steps, slower than the player's 100 ms step.
     */
    public int moveDelay = 200;
    public int[] candidateDirs = new int[ 4 ];
    public int frame;
    /**
     * Above 0 while contact hurts the player.
     */
    public int alive = 1;

    /**
     * x and y are world units (tile times 8). kind, p0 and p1 go to Cell as given.
     */
    public Monster( int x, int y, int kind, int p0, int p1 )
    {
        super( x, y, kind, p0, p1 );
    }
}
