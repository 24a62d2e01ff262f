public class GameState extends Cell {

    /**
     * The inherited Cell no-argument constructor leaves dir null, so reset allocates it.
     */
    public GameState() {
        playerName = new String("");
        reset();
    }

    /**
     * Restores defaults: delay 100, stage 3, level 0, counters zeroed, and the start time
     * restarted.
     */
    public void reset() {
        dir = new int[2];
        delay = 100;
        stage = 3;
        level = 0;
        resetCounters();
        active = true;
        running = true;
        startTime = System.currentTimeMillis();
    }

    public void resetCounters() {
        score = 0;
        lives = 0;
        combo = 0;
        misses = 0;
        bonus = 0;
        penalty = 0;
        streak = 0;
        maxStreak = 0;
    }
    public long startTime;
    public boolean running;
    public int score;
    public int lives;
    public int combo;
    public int misses;
    public int level;
    public int bonus;
    public int penalty;
    public int streak;
    public int maxStreak;
    public int stage;
    public String playerName;
}
