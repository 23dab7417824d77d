import com.bsg.nokia.BSCanvas;
import com.bsg.nokia.BSMenu;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The EscapeMaster is the object that handles the menu system.
 * In addition, the standard menu is slightly altered for use
 * within the Escape game.
 * It extends BSMenu to maintain the menu system.
 */
public class EscapeMaster extends BSMenu
{
    public EscapeMaster()
    {
        // The canvas is built before BSMenu's constructor runs. Its display and commands are set
        // only after that, and the level-complete form needs both.
        super(new EscapeCanvas(),true,true,new int[]{0,0});

        // disable the maincanvas menu elements
        removeMainMenuCommand(commands[7]);

        // customize the in-game options menu
        insertInGameString(canvas.langT[0],1);

        // hand the display to the canvas and create its commands
        ((EscapeCanvas)super.canvas).display = display;
        ((EscapeCanvas)super.canvas).createCommands();
    }

	/**
	 * handle the custom menu command and pass the rest to the parent
	 */
    public void commandAction(Command c,Displayable s)
    {
        // Index 1 is the entry inserted with langT[0].
        if(c == List.SELECT_COMMAND && s == canvasMenu && canvasMenu.getSelectedIndex() == 1)
        {
            ((EscapeCanvas)super.canvas).Level--;
            // Level is lowered first because nextLevel raises it by one, so reaching nextLevel
            // reloads the same level.
            super.commandAction(BSCanvas.LEVEL_ENDED,s);
        }
        // The command is still passed on to BSMenu afterwards.
        super.commandAction(c,s);
    }
}
