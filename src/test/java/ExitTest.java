import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.assertTrue;

/** Exit, in a JVM of its own: the host then runs its launcher instead of the game. */
public class ExitTest extends HeadlessGame
{
    @Test
    public void exitEndsTheMIDlet()
    {
        command(cmd(6));
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
