import com.bsg.nokia.BSMenu;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet once per test class under MicroEmulator's Headless host
 * and drives it the way the host does: commands, list selections and keys.
 */
public abstract class HeadlessGame
{
    static EscapeMaster midlet;
    static EscapeCanvas canvas;
    static Displayable startScreen;

    @BeforeClass
    public static void start()
    {
        Headless.main(new String[]{"--appclassloader","system","--rms","memory","EscapeMaster"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof EscapeMaster);
        midlet = (EscapeMaster)MIDletBridge.getCurrentMIDlet();
        waitFor(() -> current() != null);
        startScreen = current();
        canvas = (EscapeCanvas)field(BSMenu.class,midlet,"canvas");
    }

    static Displayable current()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    static DisplayAccess host()
    {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static void waitFor(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 5000;
        while(!condition.getAsBoolean())
        {
            assertTrue("timed out",System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch(InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    static Object field(Class<?> c, Object o, String name)
    {
        try
        {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        }
        catch(ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** a private field of the canvas */
    static Object game(String name)
    {
        return field(EscapeCanvas.class,canvas,name);
    }

    static int[] position()
    {
        return ((int[][])game("UserLocations"))[(Integer)game("presentUser")].clone();
    }

    static boolean onBoard(int user)
    {
        return ((boolean[])game("UserOnBoard"))[user];
    }

    static boolean flag(int i)
    {
        return ((boolean[])game("LevelFlags"))[i];
    }

    static byte tile(int x, int y)
    {
        return ((byte[][])game("map"))[y][x];
    }

    /** the commands that the host shows on a screen */
    static Vector<?> commands(Displayable d)
    {
        try
        {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector<?>)m.invoke(d);
        }
        catch(ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** fires a command of the current screen, as its soft key does */
    static void command(Command c)
    {
        Displayable d = current();
        assertTrue(c.getLabel(),commands(d).contains(c));
        host().commandAction(c,d);
    }

    /** fires a main menu command, from wherever the game is */
    static void menu(int index)
    {
        if(current() instanceof Alert)
            command(Alert.DISMISS_COMMAND);
        if(current() == canvas)
        {
            key(-7);
            select(2);
        }
        waitFor(() -> current() == startScreen);
        command(cmd(index));
    }

    /** a main menu command by its index */
    static Command cmd(int index)
    {
        return ((Command[])field(BSMenu.class,midlet,"commands"))[index];
    }

    /** selects an entry of the in-game menu */
    static void select(int index)
    {
        List l = (List)current();
        l.setSelectedIndex(index,true);
        host().commandAction(List.SELECT_COMMAND,l);
    }

    static void newGame()
    {
        menu(0);
        waitFor(() -> current() == canvas);
    }

    /** presses and releases a key, and waits for the game to take it */
    static void key(int code)
    {
        host().keyPressed(code);
        host().keyReleased(code);
        sleep(150);
    }

    /** holds a key until the current character stops or leaves the board */
    static void walk(int code)
    {
        int user = (Integer)game("presentUser");
        host().keyPressed(code);
        int[] last = position();
        long still = System.currentTimeMillis();
        while(onBoard(user) && System.currentTimeMillis() - still < 400)
        {
            sleep(2);
            if(user == (Integer)game("presentUser") && !Arrays.equals(last,position()))
            {
                last = position();
                still = System.currentTimeMillis();
            }
        }
        host().keyReleased(code);
        sleep(150);
    }
}
