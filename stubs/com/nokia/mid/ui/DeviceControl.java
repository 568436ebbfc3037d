// Stand-in for the phone's Nokia UI API (served by no registry): the vibrator is a device, so it does nothing here.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
    }
}
