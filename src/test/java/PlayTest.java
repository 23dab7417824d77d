/*
 * Plays the shipped levels through the Headless host and checks the rules the tests expect:
 * movement speed, walls and doors, leaving by the exit, pads, switches and a run through every
 * level to the end of the game. play() jumps straight to a level by setting the canvas's public
 * Level and choosing the in-game restart entry, so a test can begin on any level without playing
 * through the earlier ones. Positions, flags and tiles are read by reflection on private canvas
 * fields, and tile(x,y) indexes the map by row, then column.
 */
import com.bsg.nokia.BSCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.*;

/** The play jobs, on the shipped levels, run under the Headless host. */
public class PlayTest extends HeadlessGame
{
    /** starts a game and loads the level with the in-game menu's restart entry */
    static void play(int level)
    {
        newGame();
        // The assert below confirms that restart reloaded the level held in Level rather than
        // resetting it.
        canvas.Level = level;
        key(-7);
        select(1);
        waitFor(() -> current() == canvas);
        assertEquals(level,canvas.Level);
    }

    @Test
    public void heldKeyMovesTwoPixelsATickAndAnyReleaseStops()
    {
        play(0);
        // The key stays pressed through the loop, so each change in x is one tick of held
        // movement, and each is expected to add 2.
        host().keyPressed(Canvas.KEY_NUM6);
        int x = position()[0];
        for(int steps = 0; steps < 4; steps++)
        {
            int last = x;
            waitFor(() -> position()[0] != last);
            x = position()[0];
            assertEquals(last + 2,x);
        }
        // A different key from the pressed one is released to check that any release stops
        // movement; the wait lets a pending tick finish before two readings 300 ms apart.
        host().keyReleased(Canvas.KEY_NUM9);
        sleep(150);
        x = position()[0];
        sleep(300);
        assertEquals(x,position()[0]);
    }

    @Test
    public void wallsAndClosedDoorsStop()
    {
        play(1);
        // On level 1, up is blocked at once and right stops at 36,12, while tile 4,1 keeps the
        // value 5 that the door checks below read as closed.
        walk(Canvas.KEY_NUM2);
        assertArrayEquals(new int[]{12,12},position());
        walk(Canvas.KEY_NUM6);
        assertArrayEquals(new int[]{36,12},position());
        assertEquals(5,tile(4,1));
    }

    @Test
    public void charactersLeaveByTheExitAndTheLastShowsTheLevelCompleteForm()
    {
        play(0);
        walk(Canvas.KEY_NUM6);
        walk(Canvas.KEY_NUM8);
        assertFalse(onBoard(0));
        // Once character 0 has left by the exit, control passes to character 1.
        assertEquals(1,game("presentUser"));
        for(int next : new int[]{2,3,1})
        {
            // Key 1 cycles through the characters still on the board, 2, 3, then back to 1,
            // skipping 0.
            key(Canvas.KEY_NUM1);
            assertEquals(next,game("presentUser"));
        }
        // Each round walks the present character right and down to the exit; the loop stops once
        // the level-complete form replaces the canvas, with 8 rounds as the limit.
        for(int round = 0; round < 8 && current() == canvas; round++)
        {
            walk(Canvas.KEY_NUM6);
            walk(Canvas.KEY_NUM8);
        }
        waitFor(() -> current() instanceof Form);
        assertEquals(canvas.langT[3],((Form)current()).getTitle());
        command((Command)game("nextLevel"));
        waitFor(() -> current() == canvas);
        assertEquals(1,canvas.Level);
    }

    @Test
    public void padPressesOnceAndActsOnlyWhenItsRequirementsHold()
    {
        // First run: the step onto the pad comes before key 5 sets flag 0, so the pad must not
        // act, and stepping on again later still leaves flag 1 clear, since the pad is already
        // pressed.
        play(5);
        walk(Canvas.KEY_NUM8);
        walk(Canvas.KEY_NUM6);
        assertEquals(3,tile(3,6));
        assertFalse(flag(1));
        assertEquals(5,tile(4,6));
        walk(Canvas.KEY_NUM4);
        key(Canvas.KEY_NUM5);
        assertTrue(flag(0));
        walk(Canvas.KEY_NUM6);
        assertFalse(flag(1));
        assertEquals(5,tile(4,6));

        // Second run: flag 0 is set before the first step, so the pad acts, setting flag 1,
        // opening tile 4,6 to 1 and taking character 0 off the board.
        play(5);
        walk(Canvas.KEY_NUM8);
        key(Canvas.KEY_NUM5);
        walk(Canvas.KEY_NUM6);
        assertTrue(flag(1));
        assertEquals(1,tile(4,6));
        assertFalse(onBoard(0));
    }

    @Test
    public void padEffectsToggleSetAndClearAndOpenTheirDoors()
    {
        // level 2 sets flag 0, level 3 toggles it while flag 1 is clear, level 4 clears it
        // while flag 1 is set; the door of 2 and 3 needs flag 0 set, that of 4 needs it clear
        boolean[] flag0 = {true,true,false};
        // flag0 holds the expected state of flag 0 after each level's pad, indexed by level minus
        // 2.
        for(int level = 2; level <= 4; level++)
        {
            play(level);
            assertEquals(5,tile(4,1));
            walk(Canvas.KEY_NUM8);
            walk(Canvas.KEY_NUM6);
            assertEquals(flag0[level - 2],flag(0));
            assertEquals(1,tile(4,1));
        }
    }

    @Test
    public void switchFlipsItsFlagsTileAndDoorsOnlyBesideIt()
    {
        // Key 5 at the start does nothing with no switch beside the character; after the step down
        // it flips flag 0, tile 0,6 between 6 and 7 and the door at 4,1 between 5 and 1, and a
        // second press undoes all three.
        play(1);
        key(Canvas.KEY_NUM5);
        assertFalse(flag(0));
        assertEquals(6,tile(0,6));
        walk(Canvas.KEY_NUM8);
        key(Canvas.KEY_NUM5);
        assertTrue(flag(0));
        assertEquals(7,tile(0,6));
        assertEquals(1,tile(4,1));
        key(Canvas.KEY_NUM5);
        assertFalse(flag(0));
        assertEquals(6,tile(0,6));
        assertEquals(5,tile(4,1));
    }

    @Test
    public void nextLevelLoadsEachLevelAndLevel10EndsTheGame()
    {
        newGame();
        for(int level = 1; level <= 10; level++)
        {
            midlet.commandAction(BSCanvas.LEVEL_ENDED,current());
            waitFor(() -> current() == canvas);
            assertEquals(level,canvas.Level);
            // A non-empty Doors shows that each level from 1 to 10 loaded a layout.
            assertFalse(((Vector<?>)game("Doors")).isEmpty());
        }
        // On level 10, UpdateScreen(1) is expected to show the final form without a nextLevel
        // command, and endGame returns to the main menu.
        canvas.UpdateScreen(1);
        waitFor(() -> current() instanceof Form);
        assertFalse(commands(current()).contains(game("nextLevel")));
        command((Command)game("endGame"));
        waitFor(() -> current() == startScreen);
    }
}
