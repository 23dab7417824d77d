package com.bsg.nokia;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The BSMenu is the MIDlet of the menu framework.
 * It shows the main menu and the in-game menu, keeps the settings
 * and the saved game, and answers the signals of its BSCanvas.
 */
public abstract class BSMenu extends MIDlet implements CommandListener
{
    /** the in-game menu entries that BSMenu handles itself */
    private static final String CONTINUE = "Continue";
    private static final String MAIN_MENU = "Main Menu";

    /** the game screen */
    protected BSCanvas canvas;
    /** handle to screen output */
    protected Display display;
    /** the main menu commands: 0 New Game, 1 Continue, 2 Save Game, 3 Load Game,
     *  4 Sound, 5 Vibration, 6 Exit, 7 Difficulty */
    protected Command[] commands;
    /** the in-game menu */
    protected List canvasMenu;
    /** the gauge shown while a level loads */
    protected Gauge progress;

    /** the screen holding the main menu commands */
    private Form mainMenu;
    /** the screen holding the gauge */
    private Form loading;
    /** the chosen and the highest difficulty */
    private int[] difficulty;
    /** true once a game has been shown and not ended */
    private boolean inGame;
    /** true once startApp has shown the main menu */
    private boolean started;

    public BSMenu(BSCanvas canvas, boolean sound, boolean vibration, int[] difficulty)
    {
        this.canvas = canvas;
        this.difficulty = difficulty;
        BSCanvas.sound = sound;
        BSCanvas.vibration = vibration;
        display = Display.getDisplay(this);

        String[] labels = {"New Game","Continue","Save Game","Load Game","Sound","Vibration","Exit","Difficulty"};
        commands = new Command[labels.length];
        mainMenu = new Form("Main Menu");
        for(int i = 0; i < labels.length; i++)
        {
            commands[i] = new Command(labels[i],i == 6 ? Command.EXIT : Command.SCREEN,i + 1);
            mainMenu.addCommand(commands[i]);
        }
        mainMenu.setCommandListener(this);

        canvasMenu = new List("Menu",List.IMPLICIT,new String[]{CONTINUE,MAIN_MENU},null);
        canvasMenu.setCommandListener(this);

        progress = new Gauge("Loading",false,10,0);
        loading = new Form("Loading");
        loading.append(progress);

        canvas.setCommandListener(this);
    }

    /**
     * takes one command off the main menu
     */
    public void removeMainMenuCommand(Command c)
    {
        mainMenu.removeCommand(c);
    }

    /**
     * inserts an entry into the in-game menu
     */
    public void insertInGameString(String s, int index)
    {
        canvasMenu.insert(index,s,null);
    }

    public void startApp()
    {
        if(!started)
        {
            started = true;
            display.setCurrent(mainMenu);
        }
    }

    public void pauseApp()
    {
        canvas.paused = true;
    }

    public void destroyApp(boolean unconditional)
    {
    }

    public void commandAction(Command c, Displayable s)
    {
        if(c == BSCanvas.DISPLAY_MENU)
            display.setCurrent(canvasMenu);
        else if(c == BSCanvas.DISPLAY_CANVAS)
            showCanvas();
        else if(c == BSCanvas.LEVEL_ENDED)
        {
            display.setCurrent(loading);
            canvas.nextLevel(progress);
        }
        else if(c == BSCanvas.GAME_ENDED)
        {
            inGame = false;
            display.setCurrent(mainMenu);
        }
        else if(c == List.SELECT_COMMAND && s == canvasMenu)
        {
            String entry = canvasMenu.getString(canvasMenu.getSelectedIndex());
            if(entry.equals(CONTINUE))
                showCanvas();
            else if(entry.equals(MAIN_MENU))
                display.setCurrent(mainMenu);
        }
        else if(c == commands[0])
        {
            display.setCurrent(loading);
            canvas.startGame(difficulty[0],progress);
        }
        else if(c == commands[1])
        {
            if(inGame)
                showCanvas();
            else
                say("No game in progress");
        }
        else if(c == commands[2])
            saveGame();
        else if(c == commands[3])
            loadGame();
        else if(c == commands[4])
        {
            BSCanvas.sound = !BSCanvas.sound;
            say(BSCanvas.sound ? "Sound on" : "Sound off");
        }
        else if(c == commands[5])
        {
            BSCanvas.vibration = !BSCanvas.vibration;
            say(BSCanvas.vibration ? "Vibration on" : "Vibration off");
        }
        else if(c == commands[6])
            notifyDestroyed();
        else if(c == commands[7])
        {
            difficulty[0] = difficulty[0] < difficulty[1] ? difficulty[0] + 1 : 0;
            say("Difficulty " + difficulty[0]);
        }
    }

    /**
     * shows the game screen, unpaused
     */
    private void showCanvas()
    {
        inGame = true;
        canvas.paused = false;
        display.setCurrent(canvas);
    }

    /**
     * stores the canvas's save data as record 1, the one record of the store
     */
    private void saveGame()
    {
        if(!inGame)
        {
            say("No game in progress");
            return;
        }
        try
        {
            byte[] data = canvas.saveGame(progress);
            RecordStore rs = RecordStore.openRecordStore("save",true);
            if(rs.getNumRecords() == 0)
                rs.addRecord(data,0,data.length);
            else
                rs.setRecord(1,data,0,data.length);
            rs.closeRecordStore();
            say("Game saved");
        }
        catch (Exception e)
        {
            say("Save failed");
        }
    }

    /**
     * hands the saved record to the canvas
     */
    private void loadGame()
    {
        byte[] data;
        try
        {
            RecordStore rs = RecordStore.openRecordStore("save",false);
            data = rs.getRecord(1);
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            say("No saved game");
            return;
        }
        display.setCurrent(loading);
        canvas.loadGame(data,progress);
    }

    /**
     * shows a message over the main menu
     */
    private void say(String text)
    {
        display.setCurrent(new Alert(null,text,null,AlertType.INFO),mainMenu);
    }
}
