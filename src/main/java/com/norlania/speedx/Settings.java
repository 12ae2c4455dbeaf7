/*
 * Keeps the player's preferences and best score in memory and mirrors them to one record in the
 * "settings" record store. load reads that record once, and every setter updates its field and
 * then rewrites the whole record at once. The record is three ints followed by four booleans, and
 * load and save must keep exactly that order. The field defaults stay in effect until load
 * succeeds, and they are what load writes when it creates the store.
 */
package com.norlania.speedx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class Settings {
    public static final int SENSITIVITY_LOW = 0;
    public static final int SENSITIVITY_MEDIUM = 1;
    public static final int SENSITIVITY_HIGH = 2;
    public Settings() {
    }
    /**
     * All fields are read into locals first. A truncated record makes the reads throw IOException,
     * and the fields then keep their earlier values instead of being partly updated.
     */
    public void load() {
        RecordStore store = null;
        try {
            Debug.trace("Load settings");
            store = RecordStore.openRecordStore(STORE_NAME, false);
            byte[] buffer = store.getRecord(RECORD_ID);
            // The store is closed as soon as the bytes are copied out, before they are decoded.
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer));
            int sensitivity = in.readInt();
            int tutorialsNum = in.readInt();
            int personalBest = in.readInt();
            boolean sound = in.readBoolean();
            boolean music = in.readBoolean();
            boolean vibrations = in.readBoolean();
            boolean invert = in.readBoolean();

            this.sensitivity = sensitivity;
            this.personalBest = personalBest;
            this.sound = sound;
            this.music = music;
            this.vibrations = vibrations;
            this.invert = invert;
            this.tutorialsNum = tutorialsNum;
        } catch (IOException ex) {
            Debug.error(ex, "Failed to load settings");
        } catch (RecordStoreNotFoundException ex) {
            // Closes the store if it had been opened. Errors while closing are ignored.
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
            Debug.warn("Settings store doesn't exist yet");
            // With create set to true, the defaults are appended with addRecord. The first record
            // added to a new store gets id 1, which matches RECORD_ID.
            save(true);
        } catch (RecordStoreException ex) {
            Debug.error(ex, "Failed to load settings");
        }
    }

    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
        save(false);
    }

    public int sensitivityLevel() {
        return sensitivity;
    }

    public void setMusicState(boolean enabled) {
        music = enabled;
        save(false);
    }

    public boolean musicEnabled() {
        return music;
    }

    public void setSoundState(boolean enabled) {
        sound = enabled;
        save(false);
    }

    public boolean soundEnabled() {
        return sound;
    }

    public void setInvertState(boolean invert) {
        this.invert = invert;
        save(false);
    }

    public boolean controlsInverted() {
        return invert;
    }

    public void setVibrationsState(boolean enabled) {
        vibrations = enabled;
        save(false);
    }

    public boolean vibrationsEnabled() {
        return vibrations;
    }

    public void setTutorialsNum(int tutorialsNum) {
        this.tutorialsNum = tutorialsNum;
        save(false);
    }

    public int tutorialsNum() {
        return tutorialsNum;
    }

    public void setPersonalBest(int score) {
        this.personalBest = score;
        save(false);
    }

    public int personalBest() {
        return personalBest;
    }

    /**
     * Writes the fields in the same order load reads them. create chooses between adding the first
     * record and overwriting record RECORD_ID. A failure is only logged, so the new value stays in
     * memory but not in storage.
     */
    private void save(boolean create) {
        try {
            Debug.trace("Save settings");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeInt(sensitivity);
            out.writeInt(tutorialsNum);
            out.writeInt(personalBest);
            out.writeBoolean(sound);
            out.writeBoolean(music);
            out.writeBoolean(vibrations);
            out.writeBoolean(invert);

            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            byte[] data = baos.toByteArray();
            if (create) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(RECORD_ID, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (IOException ex) {
            Debug.error(ex, "Failed to write settings");
        } catch (RecordStoreException ex) {
            Debug.error(ex, "Failed to write settings");
        }
    }

    /**
     * Defaults: medium sensitivity, sound, music and vibrations on, controls not inverted,
     * personal best 0.
     */
    private int sensitivity = SENSITIVITY_MEDIUM;
    private boolean sound = true;
    private boolean music = true;
    private boolean vibrations = true;
    private boolean invert = false;
    private int tutorialsNum = INITIAL_TUTORIALS_NUM;
    private int personalBest = 0;

    private static final String STORE_NAME = "settings";
    /**
     * The single record that both load and setRecord use.
     */
    private static final int RECORD_ID = 1;
    private static final int INITIAL_TUTORIALS_NUM = 4;
}
