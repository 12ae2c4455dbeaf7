/*
 * Stand-in for the Nokia UI API, a device API that no registry serves. Only the members the game
 * calls.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    /** There is no vibrator to drive: the request is only logged. */
    public static void startVibra(int frequency, long duration) {
        System.out.println("[vibra] frequency " + frequency + ", " + duration + " ms");
    }
}
