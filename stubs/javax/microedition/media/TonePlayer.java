/*
 * Stand-in for the phone's tone device (see Manager): a Player with the ToneControl and
 * VolumeControl that the game uses. It plays no sound; start() reports on standard output the
 * notes of the sequence it was given and how long each lasts.
 */
package javax.microedition.media;

import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

class TonePlayer implements Player, ToneControl, VolumeControl
{
    private int state = UNREALIZED;
    private byte[] sequence;
    private int level = 100;

    public void realize()
    {
        state = REALIZED;
    }

    public void prefetch()
    {
        state = PREFETCHED;
    }

    /**
     * Reads the sequence: VERSION 1, TEMPO t (t * 4 beats a minute, 64 units a whole note), then
     * note and duration pairs, SILENCE (-1) for a rest.
     */
    public void start() throws MediaException
    {
        if ( sequence == null || sequence.length < 4 || sequence[ 0 ] != VERSION || sequence[ 2 ] != TEMPO )
            throw new MediaException( "not a tone sequence" );
        int beatsPerMinute = sequence[ 3 ] * 4;
        StringBuffer line = new StringBuffer( "tone device:" );
        for ( int i = 4; i + 1 < sequence.length; i += 2 )
        {
            line.append( sequence[ i ] == SILENCE ? " rest" : " note " + sequence[ i ] );
            line.append( " " + ( sequence[ i + 1 ] * 240000 / ( 64 * beatsPerMinute ) ) + "ms" );
        }
        System.out.println( line );
        state = STARTED;
    }

    public void stop()
    {
        state = PREFETCHED;
    }

    public void deallocate()
    {
        state = REALIZED;
    }

    public void close()
    {
        state = CLOSED;
    }

    public int getState()
    {
        return state;
    }

    public Control getControl( String type )
    {
        // Fully qualified control names give null here, unlike MMAPI, which accepts them.
        return "ToneControl".equals( type ) || "VolumeControl".equals( type ) ? this : null;
    }

    public void setSequence( byte[] sequence )
    {
        this.sequence = sequence;
    }

    public int setLevel( int level )
    {
        // Stores any level as given; MMAPI clamps it to 0..100 and returns the clamped value.
        this.level = level;
        return level;
    }

    public int getLevel()
    {
        return level;
    }

    // The rest of the interfaces, which the game does not call.

    public Control[] getControls()
    {
        return new Control[] { this };
    }

    public long setMediaTime( long now )
    {
        return 0;
    }

    public long getMediaTime()
    {
        return TIME_UNKNOWN;
    }

    public long getDuration()
    {
        return TIME_UNKNOWN;
    }

    public String getContentType()
    {
        return "audio/x-tone-seq";
    }

    public void setLoopCount( int count )
    {
    }

    public void addPlayerListener( PlayerListener listener )
    {
    }

    public void removePlayerListener( PlayerListener listener )
    {
    }

    public void setMute( boolean mute )
    {
    }

    public boolean isMuted()
    {
        return false;
    }
}
