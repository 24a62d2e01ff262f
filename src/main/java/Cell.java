public class Cell {

    public Cell(int col, int row, int kind) {
        params = new int[2];
        column = col;
        this.row = row;
        this.kind = kind;
    }

    /**
     * p0 and p1 are stored in params[0] and params[1]; the shorter constructor leaves both zero.
     */
    public Cell(int col, int row, int kind, int p0, int p1) {
        params = new int[2];
        params[0] = p0;
        params[1] = p1;
        column = col;
        this.row = row;
        this.kind = kind;
    }

    /**
     * Leaves params null; subclasses must allocate it themselves.
     */
    public Cell() {
    }
    public boolean active;
    public int column;
    public int row;
    public int kind;
    public int state;
    public int params[];
    public int size;
    public long timestamp;

    {
        size = 8;
    }
}
