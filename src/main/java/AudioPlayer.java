/*
 * Loads bundled sound resources into memory and plays them through MMAPI players: a looping MIDI
 * track held in midiPlayer and a one-shot AMR countdown clip. playMidi only prepares a track and
 * does not start it. Callers either start it with resumeMidi or let the countdown start it:
 * playAmr registers this object as the clip's listener, and playerUpdate frees the clip at its end
 * and starts whatever MIDI player was prepared. pauseMidi, resumeMidi and closeMidi act on the
 * current MIDI player and return at once while it is null.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class AudioPlayer implements PlayerListener {

   private Player midiPlayer;
   private Player amrPlayer;
   private String[] midiFiles;
   private String[] amrFiles;
   /**
    * Checked only by playAmr; the MIDI methods ignore it.
    */
   public static boolean enabled = false;

   public AudioPlayer() {
      this.midiFiles = new String[]{"7s_MenuBG.mid", "7s_GameBG.mid"};
      this.amrFiles = new String[]{"321Go.amr"};
   }

   // When the countdown clip ends, free it and start the background music.
   public void playerUpdate(Player player, String event, Object eventData) {
      // This is MMAPI's end-of-media event string; other events such as started or stopped pass by
      // untouched.
      if(event.equals("endOfMedia")) {
         try {
            player.stop();
            player.deallocate();
            player.close();
            // The clip is already stopped and closed at this point; if no MIDI player has been
            // prepared, this call throws and the empty catch absorbs it.
            this.midiPlayer.start();
         } catch (Exception e) {
            ;
         }
      }

   }

   public void playMidi(int track) {
      try {
         // Track 1 loads the menu file and track 2 the game file; any other number leaves
         // midiPlayer as it was. A loop count of -1 repeats without end.
         if(track == 1) {
            this.midiPlayer = Manager.createPlayer(new ByteArrayInputStream(this.loadSound(this.midiFiles[0])), "audio/MIDI");
            this.midiPlayer.realize();
            this.midiPlayer.prefetch();
            this.midiPlayer.setLoopCount(-1);
         }

         if(track == 2) {
            this.midiPlayer = Manager.createPlayer(new ByteArrayInputStream(this.loadSound(this.midiFiles[1])), "audio/MIDI");
            this.midiPlayer.realize();
            this.midiPlayer.prefetch();
            this.midiPlayer.setLoopCount(-1);
         }

         return;
      } catch (Exception e) {
         return;
      }
   }

   private byte[] loadSound(String name) {
      try {
         // Copies the whole resource into memory one byte at a time so that a player can be built
         // over a ByteArrayInputStream. Any exception, including one from a resource that cannot
         // be read, ends in a null return.
         DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/Sounds/" + name));
         ByteArrayOutputStream output = new ByteArrayOutputStream();

         int value;
         while((value = input.read()) != -1) {
            output.write(value);
         }

         input.close();
         return output.toByteArray();
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("MISTAKEN");
         return null;
      }
   }

   public void closeMidi() {
      try {
         if(this.midiPlayer == null) {
            return;
         }

         // Stops, frees and closes the player but keeps the reference; releaseMidi clears it.
         this.midiPlayer.stop();
         this.midiPlayer.deallocate();
         this.midiPlayer.close();
         return;
      } catch (Exception e) {
         return;
      }
   }

   public void pauseMidi() {
      try {
         if(this.midiPlayer == null) {
            return;
         }

         this.midiPlayer.stop();
         return;
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("stop players:");
      }
   }

   public void resumeMidi() {
      try {
         if(this.midiPlayer == null) {
            return;
         }

         this.midiPlayer.start();
         return;
      } catch (Exception e) {
         e.toString();
         e.printStackTrace();
      }
   }

   public void playAmr() {
      try {
         if(!enabled) {
            return;
         }

         // Each call builds a fresh player from the single countdown file, and the listener lets
         // playerUpdate dispose of it when playback ends.
         this.amrPlayer = Manager.createPlayer(new ByteArrayInputStream(this.loadSound(this.amrFiles[0])), "audio/amr");
         this.amrPlayer.realize();
         this.amrPlayer.prefetch();
         this.amrPlayer.addPlayerListener(this);
         this.amrPlayer.start();
         return;
      } catch (Exception e) {
         System.out.println("exception\t" + e);
      }
   }

   public void releaseMidi() {
      this.midiPlayer = null;
   }
}
