/*
 * Runs a tile-based puzzle game in which four characters share a level map and the player steers
 * one of them at a time. LoadLevel reads the level resource named by Level into the 32x32 map, the
 * door, switch and floor-pad lists and the flag array, then renders every tile into four
 * 16x16-tile back buffers that paint scrolls so the active character stays centered. Key presses
 * set MovementDirection, which MovementThread polls every 66 ms to move the character 2 pixels
 * under a lock on the canvas; UserValidLocation blocks walls and fires floor pads, which change
 * flags and re-evaluate doors. A character standing on the exit leaves the board, and when none
 * remain the thread stops and UpdateScreen(1) shows the level-complete form, whose commands are
 * answered through commandListener. showNotify and hideNotify start and stop the thread.
 */
import com.bsg.nokia.BSCanvas;
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The EscapeCanvas class contains all complete logic,
 * and methods required to run the Escape game.
 */
public class EscapeCanvas extends BSCanvas implements CommandListener
{

    /** the command that ends the current level */
    private Command nextLevel;
    /** the command that ends the game completely */
    private Command endGame;

    /** handle to screen output */
    public Display display;

    /** the x coordinate of the center of the canvas */
    private int HalfWidth;
    /** the y coordinate of the center of the canvas */
    private int HalfHeight;
    /** the handle to the game thread */
    private MovementThread GameThread;
    /** the bounding coordinates for testing surounding coordinates */
    private int[][] testCoords =
    {
            {-1,-1},{-1, 0},{-1, 1},{0,-1},
            {0, 1},{1,-1},{1, 0},{1, 1},
    };

    /** a list of coordinates for each character */
    private int[][] UserLocations;
    /** an indicator of the drawing harness for each character */
    private byte[] UserFrames;
    /** the character currently in focus */
    private int presentUser;
    /** current state of characters being on the board */
    private boolean[] UserOnBoard;
    /** movement direction currently desired */
    private int MovementDirection;

    /** the level to display next */
    public int Level;

    /** the collision map for the level current running */
    private byte[][] map;
    /** all the shiftable door coordinates */
    private Vector Doors;
    /** all the level switches */
    private Vector Switches;
    /** all floor pads or tiles */
    private Vector FloorTiles;
    /** the resolution of the level maps */
    private byte GameResolution;
    /** the x coordinate of the exit */
    private int exitX;
    /** the y coordinate of the exit */
    private int exitY;
    /** the flags for the loaded level */
    private boolean[] LevelFlags;

    /** the drawing harnesses for each character */
    private Image[][] Players;
    /** all the images used by the game to compose the background */
    private Image[] TileSet;
    /** the image for the options menu */
    private Image Options;
    /** the images forming the background */
    private Image[] BackBuffers;
    /** the drawing panes for each of the background images */
    private Graphics[] BackPanes;
    /** the width of a tile in pixels */
    private int UnWi;

    /** the sounds played when a character exits and when the level is complete */
    private Sound[] sounds;

