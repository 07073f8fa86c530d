package bk2010.gui;

import bk2010.io.Mouse;
import bk2010.util.BootLog;
import bk2010.util.Log;

import java.awt.AWTException;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * Mouse listener class hooking into the {@link BK2010DisplayPanel}
 */
public class MouseHandler extends MouseAdapter
{
    protected BK2010DisplayPanel host;
    protected Robot mouseRobot;
    protected Mouse mouse;
    protected boolean grabAllowed = true;
    protected boolean grabbed;

    protected int buttonBits;

    protected int oldMouseX;
    protected int oldMouseY;

    public MouseHandler(BK2010DisplayPanel host, Mouse mouse)
    {
        this.host = host;
        this.mouse = mouse;

            try
            {
                mouseRobot = new Robot();
                BootLog.l("Mouse enabled");
            }
            catch (AWTException e)
            {
                Log.warning("No OS support for mouse input grabbing in windowed mode");
                BootLog.l("Mouse disabled");
                // Without a Robot the pointer cannot be re-centred, so grabbing is never allowed.
                grabAllowed = false;
            }
    }

    /**
     * Recenters mouse cursor on the located host window
     */
    protected void centerOnHost()
    {
        Point hl = host.getLocationOnScreen();

            int mx = hl.x+host.getWidth()/2;
            int my = hl.y+host.getHeight()/2;

        // Warps the pointer to the panel centre and records that point, so the next move is
        // measured from the centre.
        mouseRobot.mouseMove(mx,my);

        oldMouseX = mx;
        oldMouseY = my;
    }

    /**
     * Notifies {@link Mouse} instance about screen coordinates changed.
     * Also re-centers cursor on a host window.
     * @param x Absolute X cursor coord
     * @param y Absolute Y cursor coord
     */
    protected void processMoveTo(int x, int y)
    {
        // The deltas are taken before centerOnHost overwrites the old position. For example, a
        // move to centre+(3,-2) gives dx=3, dy=-2.
        int dx = x-oldMouseX;
        int dy = y-oldMouseY;
        // True only when both deltas are zero, as for the move that centerOnHost's warp causes.
        if ( (dx|dy) == 0 )
            return; // Ignore moves of zero

        centerOnHost();
        mouse.processMove(dx, dy);
    }

    /**
     * Notify {@link Mouse} instance the button state changed
     * @param e Event to extract button state from
     */
    protected void updateButtons(MouseEvent e)
    {
        final int mods = e.getModifiersEx();
        int bits=0;

        // Button bits are 1 left, 2 middle and 4 right. For example, left and right held together
        // give 5. The mouse is only told when the set changes.
        if ( (mods & MouseEvent.BUTTON1_DOWN_MASK) != 0 )
            bits |= 1;
        if ( (mods & MouseEvent.BUTTON2_DOWN_MASK) != 0 )
            bits |= 2;
        if ( (mods & MouseEvent.BUTTON3_DOWN_MASK) != 0 )
            bits |= 4;

        if ( buttonBits != bits )
        {
            buttonBits = bits;
            mouse.updateButtons(bits);
        }
    }

    /**
     * Grabs (captures and confines) mouse on a host window.
     * This is an imitation of mouse grasping in fullscreen mode
     * @param enable Flag showing if the mouse should be grabbed
     * @return The old mouse grab status
     */
    public boolean grabMouse(boolean enable)
    {
        // Returns false whenever grabbing is not allowed, whatever the requested state.
        if (!grabAllowed)
            return false;

        boolean oldState = grabbed;
        grabbed = enable;
        if ( enable != oldState )
        {
            Log.verbose(enable ? "Mouse grabbed" : "Mouse released");
            if (enable)
                centerOnHost();
            host.notifyMouseGrabToggle(enable);
        }
        else
            Log.verbose("Mouse is already "+(grabbed ? "grabbed" : "released"));
        return oldState;
    }

    @Override
    public void mouseClicked(MouseEvent e)
    {
        // The first click grabs the pointer; a Ctrl-click while grabbed releases it.
        if ( grabAllowed && !grabbed )
            grabMouse(true);
        else
        if ( grabbed && e.isControlDown() )
            grabMouse(false);
    }

    @Override
    public void mouseDragged(MouseEvent e)
    {
        // Movement with a button held reaches the emulated mouse as a plain move does.
        Log.verbose("Mouse dragged %d, %d\n", e.getX(), e.getY());
        e.consume();
        if (grabbed)
            processMoveTo(e.getXOnScreen(), e.getYOnScreen());
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
        if (grabAllowed)
            host.requestFocusInWindow();
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
        // Leaving the panel always releases a grab.
        grabMouse(false);
    }

    @Override
    public void mouseMoved(MouseEvent e)
    {
        Log.verbose("Mouse moved %d, %d\n", e.getX(), e.getY());
        e.consume();
        // Movement reaches the emulated mouse only while grabbed.
        if (grabbed)
            processMoveTo(e.getXOnScreen(), e.getYOnScreen());
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
        updateButtons(e);
        e.consume();
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        updateButtons(e);
        e.consume();
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e)
    {
        // The rotation is passed as reported by AWT; negative values mean rotation away from the
        // user.
        mouse.updateWheel(e.getWheelRotation());
        e.consume();
    }
}
