/**
 * A floating text that GameScreen.paint() draws at x, y (world pixels) for value frames.
 */
public class Message
{
    public String text;
    public int x;
    public int y;
    /**
     * This is a frame count, not a score.
     */
    public int value;
}
