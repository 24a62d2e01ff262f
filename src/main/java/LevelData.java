/*
 * Builds the placement list for each of ten levels, 0 to 9, as a new Vector of Cell objects
 * followed by Integer values, and holds a separate fixed byte table. Every level that has Cells
 * gives each one a position, a kind and sometimes a direction, using either the three- or the
 * five-argument Cell constructor. Level 7 builds most of its Cells in a loop, while the others
 * list them one by one. The patterns table is not read by getEntries.
 */
import java.util.Vector;

public class LevelData {

    /**
     * Ten rows, each holding the same four values in the same order.
     */
    public static final byte[][] patterns = {
        {1, 9, 2, 6},
        {1, 9, 2, 6},
        {1, 9, 2, 6},
        {1, 9, 2, 6},
        {1, 9, 2, 6},
        {1, 9, 2, 6},
        {1, 9, 2, 6},
        {1, 9, 2, 6},
        {1, 9, 2, 6},
        {1, 9, 2, 6}
    };



    /**
     * Returns the entries for level, with Cell placements first and plain Integer values after;
     * any level outside 0 to 9 gives null.
     */
    public static final Vector getEntries(int level) {
        // A new Vector is built on each call, so a caller may change or consume it without
        // affecting later calls for the same level.
        Vector v = new Vector();
        switch (level) {
            // The trailing Integers are read by position, so callers depend on their order and
            // count: four in every level.
            case 0:
                // Level 0 places no Cells, so its Vector holds only the Integers, and the first
                // element is already an Integer.
                v.addElement(new Integer(7));
                v.addElement(new Integer(6));
                v.addElement(new Integer(11));
                v.addElement(new Integer(100));
                return v;
            case 1:
                v.addElement(new Cell(13, 4, 38));
                v.addElement(new Cell(12, 4, 38));
                // The five-argument form stores 0 and 1 in dir[0] and dir[1], so this Cell and the
                // next share one direction, while the one after uses 1 and 0.
                v.addElement(new Cell(4, 4, 32, 0, 1));
                v.addElement(new Cell(4, 6, 32, 0, 1));
                v.addElement(new Cell(5, 7, 32, 1, 0));
                v.addElement(new Integer(14));
                v.addElement(new Integer(4));
                v.addElement(new Integer(4));
                v.addElement(new Integer(100));
                return v;
            case 2:
                v.addElement(new Integer(7));
                v.addElement(new Integer(10));
                v.addElement(new Integer(4));
                v.addElement(new Integer(100));
                return v;
            case 3:
                // Level 3 places one Cell, so the Integers start at index 1.
                v.addElement(new Cell(9, 9, 33, 1, 0));
                v.addElement(new Integer(1));
                v.addElement(new Integer(9));
                v.addElement(new Integer(1));
                v.addElement(new Integer(100));
                return v;
            case 4:
                // A negative direction value is allowed; here dir[1] is -1.
                v.addElement(new Cell(3, 25, 32, 0, -1));
                v.addElement(new Integer(1));
                v.addElement(new Integer(1));
                v.addElement(new Integer(0));
                v.addElement(new Integer(200));
                return v;
            case 5:
                v.addElement(new Cell(17, 28, 32, 1, 0));
                v.addElement(new Cell(5, 8, 34, 0, 1));
                v.addElement(new Cell(27, 11, 35, 0, -1));
                v.addElement(new Integer(15));
                v.addElement(new Integer(17));
                v.addElement(new Integer(3));
                v.addElement(new Integer(300));
                return v;
            case 6:
                v.addElement(new Cell(4, 18, 33, 1, 0));
                v.addElement(new Cell(17, 18, 33, 0, 1));
                v.addElement(new Integer(10));
                v.addElement(new Integer(3));
                v.addElement(new Integer(324));
                v.addElement(new Integer(200));
                return v;
            case 7:
                v.addElement(new Cell(2, 1, 37, -1, 0));
                v.addElement(new Cell(16, 1, 37, -1, 0));
                // The loop runs for i equal to 6, 11, 16, 21 and 26 and adds two Cells each time,
                // at x 2 and x 15. Level 7 therefore holds 2 + 10 + 2 = 14 Cells before its
                // Integers.
                for (int i = 6; i < 27; i += 5) {
                    v.addElement(new Cell(2, i, 37, -1, 0));
                    v.addElement(new Cell(15, i, 37, -1, 0));
                }
                // The three-argument Cell leaves both dir values at zero, unlike the five-argument
                // form used above.
                v.addElement(new Cell(6, 6, 38));
                v.addElement(new Cell(7, 6, 38));
                v.addElement(new Integer(1));
                v.addElement(new Integer(4));
                v.addElement(new Integer(22));
                v.addElement(new Integer(300));
                return v;
            case 8:
                v.addElement(new Integer(1));
                v.addElement(new Integer(8));
                v.addElement(new Integer(118));
                v.addElement(new Integer(60));
                return v;
            case 9:
                // Level 9 places fifteen three-argument Cells of one kind, whose dir stays zero,
                // and then five Cells with dir 1 and 0, twenty Cells in all.
                v.addElement(new Cell(28, 1, 38));
                v.addElement(new Cell(4, 3, 38));
                v.addElement(new Cell(20, 3, 38));
                v.addElement(new Cell(14, 4, 38));
                v.addElement(new Cell(26, 5, 38));
                v.addElement(new Cell(23, 6, 38));
                v.addElement(new Cell(3, 7, 38));
                v.addElement(new Cell(8, 8, 38));
                v.addElement(new Cell(11, 9, 38));
                v.addElement(new Cell(2, 12, 38));
                v.addElement(new Cell(8, 13, 38));
                v.addElement(new Cell(6, 16, 38));
                v.addElement(new Cell(2, 21, 38));
                v.addElement(new Cell(7, 24, 38));
                v.addElement(new Cell(5, 27, 38));
                v.addElement(new Cell(19, 9, 30, 1, 0));
                v.addElement(new Cell(14, 11, 30, 1, 0));
                v.addElement(new Cell(14, 12, 30, 1, 0));
                v.addElement(new Cell(10, 16, 30, 1, 0));
                v.addElement(new Cell(10, 17, 30, 1, 0));
                v.addElement(new Integer(5));
                v.addElement(new Integer(30));
                v.addElement(new Integer(0));
                v.addElement(new Integer(600));
                return v;
        }
        // Any level not matched by a case, such as -1 or 10, falls through to here, so callers
        // must check for null before reading the Vector.
        return null;
    }
}
