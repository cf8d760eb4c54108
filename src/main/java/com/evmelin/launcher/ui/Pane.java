/*
 * Builds the navy side column of the launcher window. At the top are a brand block and a heading,
 * in the middle a scrolling single-selection list of connections, and at the foot an add button
 * plus a row with the version and a settings button. The list shows whatever is in the model
 * field, which this class never fills itself. Each row is drawn by the inner renderer, which asks
 * the two functions given to the constructor for its second line and its dot on every paint. The
 * buttons are left for the owner to wire, while onOpen ties one open action to both double-click
 * and Enter.
 */
package com.evmelin.launcher.ui;

import com.evmelin.launcher.Server;
import com.evmelin.launcher.Store;
import com.evmelin.launcher.Version;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.AbstractBorder;

/**
 * The navy side pane: the brand, the connection list, the add button and the settings row at its
 * foot. Opening is wired in with {@link #onOpen}.
 */
final class Pane extends JPanel {
    /**
     * The JList is built on this model, so adding, removing or replacing entries here shows in the
     * list at once.
     */
    final DefaultListModel<Store.Connection> model = new DefaultListModel<>();
    final JList<Store.Connection> list = new JList<>(model);
    final JButton add = new JButton("+  Add connection");
    final JButton settings = new JButton("Settings");

    /** The row's dot: an open client, a problem, or neither. */
    enum Dot { NONE, OPEN, PROBLEM }

    /**
     * @param subline what the second line says about a connection, or null to show its address.
     * @param dotOf   the dot's state for the row.
     */
    Pane(Function<Store.Connection, String> subline, Function<Store.Connection, Dot> dotOf) {
        // Column at NORTH, the list's scroll pane in CENTER (which takes all spare height) and the
        // bottom block in SOUTH.
        super(new BorderLayout());
        setBackground(Theme.NAVY);
        setBorder(Theme.pad(14, 10, 10, 10));
        // The width of 250 is what matters; the small preferred height leaves the height to the
        // layout that holds the pane.
        setPreferredSize(new Dimension(250, 10));

        JPanel column = new JPanel();
        column.setOpaque(false);
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
        JPanel brand = new JPanel(new BorderLayout(9, 0));
        brand.setOpaque(false);
        brand.setBorder(Theme.pad(2, 6, 16, 6));
        Image mark = Theme.icon();
        // The icon may be absent, and then the brand is just the two lines of words; when present
        // it is scaled to 30 by 30.
        if (mark != null) brand.add(new JLabel(new ImageIcon(mark.getScaledInstance(30, 30, Image.SCALE_SMOOTH))), BorderLayout.WEST);
        JPanel words = new JPanel();
        words.setOpaque(false);
        words.setLayout(new BoxLayout(words, BoxLayout.Y_AXIS));
        words.add(Theme.label("EVMELIN", 13, Font.BOLD, Color.WHITE));
        words.add(Theme.label("CONNECT HUB", 9, Font.PLAIN, Theme.NAVY_MUTED));
        brand.add(words, BorderLayout.CENTER);
        // BoxLayout lines children up by their X alignment, so every child of a column is set to 0
        // (left) to keep their left edges together.
        brand.setAlignmentX(0f);
        column.add(brand);
        JLabel heading = Theme.label("CONNECTIONS", 10, Font.BOLD, Theme.NAVY_MUTED);
        heading.setBorder(Theme.pad(0, 8, 6, 0));
        heading.setAlignmentX(0f);
        column.add(heading);
        add(column, BorderLayout.NORTH);

        // Rows are transparent and the list is not opaque, so the pane's navy shows behind rows;
        // the selection highlight is painted by the renderer itself.
        list.setOpaque(false);
        list.setBackground(Theme.NAVY);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // One renderer serves every row, calling both functions each time a row is painted, so
        // their answers can change between repaints.
        list.setCellRenderer(new Renderer(subline, dotOf));
        list.getAccessibleContext().setAccessibleName("Connections");
        JScrollPane scroll = new JScrollPane(list);
        // The scroll pane and its viewport must also be non-opaque, or their default background
        // would cover the navy.
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        add(scroll, BorderLayout.CENTER);

        JPanel bottom = new JPanel();
        bottom.setOpaque(false);
        bottom.setLayout(new BoxLayout(bottom, BoxLayout.Y_AXIS));
        add.setForeground(Theme.NAVY_INK);
        add.setHorizontalAlignment(SwingConstants.LEFT);
        add.setContentAreaFilled(false);
        // The content area is not filled, so the focus ring is the only sign that the button holds
        // keyboard focus.
        add.setFocusPainted(true);
        // Dashes sit outermost and the padding inside them; the dashed border adds no insets, so
        // the padding alone sets the gap around the text.
        add.setBorder(BorderFactory.createCompoundBorder(new Dashed(), Theme.pad(8, 10, 8, 10)));
        add.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The modifier text comes from the platform's menu shortcut mask, so the tooltip names
        // that platform's own key.
        add.setToolTipText("Add a connection (" + KeyEvent.getModifiersExText(Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()) + "+N)");
        // An unbounded maximum width lets BoxLayout stretch the button across the column; 40 caps
        // its height.
        add.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        add.setAlignmentX(0f);
        bottom.add(Box.createVerticalStrut(8));
        bottom.add(add);

        JPanel settingsRow = new JPanel(new BorderLayout());
        settingsRow.setOpaque(false);
        settingsRow.setBorder(Theme.pad(10, 8, 0, 8));
        settingsRow.add(Theme.label("Launcher " + Version.VERSION, 11, Font.PLAIN, Theme.NAVY_MUTED), BorderLayout.WEST);
        // A client property for the look and feel to read; a look and feel that does not read it
        // leaves the button as usual.
        settings.putClientProperty("JButton.buttonType", "borderless");
        settings.setForeground(Theme.NAVY_INK);
        settings.setFont(Theme.size(11, Font.PLAIN));
        settings.setMargin(new Insets(0, 4, 0, 4));
        settingsRow.add(settings, BorderLayout.EAST);
        settingsRow.setAlignmentX(0f);
        bottom.add(settingsRow);
        add(bottom, BorderLayout.SOUTH);
    }