	/**
	 * initialize the map object and fill the necessary backbuffers
	 */
    public EscapeCanvas()
    {
        super();
        // initialize non-primitive objects
        Doors = new Vector();
        Switches = new Vector();
        FloorTiles = new Vector();
        // intialize primitive elements
        HalfWidth = getWidth() / 2;
        HalfHeight = getHeight() / 2;
        // Four characters, each with an x and y position in pixels rather than tiles.
        UserLocations = new int[4][2];
        UserFrames = new byte[4];
        // Tile size in pixels, so each 16-tile back buffer below is 192 pixels square.
        UnWi = 12;
        // initialize buffers
        sounds = new Sound[2];
        // Fixed at 32x32 because LoadLevel fills at most 8*(3+1) = 32 rows and columns.
        map = new byte[32][32];

        try
        {
            // Raw tone data passed to the Nokia Sound constructor with type 1; sounds[0] plays
            // when a character reaches the exit, sounds[1] when the last one has left.
            byte[][] tones =
            {
                {2, 0x4A, 0x3A, 0x51, (byte)0xD1, (byte)0x95, (byte)0xCD, (byte)0xD0, 0x04, 0x00, 0x1B, 0x18, 0x46, 0x04, (byte)0xE0, 0x56, 0x05, (byte)0xA0, 0x62, 0x00, 0x00},
                {2, 0x4A, 0x3A, 0x51, (byte)0xD1, (byte)0x95, (byte)0xCD, (byte)0xD0, 0x04, 0x00, 0x1B, 0x18, 0x45, (byte)0x85, 0x60, 0x5A, 0x06, 0x20, (byte)0xA2, 0x2C, 0x41, 0x16, 0x00, 0x00},
            };

            sounds[0] = new Sound(tones[0], 1);
            sounds[1] = new Sound(tones[1], 1);

            // initialize and fill the 4 backbuffers
            BackBuffers = new Image[4];
            BackPanes = new Graphics[4];
            // Each buffer holds one 16x16-tile quadrant of the 32x32 map, and drawTile picks the
            // buffer from the tile coordinates.
            for(int i = 0; i < 4; i++)
            {
                BackBuffers[i] = Image.createImage(UnWi * 16, UnWi * 16);
                BackPanes[i] = BackBuffers[i].getGraphics();
            }

            Players = new Image[4][2];
            TileSet = new Image[9];

            // The sheet is read as a grid of 12-pixel cells, 8 per row: cells 0-7 become the two
            // animation frames of each character (character 3 gets cells 6 and 7), and TileSet[k]
            // is cell k+8, so TileSet[8] is row 2, column 0.
            Image images = Image.createImage("/Tileset7650.png");
            for(int i = 0; i < 8; i++)
                Players[i / 2][i % 2] = getTile(images,i);
            for(int i = 0; i < 9; i++)
                TileSet[i] = getTile(images,i + 8);
            // Drawing the sheet anchored bottom-right at (32, 8) copies its bottom-right 32x8
            // pixel corner into this 32x8 image.
            Options = Image.createImage(UnWi * 3 - 4,(UnWi * 2) / 3);
            Graphics g = Options.getGraphics();
            g.drawImage(images,UnWi * 3 - 4,(UnWi * 2) / 3,Graphics.BOTTOM | Graphics.RIGHT);
        }
        catch (Exception e)
        {
            
        }
    }

	/**
	 * create the commands that will be called during the endgame states
	 */
    public void createCommands()
    {
        // Must run before UpdateScreen(1) attaches these commands to the form; EscapeMaster calls
        // it right after construction.
        nextLevel = new Command(langT[1],Command.SCREEN,1);
        endGame = new Command(langT[2],Command.SCREEN,1);
    }

	/**
	 * extract the needed tile from the master image
	 */
    public Image getTile(Image images, int item)
    {
        // Negative offsets shift the sheet so the wanted cell lands at (0,0) of the 12x12 image;
        // item 9 gives offsets (-12,-12), which is row 1, column 1.
        int xOff = -((item % 8) * UnWi);
        int yOff = -((item / 8) * UnWi);
        Image tempImage = Image.createImage(UnWi, UnWi);
        Graphics tempGraphics = tempImage.getGraphics();
        tempGraphics.drawImage(images, xOff, yOff, Graphics.TOP | Graphics.LEFT);
        return tempImage;
    }

	/**
	 * load the map that has been designated as the Level global,
	 * draw the map to all the backbuffers, and display the map
	 */
    private void LoadLevel(Gauge progress)
    {
        try
        {
            // Resets per-level state: all characters back on the board, lists emptied, movement
            // idle and the first character in focus.
            UserOnBoard = new boolean[]{true,true,true,true};
            Doors.removeAllElements();
            Switches.removeAllElements();
            FloorTiles.removeAllElements();
            // 4 means idle; MovementThread only moves a character when the value is below 4.
            MovementDirection = 4;
            presentUser = 0;
            // The level file is a resource named by the level number, for example "/0" for the
            // first level.
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + Level));
            // File layout: resolution byte, len*len tile codes, exit x and y, four start tile
            // pairs, flag count and flag bytes, then three lists whose numbers are two-character
            // hex strings.
            GameResolution = in.readByte();
            // Side length in tiles: resolution 0 gives 8, 1 gives 16, 3 gives 32.
            int len = 8 * (GameResolution + 1);
            for(int y = 0; y < len; y++)
            {
                for(int x = 0; x < len; x++)
                {
                    // File codes are mapped to tile indices; in UserValidLocation 0 and 2 are
                    // walkable and 4, 5 and 6 block, and any code above 3 becomes 6, the tile
                    // FindSwitch treats as a switch.
                    switch(in.readByte())
                    {
                        case 0:
                        {
                            map[y][x] = 0;
                            break;
                        }
                        case 1:
                        {
                            map[y][x] = 2;
                            break;
                        }
                        case 2:
                        {
                            map[y][x] = 4;
                            break;
                        }
                        case 3:
                        {
                            map[y][x] = 5;
                            break;
                        }
                        default:
                        {
                            map[y][x] = 6;
                            break;
                        }
                    }
                }
            }

