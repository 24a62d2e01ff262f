/*
 * Stand-in for the phone's tone device. MicroEmulator's own Manager answers null for
 * "device://tone"; this class stands ahead of it on the class path when the game is started and
 * in the tests. It is not part of the game and never goes into its jar.
 */
package javax.microedition.media;

public final class Manager
{
    public static Player createPlayer( String locator ) throws MediaException
    {
        // A null locator throws MediaException here, unlike MMAPI, which throws
        // IllegalArgumentException.
        if ( !"device://tone".equals( locator ) )
            throw new MediaException( "no player for " + locator );
        return new TonePlayer();
    }
}
