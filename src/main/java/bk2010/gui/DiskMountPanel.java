package bk2010.gui;

import bk2010.gui.helpers.OnOffBox;
import bk2010.preferences.types.Disk;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The settings of one drive: mount and read-only switches and the image file
 */
public class DiskMountPanel extends JPanel
{
    public DiskMountPanel(String title, final Disk disk)
    {
        setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        /* The switches on the first line */

        Box switches = Box.createHorizontalBox();
        switches.add(new OnOffBox(disk.doMount));
        switches.add(new OnOffBox(disk.readOnly));
        switches.add(Box.createHorizontalGlue());
        add(switches);

        /* The image file and the Browse button on the second */

        Box imagePanel = Box.createHorizontalBox();
        final JTextField imageName = fileField(disk.imageFile, f -> disk.imageFile = f);
        imagePanel.add(imageName);

        JButton jbBrowse = new JButton("Browse ...");
        jbBrowse.addActionListener(new ActionListener()
        {
            @Override public void actionPerformed(ActionEvent e)
            {
                // The chooser opens where the current image is; the choice goes through the text
                // field into the Disk.
                JFileChooser chooser = new JFileChooser();
                chooser.setSelectedFile(disk.imageFile.getAbsoluteFile());
                if (chooser.showOpenDialog(DiskMountPanel.this) == JFileChooser.APPROVE_OPTION)
                    imageName.setText(chooser.getSelectedFile().getPath());
            }
        });
        imagePanel.add(jbBrowse);
        add(imagePanel);
    }

    /**
     * A text field with a file name that hands every edit to update, so the setting holds the
     * name even when Enter closes the dialog while the field has the focus.
     */
    static JTextField fileField(File file, final Consumer<File> update)
    {
        final JTextField field = new JTextField(file.getPath(), 20);
        // Keeps a box layout from stretching the field taller than a line.
        field.setMaximumSize(new Dimension(Integer.MAX_VALUE, field.getPreferredSize().height));
        field.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override public void insertUpdate(DocumentEvent e) { update.accept(new File(field.getText())); }
            @Override public void removeUpdate(DocumentEvent e) { update.accept(new File(field.getText())); }
            @Override public void changedUpdate(DocumentEvent e) { }
        });
        return field;
    }
}
