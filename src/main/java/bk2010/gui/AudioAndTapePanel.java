/*
 * Builds the launcher's top row from a MachineConfiguration: radio groups for AY and Covox, a
 * column of on/off switches and a column with one titled panel per WAV tape. Each widget edits the
 * setting object it is handed, so the panel keeps no state of its own and nothing needs saving
 * when it closes.
 */
package bk2010.gui;

import bk2010.gui.helpers.OnOffBox;
import bk2010.gui.helpers.RadioButtonPanel;
import bk2010.preferences.MachineConfiguration;
import bk2010.preferences.types.Tape;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * The top of the launcher: sound choices and switches, and the read and write tapes
 */
public class AudioAndTapePanel extends JPanel
{
    public AudioAndTapePanel(MachineConfiguration mc)
    {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        add(new RadioButtonPanel(mc.AY));
        add(new RadioButtonPanel(mc.Covox));

        /* The on/off switches */

        Box switches = Box.createVerticalBox();
            switches.add(new OnOffBox(mc.filterSound));
            switches.add(new OnOffBox(mc.noSound));
            switches.add(new OnOffBox(mc.fakeTape));
            switches.add(new OnOffBox(mc.debugger));
            // The glue takes the spare height, so the switches stay packed at the top when the
            // tape column is taller.
            switches.add(Box.createVerticalGlue());
        add(switches);

        /* The WAV tapes */

        Box tapes = Box.createVerticalBox();
            tapes.add(tapePanel("Read tape", mc.readTape));
            tapes.add(tapePanel("Write tape", mc.writeTape));
            tapes.add(Box.createVerticalGlue());
        add(tapes);
    }

    private static JPanel tapePanel(String title, final Tape tape)
    {
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), title));
        panel.add(new OnOffBox(tape.useTape));
        // Each insert or removal in the field sets tapeFile to a new File of the whole text, so
        // the Tape holds the typed name without pressing Enter.
        panel.add(DiskMountPanel.fileField(tape.tapeFile, f -> tape.tapeFile = f));
        return panel;
    }
}
