/*
 * Captures standard output while level 0 is won, the next level is entered, a death happens at
 * (11, 5) and the clock is run out. It then checks that the tone lines for these events were
 * printed in that order.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SoundTest
{
    @Test
    public void doorDeathWinAndLossPlayTheirTones()
    {
        PrintStream out = System.out;
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        // Autoflush sends each printed line into the buffer. The finally block puts the real
        // stream back even if play fails.
        System.setOut( new PrintStream( heard, true ) );
        try
        {
            Phone.play( 0 );
            Auto.playLevel();
            Phone.finishTransition();
            Auto.walkTo( 11, 5 );
            Phone.set( Phone.game, "timeLeft", new Integer( -1 ) );
            Phone.tick();
        }
        finally
        {
            System.setOut( out );
        }
        // Durations are units times 240000 over 64 times the beats per minute. At tempo t the
        // beats per minute are 4t.
        String[] expected = {
            "note 67 125ms",
            "note 60 250ms note 60 125ms note 60 125ms rest 250ms note 62 250ms note 62 125ms note 63 250ms note 63 250ms rest 250ms",
            "note 60 500ms note 55 500ms note 60 500ms rest 250ms",
            "note 47 500ms note 58 250ms note 46 125ms note 46 125ms rest 250ms note 58 125ms note 58 250ms note 58 250ms" };
        String log = heard.toString();
        int at = 0;
        for ( int i = 0; i < expected.length; ++i )
        {
            // Each search starts where the previous match began, so the lines must appear in this
            // order. The line separator pins each match to a whole line.
            at = log.indexOf( "tone device: " + expected[ i ] + System.getProperty( "line.separator" ), at );
            assertTrue( "pickUp, gameWin, playerDie, gameLose in turn: " + log, at >= 0 );
        }
        assertEquals( "", MainApp.lastError );
    }
}
