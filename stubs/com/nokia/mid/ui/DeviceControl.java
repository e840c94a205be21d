// Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The vibrator is a
// device, so startVibra does nothing here.
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * Ignores both arguments; Nokia's throws on out-of-range ones.
     */
    public static void startVibra(int frequency, long duration) {
    }
}
