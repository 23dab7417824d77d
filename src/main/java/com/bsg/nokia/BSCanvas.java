package com.bsg.nokia;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Gauge;

/**
 * The BSCanvas is the game screen of the menu framework.
 * It signals its listener, a BSMenu, with the commands below,
 * and holds the game's texts and the sound and vibration settings.
 */
public abstract class BSCanvas extends Canvas
{
    /** asks the listener to show the in-game menu */
    public static final Command DISPLAY_MENU = new Command("Menu",Command.SCREEN,1);
    /** asks the listener to show this canvas */
    public static final Command DISPLAY_CANVAS = new Command("Game",Command.SCREEN,1);
    /** asks the listener to load the next level */
    public static final Command LEVEL_ENDED = new Command("Level ended",Command.SCREEN,1);
    /** asks the listener to return to the main menu */
    public static final Command GAME_ENDED = new Command("Game ended",Command.SCREEN,1);

    /** sound and vibration on or off, set by BSMenu */
    static boolean sound;
    static boolean vibration;

    /** the listener that receives the signals */
    protected CommandListener commandListener;
    /** the game's texts, one per line of /lang.txt */
    public String[] langT;
    /** set while the application is paused */
    protected boolean paused;

    public BSCanvas()
    {
        langT = new String[7];
        try
        {
            InputStream in = getClass().getResourceAsStream("/lang.txt");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while((b = in.read()) != -1)
                out.write(b);
            in.close();
            String text = new String(out.toByteArray(),"UTF-8");
            int start = 0;
            for(int i = 0; i < langT.length; i++)
            {
                int end = text.indexOf('\n',start);
                langT[i] = text.substring(start,end);
                start = end + 1;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * keeps the listener, as MIDP has no getter for it
     */
    public void setCommandListener(CommandListener l)
    {
        super.setCommandListener(l);
        commandListener = l;
    }

    /**
     * plays the sound once when sound is on
     */
    public static void playSound(Sound s)
    {
        if(sound)
            s.play(1);
    }

    /**
     * vibrates when vibration is on
     */
    public void vibrate(int frequency, int duration)
    {
        if(vibration)
            DeviceControl.startVibra(frequency,duration);
    }

    public abstract void startGame(int difficulty, Gauge progress);

    public abstract void nextLevel(Gauge progress);

    public abstract void loadGame(byte[] saveData, Gauge progress);

    public abstract byte[] saveGame(Gauge progress);
}
