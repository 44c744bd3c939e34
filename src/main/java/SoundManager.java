/*
 * Keeps a shared static registry of audio players loaded from resources, using three parallel
 * Vectors that hold each player, its base name and its format type at the same index. loadSound
 * appends one entry per file, playSound finds entries by name and starts them when audio and their
 * format are enabled, and stopSound stops them. A name must be loaded before it can be played or
 * stopped; an unknown name only prints a message.
 */
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager{
    /**
     * Indexed by format type: 0 for MIDI, 1 for WAV, 2 for any other extension.
     */
    private static boolean typeEnabled[] = {true, true, true};

    /* Audio enabled ? */
    private static boolean enabled = true;

    /* Contains all players */
    private static Vector players = new Vector();

    /* Contains all the names corresponding to the soundbites */
    private static Vector soundNames = new Vector();

    /* Contains all types corresponding to the soundbites */
    private static Vector playerTypes = new Vector();

    /**
     * Writes the static flag, so the value applies to every use of the class, not just this
     * instance.
     */
    public SoundManager(boolean enab){
        enabled = enab;
    }

    /* Load a sound.
    This method determines the type of the sound by it's extension */
    public final void loadSound(String filename) {
        try{
            int type = 2;
            String extension;

             /* debug */
            System.out.println("name = " + filename.substring(0,filename.indexOf(".")));
            soundNames.addElement(new String(filename.substring(0,filename.indexOf("."))));
            extension = filename.substring(filename.indexOf(".") + 1);
            // For example "jump.mid" gives name "jump", extension "mid", type 0 and content type
            // "audio/midi", while "hit.amr" gives type 2 and "audio/amr"; the extension is
            // everything after the first dot, so "a.b.wav" yields "b.wav" and type 2.
            type = (extension.compareTo("mid") == 0 || extension.compareTo("midi") == 0) ? 0
                : ((extension.compareTo("wav") == 0) ? 1 : 2);
            playerTypes.addElement(new String("" + type));

             /* debug */
            System.out.println("type = " + extension + ", " + type);

            players.addElement(Manager.createPlayer(getClass().
                getResourceAsStream("/" + filename),"audio/" + ((type == 0) ? "midi" : (type == 1) ? "x-wav" : "amr")));
        }catch(Exception ex){
            System.out.println("exce while creating player ..." + ex);
            // The name and type are appended before the player is created, so on failure they are
            // trimmed back to the player count to keep all three Vectors aligned by index.
            soundNames.setSize(players.size());
            playerTypes.setSize(players.size());
        }
    }

    public static void playSound(String name,int loops){
        if(enabled) try{
            Player snd = null;
            // Every entry whose name matches and whose type is enabled gets started, not only the
            // first; played stays false only if none matched.
            boolean played = false;

            // Get the reference to the specific player
            for(int i = 0;i < soundNames.size();i++)
                if(((String) soundNames.elementAt(i)).compareTo(name) == 0 && typeEnabled[Integer.parseInt(((String) playerTypes.elementAt(i)))]){
                    played = true;
                    snd = (Player) players.elementAt(i);

                    // incase the player isn't prefetched
                    if(snd.getState() != Player.PREFETCHED){
                        // A player must be realized and prefetched before it can start; both steps
                        // are skipped if it is already prefetched.
                        snd.realize();
                        snd.prefetch();
                    }

                    if(snd.getState() == Player.PREFETCHED){
                        snd.setLoopCount(loops);
                        snd.start();
                    }
                }
            if(!played){
                System.out.println("can't play sound because action name was wrong...");
            }
        }catch(Exception ex){
            System.out.println("exce while playing sound... " + name + ", " + ex);
        }
    }

    /* Disable or enable sound without causing influence on it's loading status */
    public static void setEnabled(boolean enab){
        // Loaded players stay registered; only playSound checks this flag, stopSound ignores it.
        enabled = enab;
    }

    /* Stops every player registered under the given name */
    public final static void stopSound(String name){
        try{
            Player snd = null;
            for(int i = 0;i < soundNames.size();i++){
                    // Stops every matching entry, regardless of the enabled flags.
                    if(((String) soundNames.elementAt(i)).compareTo(name) == 0){
                            snd = (Player) players.elementAt(i);
                            snd.stop();
                    }
            }
        }catch(Exception ex){
            System.out.println("exce while stoping sound... " + name + ", " + ex);
        }
    }
}
