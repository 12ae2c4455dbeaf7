/*
 * Loads sounds as Players keyed by id and plays one at a time: starting a sound first stops and
 * deallocates the one started before it. Nothing plays until setEnabled(true) is called.
 */
package com.norlania.speedx;

import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPool {
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * Each id gets one Player built from a resource stream. On failure the error is logged and the
     * id is not added, so a later play reports it as missing.
     */
    public void addSound(String aId, String aFileName, String aMimeType) {
        try {
            soundsData.put(aId, Manager.createPlayer(getClass().getResourceAsStream(aFileName), aMimeType));
        } catch (Exception ex) {
            Debug.error(ex, "failed to load sound " + aId + " " +  aFileName + " " + aMimeType);
        }
    }
    
    public void play(String id) {
        if (!enabled) {
            return;
        }
        
        // The stored Player is reused on every play. Replaying the same id stops and deallocates
        // it before prefetch and start run it again.
        Player newPlayer = (Player) soundsData.get(id);
        if (newPlayer != null) {
            if (player != null) {
                try {
                    player.stop();
                    player.deallocate();
                    player = null;
                } catch (Exception ex) {
                    Debug.error(ex, "Failed to stop sound");
                }
            }
            try {
                player = newPlayer;
                player.prefetch();
                player.start();
            } catch (Exception ex) {
                Debug.error(ex, "Failed to play sound");
            }
        } else {
            Debug.error("No sound with id " + id);
        }
    }
    private Player player;
    private Hashtable soundsData = new Hashtable();
    /**
     * Starts false, so play returns at once until it is enabled.
     */
    private boolean enabled;
    
}
