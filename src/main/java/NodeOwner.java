/**
 * What owns a menu Node: the Command picked in the node is handed to it.
 */
public interface NodeOwner
{
    /**
     * userDefined is true when the pick comes from a menu key press.
     */
    public void onCommand( Command c, boolean userDefined );
}
