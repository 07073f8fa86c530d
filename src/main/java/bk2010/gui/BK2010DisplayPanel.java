package bk2010.gui;

import bk2010.gui.helpers.Tools;
import bk2010.io.KeyMapper;
import bk2010.io.Mouse;
import bk2010.util.BootLog;
import bk2010.util.LogBuffer;
import bk2010.util.LogObserver;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The panel capable of displaying emulator graphics output.
 * Essentially a wrapper around {@link BufferedImage}
 */
public class BK2010DisplayPanel extends JPanel
{
    /** The display image */
    BufferedImage display;
    private KeyMapper keyMapper;
    private Mouse mouse;
    private MouseHandler mouseHandler;
    private int scrWidth, scrHeight;
    private boolean interpolate;

    private boolean showBootLog=true;
    private long bootLogDecayAt;

    private final Color bootBG = new Color(0x808060);

    /**
     * Constructs this panel instance
     * @param keyMapper {@link KeyMapper} instance to pass keyboard events to
     * @param mouse {@link Mouse} instance to pass mouse events to
     * @param width Initial scaled image width to use
     * @param height Initial scaled image height to use
     */
    public BK2010DisplayPanel(final KeyMapper keyMapper, Mouse mouse, final int width, final int height)
    {
        super();
        this.keyMapper = keyMapper;
        this.mouse = mouse;
        scrWidth = width;
        scrHeight = height;

        // Bilinear smoothing is on only when the size is not a whole multiple of 512 x 256. For
        // example, 1024 x 512 keeps it off and 800 x 600 turns it on. setInterpolate can override
        // this later.
        interpolate = width % 512 != 0 || height % 256 != 0;

        // Minimum, maximum and preferred size are all the same, so layouts cannot stretch the
        // panel away from the scaled image size.
        Dimension sz = new Dimension(width, height);
        setMaximumSize(sz);
        setMinimumSize(sz);
        setPreferredSize(sz);

        setFocusable(true);
        // Keeps Tab and similar keys from moving focus, so they reach the key mapper like any
        // other key.
        setFocusTraversalKeysEnabled(false);
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                keyMapper.keyHit(e);
                e.consume();
            }

            @Override
            public void keyReleased(KeyEvent e) {
                keyMapper.keyRelease(e);
                e.consume();
            }