    /** Opens are reached two ways and the frame must not care which: double-click and Enter, both here. */
    void onOpen(Runnable run) {
        // Each call adds another mouse listener, but the Enter binding holds only the runnable
        // from the latest call.
        list.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // locationToIndex gives the nearest row, not only a row under the pointer, so the
                // check only rules out an empty list. A double-click below the last row still
                // opens. The runnable gets no index and must read the list's selection, which the
                // first click has already set.
                if (e.getClickCount() == 2 && list.locationToIndex(e.getPoint()) >= 0) run.run();
            }
        });
        // WHEN_FOCUSED means Enter opens only while the list itself has focus; no selection is
        // checked first.
        list.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "open");
        list.getActionMap().put("open", new AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { run.run(); }
        });
    }

    /**
     * Returns itself for every row, so the dot and selected fields describe whichever row was
     * configured last, which is the one about to be painted.
     */
    private static final class Renderer extends JPanel implements ListCellRenderer<Store.Connection> {
        private final JLabel name = new JLabel();
        private final JLabel sub = new JLabel();
        private final Function<Store.Connection, String> subline;
        private final Function<Store.Connection, Dot> dotOf;
        private Dot dot = Dot.NONE;
        private boolean selected;

        Renderer(Function<Store.Connection, String> subline, Function<Store.Connection, Dot> dotOf) {
            super(new BorderLayout());
            this.subline = subline;
            this.dotOf = dotOf;
            setOpaque(false);
            // The 26-pixel left padding keeps the text clear of the 8-pixel dot drawn at x 10 to
            // 18.
            setBorder(Theme.pad(8, 26, 8, 8));
            name.setFont(Theme.size(13, Font.BOLD));
            name.setForeground(Color.WHITE);
            sub.setFont(Theme.mono(11));
            sub.setForeground(Theme.NAVY_MUTED);
            JPanel text = new JPanel();
            text.setOpaque(false);
            text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
            text.add(name);
            text.add(Box.createVerticalStrut(2));
            text.add(sub);
            add(text, BorderLayout.CENTER);
        }

        @Override public Component getListCellRendererComponent(JList<? extends Store.Connection> list, Store.Connection value, int index, boolean isSelected, boolean cellHasFocus) {
            // name and address are read with isBlank, so both must be non-null.
            name.setText(value.name.isBlank() ? "New connection" : value.name);
            String override = subline.apply(value);
            // A non-null subline wins; otherwise a blank address shows a dash, and any other
            // address is shown formatted.
            sub.setText(override != null ? override : (value.address.isBlank() ? "—" : addressOf(value)));
            dot = dotOf.apply(value);
            selected = isSelected;
            // Screen readers get both lines as one name, such as "New connection, —" for a row
            // with no name or address.
            getAccessibleContext().setAccessibleName(name.getText() + ", " + sub.getText());
            return this;
        }

        /** What the second line shows - the address as a person would type it, not as we store it. */
        static String addressOf(Store.Connection c) {
            // Only IllegalArgumentException from the formatting falls back to the stored text; any
            // other exception passes through.
            try { return Server.display(Server.normalize(c.address)); }
            catch (IllegalArgumentException e) { return c.address; }
        }

        @Override protected void paintComponent(Graphics g) {
            // Drawing on a copy keeps the antialiasing hint and colours off the Graphics that
            // super.paintComponent and the children use next.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (selected) {
                g2.setColor(Theme.NAVY_2);
                // Filling from y 1 with height minus 2 leaves a one-pixel gap above and below, so
                // neighbouring highlights never touch. The outline uses width minus 1 and height
                // minus 3 to keep its one-pixel stroke inside that fill.
                g2.fillRoundRect(0, 1, getWidth(), getHeight() - 2, 10, 10);
                g2.setColor(Theme.NAVY_LINE);
                g2.drawRoundRect(0, 1, getWidth() - 1, getHeight() - 3, 10, 10);
            }
            // The status dot, centred on the name line in the left padding.
            g2.setColor(dot == Dot.OPEN ? Theme.DOT_ON : dot == Dot.PROBLEM ? Theme.DOT_OFF : Theme.NAVY_MUTED);
            // The top padding of 8, plus half the name's height, minus the radius of 4, centres
            // the dot on the name line. With a name 17 pixels high the dot spans y 12 to 20,
            // centred at 16.
            g2.fillOval(10, 8 + name.getPreferredSize().height / 2 - 4, 8, 8);
            g2.dispose();
            // The panel is not opaque, so super paints no background over the highlight and dot.
            super.paintComponent(g);
        }
    }

    /** The add button's dashed, rounded border. */
    private static final class Dashed extends AbstractBorder {
        /**
         * A 4-pixel dash and 3-pixel gap, drawn at w minus 1 and h minus 1 so the one-pixel stroke
         * stays inside the component's bounds.
         */
        @Override public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(Theme.NAVY_LINE);
            g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1f, new float[] { 4, 3 }, 0f));
            g2.drawRoundRect(x, y, w - 1, h - 1, 10, 10);
            g2.dispose();
        }
    }
}
