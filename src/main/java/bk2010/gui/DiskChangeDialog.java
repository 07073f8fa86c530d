package bk2010.gui;

import bk2010.preferences.types.Disk;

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
 * The dialog changing a drive's disk while the emulator runs
 */
public class DiskChangeDialog extends JDialog
{
    private Disk result;

    public DiskChangeDialog(String title, Disk disk)
    {
        // A modal dialog with no owner; doIt blocks in setVisible(true) until OK or Cancel hides it.
        super((Frame)null, title, true);

        // The panel edits a copy. Cancel or closing the window leaves the given Disk as the result,
        // so Emulator finds it equal and does not remount.
        result = disk;
        final Disk edited = disk.clone();

        AbstractAction okAction = new AbstractAction()
        {
            @Override public void actionPerformed(ActionEvent e)
            {
                result = edited;
                setVisible(false);
            }
        };

        AbstractAction cancelAction = new AbstractAction()
        {
            @Override public void actionPerformed(ActionEvent e)
            {
                setVisible(false);
            }
        };

        add(new DiskMountPanel(title, edited), BorderLayout.CENTER);

        /* Adding the "OK" and "Cancel" buttons at the bottom */

        Box okCancelPanel = Box.createHorizontalBox();

        okCancelPanel.add(Box.createHorizontalGlue());

        JButton jbOk = new JButton("OK");
        jbOk.addActionListener(okAction);
        okCancelPanel.add(jbOk);

        JButton jbCancel = new JButton("Cancel");
        jbCancel.addActionListener(cancelAction);
        okCancelPanel.add(jbCancel);

        okCancelPanel.add(Box.createHorizontalGlue());

        // Enter is OK and Escape is Cancel, matching the two buttons.
        InputMap imap = okCancelPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,0), "OK");
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,0), "Cancel");

        ActionMap amap = okCancelPanel.getActionMap();
        amap.put("OK", okAction);
        amap.put("Cancel", cancelAction);

        add(okCancelPanel, BorderLayout.SOUTH);

        /* Adjust the window and center it on the screen */

        pack();
        jbOk.requestFocusInWindow();

        Dimension winsize = getSize();
        Dimension scrsize = getToolkit().getScreenSize();
        setLocation((scrsize.width-winsize.width)/2, (scrsize.height-winsize.height)/2);
    }

    /**
     * Returns the edited copy on OK, and the given Disk on Cancel or on closing the window.
     */
    public static Disk doIt(String title, Disk disk)
    {
        DiskChangeDialog dlg = new DiskChangeDialog(title, disk);
        dlg.setVisible(true);
        dlg.dispose();
        return dlg.result;
    }
}
