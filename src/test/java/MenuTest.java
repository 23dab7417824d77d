/*
 * Drives the main menu and the in-game menu of the running MIDlet through the Headless host and
 * checks each menu job: the start screen, new game, restart, save and load, the alerts for
 * mistakes, pause and the sound switch. Every test shares the one MIDlet that HeadlessGame.start
 * launches for the class, so each begins wherever the previous test left it. For that reason
 * menu() first dismisses an alert or leaves the canvas before it fires a command.
 */
import com.bsg.nokia.BSCanvas;
import com.bsg.nokia.BSMenu;
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** The menu jobs of the MIDlet, run under the Headless host. */
public class MenuTest extends HeadlessGame
{
    @Test
    public void startShowsMainMenuWithoutDifficulty()
    {
        assertSame(field(BSMenu.class,midlet,"mainMenu"),startScreen);
        // The constructor adds eight commands, so seven here means the game took exactly one off,
        // and the next check shows it is Difficulty, index 7.
        assertEquals(7,commands(startScreen).size());
        assertFalse(commands(startScreen).contains(cmd(7)));
    }

    @Test
    public void newGameShowsLevel0()
    {
        newGame();
        assertEquals(0,canvas.Level);
        // Level 0 starts the present character at 12,12, the start position the later tests
        // compare against.
        assertArrayEquals(new int[]{12,12},position());
        assertNotNull(((Image[])game("TileSet"))[8]);
    }

    @Test
    public void rightSoftKeyShowsInGameMenuAndRestartReloadsTheLevel()
    {
        newGame();
        walk(Canvas.KEY_NUM6);
        assertNotEquals(12,position()[0]);
        key(-7);
        List menu = (List)current();
        // The game inserts its own entry at index 1, between Continue and Main Menu, which is why
        // HeadlessGame.menu selects index 2 to reach the main menu.
        assertEquals("Restart Level",menu.getString(1));
        select(1);
        waitFor(() -> current() == canvas);
        assertEquals(0,canvas.Level);
        assertArrayEquals(new int[]{12,12},position());
    }

    @Test
    public void saveThenLoadRestoresTheSavedLevel()
    {
        newGame();
        menu(2);
        menu(1);
        waitFor(() -> current() == canvas);
        // Sends LEVEL_ENDED straight to the MIDlet, which shows the loading form and calls
        // nextLevel; menu(1), Continue, first returned to the canvas.
        midlet.commandAction(BSCanvas.LEVEL_ENDED,canvas);
        waitFor(() -> current() == canvas);
        assertEquals(1,canvas.Level);
        menu(2);
        // Game saved appears only if the whole try block ran; any exception answers Save failed
        // instead.
        assertEquals("Game saved",((Alert)current()).getString());
        newGame();
        assertEquals(0,canvas.Level);
        menu(3);
        waitFor(() -> current() == canvas);
        assertEquals(1,canvas.Level);
    }

    @Test
    public void mistakesAnswerWithAnAlert()
    {
        try
        {
            // With the store gone, loadGame's openRecordStore without create throws and answers No
            // saved game; an exception because no store exists yet is ignored.
            RecordStore.deleteRecordStore("save");
        }
        catch(Exception e)
        {
        }
        menu(3);
        waitFor(() -> current() instanceof Alert);
        assertEquals("No saved game",((Alert)current()).getString());
        newGame();
        // GAME_ENDED clears inGame, so both Continue (1) and Save Game (2) must refuse.
        midlet.commandAction(BSCanvas.GAME_ENDED,canvas);
        waitFor(() -> current() == startScreen);
        for(int c = 1; c <= 2; c++)
        {
            menu(c);
            assertEquals("No game in progress",((Alert)current()).getString());
        }
    }

    @Test
    public void pausedGameIgnoresKeysUntilContinue()
    {
        newGame();
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertTrue((Boolean)field(BSCanvas.class,canvas,"paused"));
        walk(Canvas.KEY_NUM6);
        assertArrayEquals(new int[]{12,12},position());
        key(-7);
        // Continue goes through showCanvas, which clears paused before it shows the canvas.
        select(0);
        waitFor(() -> current() == canvas);
        assertFalse((Boolean)field(BSCanvas.class,canvas,"paused"));
        walk(Canvas.KEY_NUM6);
        assertNotEquals(12,position()[0]);
    }

    @Test
    public void soundOffKeepsPlaySoundFromTheSpeaker()
    {
        Sound exit = ((Sound[])game("sounds"))[0];
        // Expects sound on from the start; each menu(4) flips BSCanvas.sound, so two presses leave
        // it on for later tests.
        assertTrue(played(exit));
        menu(4);
        assertEquals("Sound off",((Alert)current()).getString());
        assertFalse(played(exit));
        menu(4);
        assertTrue(played(exit));
    }

    private static boolean played(Sound s)
    {
        // Sound.play prints one line, so any captured output means playSound called it; System.out
        // is restored so later output still reaches the console.
        PrintStream out = System.out;
        ByteArrayOutputStream speaker = new ByteArrayOutputStream();
        System.setOut(new PrintStream(speaker));
        BSCanvas.playSound(s);
        System.setOut(out);
        return speaker.size() > 0;
    }
}