            // Exit stays in tile units, while the start positions below are multiplied by UnWi
            // into pixels.
            exitX = in.readByte();
            exitY = in.readByte();

            for(int i = 0; i < 4; i++)
            {
                UserLocations[i][0] = in.readByte() * UnWi;
                UserLocations[i][1] = in.readByte() * UnWi;
            }
            // Any nonzero byte sets the flag true.
            LevelFlags = new boolean[in.readByte()];
            for(int i = 0; i < LevelFlags.length; i++)
            {
                if(in.readByte() == 0)
                    LevelFlags[i] = false;
                else
                    LevelFlags[i] = true;
            }
            // Counts and fields are two ASCII hex digits, so the bytes '1' and 'A' parse to 26.
            int t = Integer.parseInt(new String(new byte[]{in.readByte(),in.readByte()}),16);
            for(int i = 0; i < t; i++)
            {
                // Each door entry is x, y, a count u and u raw flag bytes that DoorTest checks.
                int x = Integer.parseInt(new String(new byte[]{in.readByte(),in.readByte()}),16);
                int y = Integer.parseInt(new String(new byte[]{in.readByte(),in.readByte()}),16);
                int u = Integer.parseInt(new String(new byte[]{in.readByte(),in.readByte()}),16);
                byte[] a = new byte[u];
                for(int j = 0; j < u; j++)
                {
                    a[j] = in.readByte();
                }
                Doors.addElement(new MapItem(x,y,a,null));
            }
            // Switches use the same layout; their flags are toggled when FIRE is pressed next to
            // them.
            t = Integer.parseInt(new String(new byte[]{in.readByte(),in.readByte()}),16);
            for(int i = 0; i < t; i++)
            {
                int x = Integer.parseInt(new String(new byte[]{in.readByte(),in.readByte()}),16);
                int y = Integer.parseInt(new String(new byte[]{in.readByte(),in.readByte()}),16);
                int u = Integer.parseInt(new String(new byte[]{in.readByte(),in.readByte()}),16);
                byte[] a = new byte[u];
                for(int j = 0; j < u; j++)
                {
                    a[j] = in.readByte();
                }
                Switches.addElement(new MapItem(x,y,a,null));
            }
            // Floor pads carry a second list after the flags, the requirements that ActivatePad
            // checks before applying the flags.
            t = Integer.parseInt(new String(new byte[]{in.readByte(),in.readByte()}),16);
            for(int i = 0; i < t; i++)
            {
                int x = Integer.parseInt(new String(new byte[]{in.readByte(),in.readByte()}),16);
                int y = Integer.parseInt(new String(new byte[]{in.readByte(),in.readByte()}),16);
                int u = Integer.parseInt(new String(new byte[]{in.readByte(),in.readByte()}),16);
                byte[] a = new byte[u];
                for(int j = 0; j < u; j++)
                {
                    a[j] = in.readByte();
                }
                u = Integer.parseInt(new String(new byte[]{in.readByte(),in.readByte()}),16);
                byte[] b = new byte[u];
                for(int j = 0; j < u; j++)
                {
                    b[j] = in.readByte();
                }
                FloorTiles.addElement(new MapItem(x,y,a,b));
            }
            in.close();
		    // Clears every buffer to black before the whole map is redrawn into them.
		    for(int i = 0; i < 4; i++)
		    {
	            BackPanes[i].setColor(0x000000);
	            BackPanes[i].fillRect(0,0,BackBuffers[i].getWidth(),BackBuffers[i].getHeight());
		    }
            drawBackBuffers();
            System.gc();
        }
        catch(Exception e)
        {
            
        }
    }

	/**
	 * draw the tile to the backsurface
	 */
    private void drawTile(int x, int y, Image tile)
    {
		// Picks the quadrant buffer and local position; tile (20,5) is drawn into pane 1 at pixel
		// (48,60).
		if(x < 16 && y < 16)
			BackPanes[0].drawImage(tile,x * UnWi,y * UnWi,Graphics.TOP | Graphics.LEFT);
		else if(x > 15 && y < 16)
			BackPanes[1].drawImage(tile,(x-16) * UnWi,y * UnWi,Graphics.TOP | Graphics.LEFT);
		else if(x < 16 && y > 15)
			BackPanes[2].drawImage(tile,x * UnWi,(y-16) * UnWi,Graphics.TOP | Graphics.LEFT);
		else
			BackPanes[3].drawImage(tile,(x-16) * UnWi,(y-16) * UnWi,Graphics.TOP | Graphics.LEFT);
    }	
	
	/**
	 * Draws all 32x32 map cells, then overlays the exit with TileSet[8], which is not stored in
	 * map.
	 */
	private void drawBackBuffers()
    {
        // draw the new background to the backbuffer
        for(int y = 0; y < map.length; y++)
        {
            for(int x = 0; x < map[y].length; x++)
            	drawTile(x,y,TileSet[map[y][x]]);
        }
        drawTile(exitX,exitY,TileSet[8]);
		}

    /**
    * update the active user
    */
    public synchronized boolean updateUser(int i)
    {
        // Advances presentUser cyclically to the next character still on the board; i counts
        // attempts and past 10 it returns false, meaning nobody is left. With focus on 1 and
        // characters 2 and 3 gone, it skips 2 and 3 and returns true on 0. The false path leaves
        // presentUser moved, so callers restore it as needed.
        if(i > 10)
            return false;
        presentUser++;
        if(presentUser == 4)
            presentUser = 0;
        if(!UserOnBoard[presentUser])
            return updateUser(i + 1);
        else
            return true;
    }

    /**
    * handles keypresses for the game
    */
    protected void keyPressed(int keyCode)
    {
        // Checked before the pause test, so this key opens the menu even while paused.
        if(keyCode == -7)
        {
            commandListener.commandAction(DISPLAY_MENU, this);
            return;
        }

        if(!paused)
        {
            int action = getGameAction(keyCode);

            // Switches to the next character and restores the old one if updateUser finds none.
            if(keyCode == Canvas.KEY_NUM1)
            {
                int i = presentUser;
                if(!updateUser(0))
                    presentUser = i;
                return;
            }
            if(action == Canvas.LEFT || keyCode == Canvas.KEY_NUM4)
            {
                MovementDirection = 0;
            }
            else if(action == Canvas.UP || keyCode == Canvas.KEY_NUM2)
            {
                MovementDirection = 1;
            }
            else if(action == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6)
            {
                MovementDirection = 2;
            }
            else if(action == Canvas.DOWN || keyCode == Canvas.KEY_NUM8)
            {
                MovementDirection = 3;
            }
            else if(action == Canvas.FIRE || keyCode == Canvas.KEY_NUM5)
            {
                // Integer division gives the tile under the character's top-left corner;
                // FindSwitch searches the eight tiles around it.
                int dx = UserLocations[presentUser][0] / UnWi;
                int dy = UserLocations[presentUser][1] / UnWi;
                MapItem a = FindSwitch(dx,dy);
                if(a != null)
                {
                    // Flips every flag listed on the switch, then re-evaluates doors, since a
                    // door's state depends only on the flags.
                    for(int i = 0; i < a.Flags.length; i++)
                    {
                        if(LevelFlags[a.Flags[i]])
                            LevelFlags[a.Flags[i]] = false;
                        else
                            LevelFlags[a.Flags[i]] = true;
                    }
                    EvaluateDoors();

                    // Switch tiles alternate between 6 and 7; both stay above 5, so FindSwitch
                    // still finds the switch afterwards.
                    if(map[a.Y][a.X] == 6)
                    {
                        map[a.Y][a.X] = 7;
                        drawTile(a.X,a.Y,TileSet[7]);
                    }
                    else
                    {
                        map[a.Y][a.X] = 6;
                        drawTile(a.X,a.Y,TileSet[6]);
                    }
                    vibrate(50,1000);
                }
            }
        }
    }

    /**
    * stops movements when any key is released
    */
    protected void keyReleased(int keyCode)
    {
        // Any release stops movement, even if another direction key is still held.
        MovementDirection = 4;
    }

    /**
     * calls the LoadLevel function to load the active level
     */
    public void loadGame(byte[] saveData,Gauge progress)
    {
        try
        {
            // Save data holds only the level number, so loading restarts that level from its file.
            Level = saveData[0];
            LoadLevel(progress);
            commandListener.commandAction(DISPLAY_CANVAS,this);
        }
        catch (Exception e)
        {

        }
    }

	/**
	 * returns the data that will be used by loadGame
	 */
    public byte[] saveGame(Gauge progress)
    {
        try
        {
            // Level is stored as a single byte, the format loadGame reads back.
            return new byte[]{(byte)Level};
        }
        catch (Exception e)
        {
            return null;
        }
    }

	/**
	 * starts the game thread
	 */
    protected void showNotify()
    {
        // A new thread is made only when none exists or the last one has ended; MovementThread
        // starts itself in its constructor.
        if(GameThread == null || GameThread.DieNow)
            GameThread = new MovementThread(this);
    }

	/**
	 * stops the game thread
	 */
    protected void hideNotify()
    {
        // The run loop sees DieNow at the top of its next pass and returns.
        if(GameThread != null)
            GameThread.DieNow = true;
    }

	/**
	 * sets the level to the first stage
	 * and calls LoadLevel to draw it
	 */
    public void startGame(int diff,Gauge progress)
    {
        // Levels count from 0, so the first level's resource is "/0".
        Level = 0;
        LoadLevel(progress);
        commandListener.commandAction(DISPLAY_CANVAS,this);
    }

	/**
	 * increments level then draws it
	 */
    public void nextLevel(Gauge progress)
    {
        Level++;
        LoadLevel(progress);
        commandListener.commandAction(DISPLAY_CANVAS,this);
    }

	/**
	 * -1 repaints the canvas, 1 shows the level complete form
	 */
    public synchronized void UpdateScreen(int i)
    {
        // -1 comes from the movement thread every tick; 1 marks the level complete.
        if(i == -1)
            repaint();
        if(i == 1)
        {
            Form f = new Form(langT[3]);
            f.append(langT[4] + (Level + 1));
            f.setCommandListener(this);
            // Level 10 is the last one: its form offers endGame instead of nextLevel, and the
            // number shown is Level+1, counting from 1.
            if(Level == 10)
            {
                f.append(langT[5]);
                f.addCommand(endGame);
            }
            else
                f.addCommand(nextLevel);
            display.setCurrent(f);
        }
    }

    /**
     * Holds a tile position and flag indexes; FlagRequirements is filled only for floor pads.
     */
    private class MapItem
    {
        public int X;
        public int Y;
        public byte[] Flags;
        public byte[] FlagRequirements;
        public MapItem(int x,int y,byte[] flags, byte[] fr)
        {
            Flags = flags;
            X = x;
            Y = y;
            FlagRequirements = fr;
        }
    }
    private static class MovementThread extends Thread
    {
        public boolean DieNow;
        private final EscapeCanvas owner;
        public MovementThread(EscapeCanvas owner)
        {
            this.owner = owner;
            DieNow = false;
            start();
        }
        public void run()
        {
            // Sleep per tick in milliseconds; at 2 pixels a tick a 12-pixel tile takes 6 ticks,
            // about 0.4 seconds.
            int timer = 66;
            while(true)
            {
                // Pausing ends the thread; showNotify builds a fresh one when the canvas is shown
                // again.
                if(owner.paused)
                    DieNow = true;
                if(DieNow)
                    return;
                if(owner.MovementDirection < 4)
                {
                    int mx;
                    int my;
                    // The labeled block lets a step end early with break STEP, leaving the lock
                    // held only for the step while the loop still repaints and sleeps.
                    STEP:
                    synchronized(owner)
                    {
                        boolean moving = false;

                        // Old position is kept so a blocked move can be reverted.
                        int oldX = owner.UserLocations[owner.presentUser][0];
                        int oldY = owner.UserLocations[owner.presentUser][1];

                        if(owner.MovementDirection == 0)
                        {
                            moving = true;
                            owner.UserLocations[owner.presentUser][0] -= 2;
                        }
                        else if(owner.MovementDirection == 1)
                        {
                            moving = true;
                            owner.UserLocations[owner.presentUser][1] -= 2;
                        }
                        else if(owner.MovementDirection == 2)
                        {
                            moving = true;
                            owner.UserLocations[owner.presentUser][0] += 2;
                        }
                        else if(owner.MovementDirection == 3)
                        {
                            moving = true;
                            owner.UserLocations[owner.presentUser][1] += 2;
                        }
                        // Checks the whole box the character now covers and undoes the move if any
                        // tile blocks.
                        if(!owner.UserValidLocation())
                        {
                            owner.UserLocations[owner.presentUser][0] = oldX;
                            owner.UserLocations[owner.presentUser][1] = oldY;
                        }
                        // Frame flips on every moving tick, even when the move was blocked.
                        if(moving)
                        {
                            if(owner.UserFrames[owner.presentUser] == 0)
                                owner.UserFrames[owner.presentUser] = 1;
                            else
                                owner.UserFrames[owner.presentUser] = 0;
                        }
                        // The exit test only runs when the character is aligned to the tile grid,
                        // which with 2-pixel steps happens every sixth step along an axis.
                        mx = owner.UserLocations[owner.presentUser][0] % owner.UnWi;
                        my = owner.UserLocations[owner.presentUser][1] % owner.UnWi;
                        if(!(mx == 0 && my == 0))
                            break STEP;
                        int dx = owner.UserLocations[owner.presentUser][0] / owner.UnWi;
                        int dy = owner.UserLocations[owner.presentUser][1] / owner.UnWi;
                        if(!(dx == owner.exitX && dy == owner.exitY))
                            break STEP;
                        // Takes the character off the board and moves focus on; if updateUser
                        // finds nobody left, the level is done.
                        owner.UserOnBoard[owner.presentUser] = false;
                        playSound(owner.sounds[0]);

                        if(!owner.updateUser(0))
                        {
                            playSound(owner.sounds[1]);
                            DieNow = true;
                            // Called while still holding the owner's lock; UpdateScreen is
                            // synchronized on the same object, and Java locks are reentrant.
                            owner.UpdateScreen(1);
                            return;
                        }
                    }
                }
                // Repaints every tick, whether or not anything moved.
                owner.UpdateScreen(-1);
                try
                {
                    Thread.sleep(timer);
                }
                catch(Exception e)
                {
                    
                }
            }
        }
    }

    /**
     * Reached from UserValidLocation after the pad tile has been set to 3. For each pad entry at
     * (x,y), every requirement must hold: t below 32 needs flag t true, otherwise flag t-32 false;
     * any miss returns before doors are re-evaluated. Then each flag code is applied: below 32
     * toggles flag t, 32 to 63 sets flag t-32, 64 and above clears flag t-64, so 70 clears flag 6.
     */
    public void ActivatePad(int x,int y)
    {
        vibrate(50,1000);
        drawTile(x,y,TileSet[3]);
        for(int i = 0; i < FloorTiles.size(); i++)
        {
            MapItem a = (MapItem)FloorTiles.elementAt(i);
            if(a.X == x && a.Y == y)
            {
                for(int j = 0; j < a.FlagRequirements.length; j++)
                {
                    int t = a.FlagRequirements[j];
                    if(t < 32)
                    {
                        if(!LevelFlags[t])
                            return;
                    }
                    else
                    {
                        t -= 32;
                        if(LevelFlags[t])
                            return;
                    }
                }
                for(int j = 0; j < a.Flags.length; j++)
                {
                    int t = a.Flags[j];
                    if(t < 32)
                    {
                        if(LevelFlags[t])
                            LevelFlags[t] = false;
                        else
                            LevelFlags[t] = true;
                    }
                    else if(t < 64)
                    {
                        t -= 32;
                        LevelFlags[t] = true;
                    }
                    else
                    {
                        t -= 64;
                        LevelFlags[t] = false;
                    }
                }
            }
        }
        EvaluateDoors();
    }
    /**
     * Open doors become tile 1, which is walkable, and closed doors tile 5, which blocks, and each
     * is redrawn into its buffer.
     */
    public void EvaluateDoors()
    {
        for(int i = 0; i < Doors.size(); i++)
        {
            try
            {
                MapItem a = (MapItem)Doors.elementAt(i);
                if(DoorTest(a))
                    map[a.Y][a.X] = 1;
                else
                    map[a.Y][a.X] = 5;
                drawTile(a.X,a.Y,TileSet[map[a.Y][a.X]]);
            }
            catch(Exception e)
            {
                 e.printStackTrace();
            }
        }
    }
    /**
     * True only when all codes hold: t below 32 needs flag t set, t of 32 or more needs flag t-32
     * clear, so 35 requires flag 3 to be false.
     */
    public boolean DoorTest(MapItem a)
    {
        for(int j = 0; j < a.Flags.length; j++)
        {
            int t = a.Flags[j];
            if(t < 32)
            {
                if(!LevelFlags[t])
                    return false;
            }
            else
            {
                t -= 32;
                if(LevelFlags[t])
                    return false;
            }
        }
        return true;
    }
    /**
     * Scans the eight neighbours in testCoords order, only on tiles above 5, and returns the first
     * switch at that spot; the character's own tile is not checked.
     */
    public MapItem FindSwitch(int x,int y)
    {
        for(int i = 0; i < 8; i++)
        {
            int tx = x + testCoords[i][0];
            int ty = y + testCoords[i][1];
            if(map[ty][tx] > 5)
            {
                for(int j = 0; j < Switches.size(); j++)
                {
                    MapItem a = (MapItem)Switches.elementAt(j);
                    if(ty == a.Y && tx == a.X)
                        return a;
                }
            }
        }
        return null;
    }

    /**
     * called when one of the commands is activated
     */
    public void commandAction(Command c,Displayable s)
    {
        // Passes the form's commands to the outer listener as LEVEL_ENDED or GAME_ENDED.
        if(c == nextLevel)
        {
            commandListener.commandAction(LEVEL_ENDED,s);
        }
        if(c == endGame)
        {
            commandListener.commandAction(GAME_ENDED,s);
        }
    }


    /**
     * displays the game information
     */
    public void paint(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0,0,getWidth(),getHeight());
        // Offsets every drawing so the active character lands at screen center; with the character
        // at (24,36), buffer 0 is drawn at (HalfWidth-30, HalfHeight-42), centering that
        // character's tile.
        int tx = -UserLocations[presentUser][0];
        int ty = -UserLocations[presentUser][1];

        // Resolution 0 or 1 keeps the map within 16 tiles, so one buffer is enough; 2 or 3 need
        // all four.
        int len = 1;
        if(GameResolution > 1)
            len = 2;

        for(int y = 0; y < len; y++)
        {
            for(int x = 0; x < len; x++)
            {
                if(x == 0 && y == 0)
                    g.drawImage(BackBuffers[0],HalfWidth + tx - UnWi/2,HalfHeight + ty - UnWi/2,Graphics.TOP | Graphics.LEFT);
                else if(x == 1 && y == 0)
                    g.drawImage(BackBuffers[1],HalfWidth + tx - UnWi/2 + 16 * UnWi,HalfHeight + ty - UnWi/2,Graphics.TOP | Graphics.LEFT);
                else if(x == 0 && y == 1)
                    g.drawImage(BackBuffers[2],HalfWidth + tx - UnWi/2,HalfHeight + ty - UnWi/2 + 16 * UnWi,Graphics.TOP | Graphics.LEFT);
                else
                    g.drawImage(BackBuffers[3],HalfWidth + tx - UnWi/2 + 16 * UnWi,HalfHeight + ty - UnWi/2 + 16 * UnWi,Graphics.TOP | Graphics.LEFT);
            }
        }

        // Every character still on board is drawn with the same offset and its current animation
        // frame.
        for(int x = 0; x < 4; x++)
        {
            int itx = UserLocations[x][0] + tx + HalfWidth;
            int ity = UserLocations[x][1] + ty + HalfHeight;
            if(UserOnBoard[x])
                g.drawImage(Players[x][UserFrames[x]],itx,ity,Graphics.VCENTER | Graphics.HCENTER);

        }
        // Options image sits in the bottom-right corner of the screen.
        g.drawImage(Options,getWidth(),getHeight(),Graphics.BOTTOM | Graphics.RIGHT);
        if(paused)
            drawText(g,langT[6],HalfWidth,HalfHeight);
    }

    /** draws a string on a black background */
    public void drawText(Graphics g, String text, int centerX, int topY)
    {
        // The black box is as wide as the string and starts 2 pixels above topY so the white text
        // sits on it.
        Font f = g.getFont();
        int Sw = f.stringWidth(text);
        int Sh = f.getHeight();
        g.setColor(0x000000);
        g.fillRect(centerX - Sw / 2 - 1,topY - 2,Sw,Sh);
        g.setColor(0xFFFFFF);
        g.drawString(text,centerX,topY,Graphics.TOP | Graphics.HCENTER);
    }

	/**
    * returns true if user is not on a space
    * and boundbox obscuring does not occur
    */
    public boolean UserValidLocation()
    {
        // Uses the tile under the top-left corner; when off the grid the character also covers the
        // tile to the right and/or below, which are checked according to the remainders. Codes
        // above 3 block, and an unpressed pad (2) becomes 3 and fires ActivatePad. At (26,24): dx
        // 2, dy 2, mx 2, my 0, so map[2][3] is checked too.
        int dx = UserLocations[presentUser][0] / UnWi;
        int dy = UserLocations[presentUser][1] / UnWi;
        // check starting tile
        if(map[dy][dx] > 3)
            return false;
        else if(map[dy][dx] == 2)
        {
            map[dy][dx] = 3;
            ActivatePad(dx,dy);
        }

        int mx = UserLocations[presentUser][0] % UnWi;
        int my = UserLocations[presentUser][1] % UnWi;

        if(mx == 0 && my == 0)
            return true;
        else if(mx != 0 && my != 0)
        {
            // All three covered tiles must be walkable; the else-if chain fires at most one of
            // them as a pad in a single step.
            if(map[dy+1][dx] < 4 && map[dy][dx+1] < 4 && map[dy+1][dx+1] < 4)
            {
                if(map[dy+1][dx] == 2)
                {
                    map[dy+1][dx] = 3;
                    ActivatePad(dx,dy + 1);
                }
                else if(map[dy][dx+1] == 2)
                {
                    map[dy][dx+1] = 3;
                    ActivatePad(dx + 1,dy);
                }
                else if(map[dy+1][dx+1] == 2)
                {
                    map[dy+1][dx+1] = 3;
                    ActivatePad(dx + 1,dy + 1);
                }
                return true;
            }
        }
        else if(mx == 0)
        {
            // Aligned on x but not y, so only the tile below is also covered.
            if(map[dy+1][dx] < 4)
            {
                if(map[dy+1][dx] == 2)
                {
                    map[dy+1][dx] = 3;
                    ActivatePad(dx,dy + 1);
                }
                return true;
            }
        }
        else if(my == 0)
        {
            // Aligned on y but not x, so only the tile to the right is also covered.
            if(map[dy][dx+1] < 4)
            {
                if(map[dy][dx+1] == 2)
                {
                    map[dy][dx+1] = 3;
                    ActivatePad(dx + 1,dy);
                }
                return true;
            }
        }
        return false;
    }
}
