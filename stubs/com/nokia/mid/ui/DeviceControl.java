// Stand-in for the phone's Nokia UI API vibrator: no registry serves it. It prints one line of
// what the phone would do.
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void startVibra(int frequency, long duration)
    {
        System.out.println("Vibra: frequency " + frequency + " for " + duration + " ms");
    }
}
