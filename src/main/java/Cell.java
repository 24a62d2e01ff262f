public class Cell {

    public Cell(int x, int y, int kind) {
        dir = new int[2];
        this.x = x;
        this.y = y;
        this.kind = kind;
    }

    /**
     * dx and dy are stored in dir[0] and dir[1]; the shorter constructor leaves both zero.
     */
    public Cell(int x, int y, int kind, int dx, int dy) {
        dir = new int[2];
        dir[0] = dx;
        dir[1] = dy;
        this.x = x;
        this.y = y;
        this.kind = kind;
    }

    /**
     * Leaves dir null; subclasses must allocate it themselves.
     */
    public Cell() {
    }
    public boolean active;
    public int x;
    public int y;
    public int kind;
    public int delay;
    public int dir[];
    public int size;
    public long timestamp;

    {
        size = 8;
    }
}
