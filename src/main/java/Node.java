/*
 * Holds an id, a name and a Vector of Command children. addChild appends a child and keeps
 * childCount equal to the Vector's size.
 */
import java.util.Vector;

public class Node {

    public Node(int id, String name) {
        children = new Vector();
        depth = 0;
        childCount = 0;
        this.id = id;
        this.name = name;
    }

    public void addChild(Command command) {
        children.addElement(command);
        childCount = children.size();
    }

    public int id;
    public String name = "";
    public Vector children;
    public int depth;
    public NodeOwner parent;
    public int childCount;
    public int x;
    public int y;
}
