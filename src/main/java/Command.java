/**
 * A menu entry: label is what the menu shows; id and value tell the owner of its Node what to
 * do, e.g. id 7 with value 2 starts the game at level 3.
 */
public class Command
{
    public String label;
    /**
     * id selects the case in the owner's onCommand switch, and value is its argument.
     */
    public int id;
    public int value;

    public Command( String label, int id, int value )
    {
        this.label = label;
        this.id = id;
        this.value = value;
    }
}
