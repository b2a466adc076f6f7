/*
 * Loads each MIDI file named in trackNames from the /mid/ resource folder into a Player when an
 * instance is constructed, then offers static calls to start one track while stopping the rest, to
 * stop tracks, and to release them. Every method works on the shared static players array, so an
 * instance must be constructed before play is called. A nonzero muted turns play into a no-op.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MusicPlayer
{
  static String[] trackNames = new String[]{
        "menu.mid"
    };

 static String[] mimeTypes = new String[]
    { "audio/midi" };
  /**
   * One player per track name, indexed in parallel with trackNames and mimeTypes, so mimeTypes
   * needs at least as many entries.
   */
  private static Player[] players = new Player[trackNames.length];
  static int muted = 0;
  static int trackIndex = 0;

  public MusicPlayer()
  {
    for (int i = 0; i < players.length; i++) {
      // Builds a path such as "/mid/menu.mid" for each track.
      InputStream is = getClass().getResourceAsStream(new StringBuffer().append("/mid/").append(trackNames[i]).toString());
      try {
        players[i] = Manager.createPlayer(is, mimeTypes[i]);

        // Realizing and prefetching here moves loading work out of play.
        players[i].realize();
        players[i].prefetch();
        // A loop count of -1 repeats the track without end.
        players[i].setLoopCount(-1);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Stops every other track first, so at most one track started through play is running at a time.
   * Any exception from start is caught, so play does not throw.
   */
  public static void play(int num)
    {
      if (muted == 0) {
        stopOthers(num);
        try {
          if (players[num].getState() != Player.STARTED)
            players[num].start();
        }
        catch (MediaException e)
        {
        }
        catch (Exception e)
        {
        }
      }
   }

  public static final void stop(int num)
  {
    try {
      if (players[num] != null)
        players[num].stop();
    }
    catch (MediaException e)
    {
    }
  }

  public static final void stopOthers(int num)
  {
    for (int i = 0; i < players.length; i++)
      if (i != num && players[i] != null)
        try {
          players[i].stop();
        }
        catch (MediaException e)
        {
        }
  }

  public static final void stopAll()
  {
    for (int i = 0; i < players.length; i++)
      try {
        if (players[i] != null)
          players[i].stop();
      }
      catch (MediaException e)
      {
      }
  }

  /**
   * After close the players cannot be started again.
   */
  public static final void closeAll()
  {
    for (int i = 0; i < players.length; i++)
    {
      if (players[i] != null)
        players[i].close();
    }
  }
}
