// Stand-in for the phone's Nokia UI API speaker: no registry serves it. It plays nothing and
// prints one line of what the phone would play.
package com.nokia.mid.sound;

public class Sound
{
    private byte[] data;

    public Sound(byte[] data, int type)
    {
        this.data = data;
    }

    public void play(int loop)
    {
        System.out.println("Sound: " + data.length + " bytes of tone, " + loop + " time(s)");
    }
}