            // Typed events are swallowed and not forwarded; the key mapper only sees presses and
            // releases.
            @Override
            public void keyTyped(KeyEvent e) {
                e.consume();
            }

        });

        mouseHandler = new MouseHandler(this, mouse);

        addMouseListener(mouseHandler);
        addMouseMotionListener(mouseHandler);
        addMouseWheelListener(mouseHandler);

        addFocusListener(new FocusListener()
        {
            // Releases a grabbed pointer when another window takes focus, so the cursor is not
            // left captured and hidden.
            @Override
            public void focusLost(FocusEvent e) {
                mouseHandler.grabMouse(false);
            }
            @Override
            public void focusGained(FocusEvent e) { }
        });

        // Each new boot log message repaints the whole panel at once, so messages appear as
        // startup goes on.
        BootLog.getHistory().addObserver(new LogObserver()
        {
            @Override public void logUpdateNotification(LogBuffer buffer, String message) {
                paintImmediately(0, 0, scrWidth, scrHeight);
            }
        });

    }

    /**
     * Draw boot log messages
     * @param g Graphics2D object to draw upon
     * @param opacity Opacity to use
     */
    protected void drawBootLog(Graphics2D g, float opacity)
    {
        LogBuffer history = BootLog.getHistory();
        int lineCount = history.size();
        // An empty log draws nothing and leaves the antialiasing hint untouched.
        if ( lineCount <= 0 )
            return;

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Opacity goes into the alpha byte and 0xffff gives cyan. For example, opacity 0.5 gives
        // alpha 127.
        int color = (int)(255.0f*opacity) << 24;
        color |= 0xffff;

        g.setColor(new Color(color,true));

        Font font = Tools.monoFont;
        g.setFont(font);

        int fontHeight = font.getSize();
        int baseOffset = font.getBaselineFor('W');

        // Caps the output to the lines that fit the height. For example, a height of 512 with a
        // 16-point font shows at most 32 lines.
        lineCount = Math.min(lineCount, scrHeight/fontHeight);

        for ( int line=0; line<lineCount; line++ )
        {
            String logLine = history.getLine(line);
            // An empty line is not drawn but still takes its vertical slot.
            if ( !logLine.isEmpty() )
                g.drawString(logLine, 0, baseOffset + (line+1)*fontHeight);
        }
    }

    /**
     * The usual updater routine
     * @param graphics Graphics object to update
     */
    @Override
    protected void paintComponent(Graphics graphics)
    {
        // Draws on a copy so the rendering hints set here do not reach the caller's Graphics.
        Graphics2D g = (Graphics2D)graphics.create();

        // No emulator image yet, so the boot screen is drawn. The 4 second fade deadline is reset
        // on every such paint, so the countdown starts from the last boot-screen paint.
        if ( display==null )
        {
            g.setColor(bootBG);
            g.fillRect(0, 0, scrWidth, scrHeight);
            drawBootLog(g, 1.0f);
            bootLogDecayAt = System.currentTimeMillis()+4000;
            g.dispose();
            return;
        }

        if ( interpolate )
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        g.drawImage(display, 0, 0, scrWidth, scrHeight, null);

        if (showBootLog)
        {
            long bootTTL = bootLogDecayAt - System.currentTimeMillis();

            // Once cleared, showBootLog is never set back to true in this class, so the log does
            // not return.
            if (bootTTL<0) // Hide boot log when it has decayed (4 seconds)
                showBootLog=false;
            else
            {
                // The log stays fully opaque until its last second and then fades linearly. For
                // example, 500 ms left gives opacity 0.5.
                float logOpacity = bootTTL>=1000 ? 1.0f : bootTTL*1e-3f;
                drawBootLog(g, logOpacity);
            }
        }

        // Flushes pending drawing to the screen right away.
        getToolkit().sync();
        g.dispose();
    }

    public void forceUpdate()
    {
        // Repaints synchronously instead of queuing a repaint.
        paintImmediately(0,0,scrWidth,scrHeight);
    }

    public void notifyMouseGrabToggle(boolean enabled)
    {
        if ( enabled )
            setCursor(BK2010DisplayPanel.emptyCursor);
        else
            setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Assigns an image to draw
     * @param disp Image to use
     */
    public void setDisplay(BufferedImage disp) { display = disp; }

    public KeyMapper getKeyMapper() { return keyMapper; }
    public Mouse getMouse() { return mouse; }

    /**
     * The frame to enclose {@link BK2010DisplayPanel} instance.
     * Allows emulator to be run without dedicated GUI,
     * e.g. for debugging purposes
     */
    public static class SimpleFrame extends JFrame
    {
        /**
         * Constructs this frame
         * @param panel Host display panel
         */
        public SimpleFrame(final BK2010DisplayPanel panel)
        {
            super();
            rootPane.setDoubleBuffered(false);
            add(panel);
            // pack sizes the frame to the panel's preferred size; the panel's fixed size is why
            // the frame is not resizable.
            pack();
            setResizable(false);
        }
    }

    /**
     * Assigns a new interpolation flag which will
     * be used on drawing display
     * @param interpolate Flag to use
     */
    public void setInterpolate(boolean interpolate)
    {
        this.interpolate = interpolate;
    }

    public void hideHUD()
    {
        // Stops the boot log overlay at once, without waiting for it to fade.
        showBootLog = false;
    }

    // Transparent 1 x 1 pixel cursor image.
    static protected Cursor emptyCursor = Toolkit.getDefaultToolkit().createCustomCursor
        (new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR),
            new Point(0,0),
            "InvisibleCursor"
    );

}
