/*
 * Runs the launcher window, a modal dialog that edits one MachineConfiguration through an audio
 * and tape panel, a machine choice, two disk mount panels and, via "More ...", the advanced dialog
 * on the same object. Start and Quit record the user's decision in doLaunch and hide the window;
 * Enter and Escape trigger them from anywhere in the window. invoke shows the dialog, blocks until
 * it is hidden, disposes it, saves the configuration to file and returns the same object it was
 * given. main reads the saved file, applies command-line arguments, then runs invoke.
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
 * The emulator configuration dialog allowing for choosing hardware setup
 */
public class LauncherHWConfigurationDialog extends JDialog
{
    /**
     * Shared by reference with every sub-panel and with the advanced dialog, so all their edits
     * land on this one object.
     */
    private MachineConfiguration selectedConfiguration;

    public LauncherHWConfigurationDialog(MachineConfiguration mc)
    {
        super((Frame)null, "BK2010 Launcher", true);

        selectedConfiguration = mc;

        /* Setting up OK- and Exit- actions */

        AbstractAction launchAction = new AbstractAction()
        {
            @Override public void actionPerformed(ActionEvent e)
            {
                // doLaunch is how the caller of invoke learns that the emulator should start.
                LauncherHWConfigurationDialog.this.selectedConfiguration.doLaunch = true;
                setVisible(false);
            }
        };

        AbstractAction quitAction = new AbstractAction()
        {
            @Override public void actionPerformed(ActionEvent e)
            {
                // Quit and Escape both clear doLaunch before hiding, so the caller sees a decision
                // not to start.
                LauncherHWConfigurationDialog.this.selectedConfiguration.doLaunch = false;
                setVisible(false);
            }
        };

        AbstractAction moreAction = new AbstractAction()
        {
            @Override public void actionPerformed(ActionEvent e)
            {
                // A fresh advanced dialog is built on each click with the same configuration;
                // setVisible blocks until its OK, then it is disposed.
                LauncherAdvancedDialog dlg = new LauncherAdvancedDialog(LauncherHWConfigurationDialog.this.selectedConfiguration);
                dlg.setVisible(true);
                dlg.dispose();
            }
        };

        /* Adding the audio and tape panel at the top of dialog */

        add(new AudioAndTapePanel(selectedConfiguration), BorderLayout.NORTH);

        /* Add left group of controls */

        Box leftPanel = Box.createVerticalBox();
        leftPanel.add(new RadioButtonPanel(selectedConfiguration.machine));
        leftPanel.add(Box.createVerticalGlue());
        JButton jbMore = new JButton("More ...");
        jbMore.addActionListener(moreAction);
        leftPanel.add(jbMore);
        add(leftPanel, BorderLayout.WEST);

        /* Adding the "OK" and "Exit" buttons at the bottom of control pane */

        Box okExitpanel = Box.createHorizontalBox();

        okExitpanel.add(Box.createHorizontalGlue());

        JButton jbStart = new JButton("Start emulator");
        jbStart.addActionListener(launchAction);
        okExitpanel.add(jbStart);

        JButton jbExit = new JButton("Quit");
        jbExit.addActionListener(quitAction);
        okExitpanel.add(jbExit);

        okExitpanel.add(Box.createHorizontalGlue());

        InputMap imap = okExitpanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

            // Enter starts the emulator whichever control has focus, since the map is
            // WHEN_IN_FOCUSED_WINDOW.
            imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0), "Launch");

            // Escape quits instead of just closing.
            imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0), "Quit");

        ActionMap amap = okExitpanel.getActionMap();

            amap.put("Launch", launchAction);
            amap.put("Quit", quitAction);

        add(okExitpanel, BorderLayout.SOUTH);

        /* Adding the drive A- and B- mount panels */

        Box rPanel = Box.createVerticalBox();
            rPanel.add(new DiskMountPanel("Drive A:", selectedConfiguration.diskA));
            rPanel.add(new DiskMountPanel("Drive B:", selectedConfiguration.diskB));
            rPanel.add(Box.createVerticalGlue());
        add(rPanel, BorderLayout.CENTER);

        /* Adjust the window */

        pack();
        // Gives the Start button initial focus once the packed dialog is shown.
        jbStart.requestFocusInWindow();

        /* Setting up the window centering on the screen */

        Dimension winsize = getSize();
        Dimension scrsize = getToolkit().getScreenSize();
        // Centres the window; a negative value results if the window is larger than the screen.
        int left = (scrsize.width-winsize.width)/2;
        int top = (scrsize.height-winsize.height)/2;

        setLocation(left, top);
    }

    /**
     * Starts from a new configuration without reading the saved file.
     */
    public LauncherHWConfigurationDialog()
    {
        this(new MachineConfiguration());
    }

    public static MachineConfiguration invoke(MachineConfiguration mc)
    {
        LauncherHWConfigurationDialog dlg = new LauncherHWConfigurationDialog(mc);
        dlg.setVisible(true);
        dlg.dispose();
        // Saves whether the user started or quit. Closing the window by its title bar hides the
        // dialog (the JDialog default) without touching doLaunch, so it keeps the value it had on
        // entry.
        dlg.selectedConfiguration.saveToFile();
        return dlg.selectedConfiguration;
    }

    public static void main(String[] args)
    {
        MachineConfiguration hwConf = new MachineConfiguration();
            // The saved file is read first and command-line arguments are applied after it.
            hwConf.readFromFile();
            hwConf.parseCommandLine(args);
        invoke(hwConf);
        // The returned configuration is not used here; the JVM is ended explicitly once the dialog
        // closes.
        System.exit(0);
    }
}
