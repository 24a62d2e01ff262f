public class GameState extends Cell {

    /**
     * The inherited Cell no-argument constructor leaves dir null, so reset allocates it.
     */
    public GameState() {
        playerName = new String("");
        reset();
    }

    /**
     * Restores defaults: delay 100, three lives, no chips or items, and the start time
     * restarted.
     */
    public void reset() {
        dir = new int[2];
        delay = 100;
        lives = 3;
        chips = 0;
        resetItems();
        active = true;
        spawnProtected = true;
        startTime = System.currentTimeMillis();
    }

    public void resetItems() {
        greenKeys = 0;
        redKeys = 0;
        yellowKeys = 0;
        blueKeys = 0;
        fireBoots = 0;
        iceBoots = 0;
        forceBoots = 0;
        flippers = 0;
    }
    public long startTime;
    public boolean spawnProtected;
    public int greenKeys;
    public int redKeys;
    public int yellowKeys;
    public int blueKeys;
    public int chips;
    public int fireBoots;
    public int iceBoots;
    public int forceBoots;
    public int flippers;
    public int lives;
    public String playerName;
}
