/*
 * Shows a modal window for display-related settings of a MachineConfiguration: screen size,
 * interpolation choice and a disabled mono colour choice, each a RadioButtonPanel over a field of
 * the configuration passed in. The only way out is the OK action, bound to the button and to Enter
 * and Escape, which just hides the window. Because the dialog is modal, doIt's setVisible(true)
 * blocks until then and disposes the dialog afterwards. The dialog holds no copy of the
 * configuration to restore, so whatever the panels set on it stays.
 */
package bk2010.gui;

import bk2010.gui.helpers.RadioButtonPanel;
import bk2010.preferences.MachineConfiguration;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * The dialog to set advanced BK2010 configuration options
 * related to display, for example.
 */
public class LauncherAdvancedDialog extends JDialog
{
    MachineConfiguration selectedConfiguration;

    public LauncherAdvancedDialog(MachineConfiguration mc)
    {
        // The cast picks the JDialog(Frame, String, boolean) overload, since a bare null would
        // match several owner types; the last argument makes the dialog modal.
        super((Frame)null, "Additional settings", true);

        selectedConfiguration = mc;

        /* Setting up the OK action which closes the dialog */

        AbstractAction okAction = new AbstractAction()
        {
            @Override public void actionPerformed(ActionEvent e)
            {
                // Hiding a modal dialog is what lets the blocked setVisible(true) call in doIt
                // return.
                setVisible(false);
            }
        };

        /* Add left group of controls */

        add(new RadioButtonPanel(selectedConfiguration.screenSize), BorderLayout.WEST);

        /* Add center group of controls */

        Box centerPanel = Box.createVerticalBox();
        centerPanel.add(new RadioButtonPanel(selectedConfiguration.interpolateWhen));
        centerPanel.add(Box.createVerticalGlue());

        add(centerPanel, BorderLayout.CENTER);

        /* Add right group */

        Box rightPanel = Box.createVerticalBox();

            RadioButtonPanel rbp;
            rbp = new RadioButtonPanel(selectedConfiguration.monoColor);
            // Disabled, so the current mono colour choice is shown but cannot be changed here.
            rbp.setEnabled(false);
            rightPanel.add(rbp);

        rightPanel.add(Box.createVerticalGlue());

        add(rightPanel, BorderLayout.EAST);

        /* Add the "OK" button at the bottom */

        Box okPanel = Box.createHorizontalBox();
        okPanel.add(Box.createHorizontalGlue());
        JButton jbOk = new JButton("OK");
        jbOk.addActionListener(okAction);
        okPanel.add(jbOk);
        okPanel.add(Box.createHorizontalGlue());

        // WHEN_IN_FOCUSED_WINDOW makes the keys fire whichever component in the dialog has focus,
        // not only the OK panel.
        InputMap imap = okPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0), "OK");
        // Escape runs the same action as Enter, so it closes the dialog rather than cancelling
        // anything.
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0), "OK");

        ActionMap amap = okPanel.getActionMap();
        amap.put("OK", okAction);

        add(okPanel, BorderLayout.SOUTH);

        /* Setup this window */

        pack();
        // Requested after pack, once the component hierarchy is laid out; Enter works through the
        // input map even if focus lands elsewhere.
        jbOk.requestFocusInWindow();

        Dimension winsize = getSize();
        Dimension scrsize = getToolkit().getScreenSize();
        // For example, a 1920 x 1080 screen and a 400 x 300 window give (760, 390).
        int left = (scrsize.width-winsize.width)/2;
        int top = (scrsize.height-winsize.height)/2;

        setLocation(left, top);
    }

    public static void doIt(MachineConfiguration mc)
    {
        LauncherAdvancedDialog dlg = new LauncherAdvancedDialog(mc);
        dlg.setVisible(true);
        // Reached only after the modal dialog is hidden; disposing frees the window while the
        // configuration object keeps the chosen values.
        dlg.dispose();
    }

    public static void main(String[] args)
    {
        MachineConfiguration mc = new MachineConfiguration();
        doIt(mc);
        // Ends the JVM explicitly, because the AWT event thread started by showing the dialog can
        // otherwise keep it running.
        System.exit(0);
    }
}
