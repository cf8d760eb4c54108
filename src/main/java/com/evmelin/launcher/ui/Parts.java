/*
 * Static factories for the Swing pieces that the launcher's screens share. screen and actions make
 * a page and its footer bar, column and addLeft stack content top down, and form aligns captions
 * against controls in a two-column grid. The rest return styled labels and text areas or
 * self-painted components. Mark is the only part with state: a 20-pixel marker whose spin timer
 * runs only while its state is NOW.
 */
package com.evmelin.launcher.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/** The small built things - the mark, the badge, the pill - that recur often enough to be parts. */
final class Parts {
    /**
     * Only static members; no instances.
     */
    private Parts() {}

    /** A screen: padded content at the top and, optionally, a footer bar below. */
    static JPanel screen(JComponent content, JComponent footer) {
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Theme.PAPER);
        JPanel body = new JPanel(new BorderLayout());
        body.setOpaque(false);
        body.setBorder(Theme.pad(20, 24, 16, 24));
        // NORTH keeps the content at its preferred height against the top, leaving any extra
        // height blank below it.
        body.add(content, BorderLayout.NORTH);
        root.add(body, BorderLayout.CENTER);
        // With a null footer the screen has no bottom bar.
        if (footer != null) root.add(footer, BorderLayout.SOUTH);
        return root;
    }

    /** The button bar: one group of actions on the left, another on the right. */
    static JPanel actions(Component[] left, Component[] right) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(Theme.PAPER);
        // A one-pixel top rule in the line colour separates the bar from the page, with padding
        // inside it.
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.LINE), Theme.pad(10, 20, 10, 20)));
        // Six-pixel gaps between buttons and no vertical gap, so the bar's height comes from the
        // padding and the tallest button.
        JPanel west = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        JPanel east = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        west.setOpaque(false);
        east.setOpaque(false);
        // Both arrays must be non-null; an empty one leaves that side blank.
        for (Component comp : left) west.add(comp);
        for (Component comp : right) east.add(comp);
        panel.add(west, BorderLayout.WEST);
        panel.add(east, BorderLayout.EAST);
        return panel;
    }

    /** A transparent column whose children stack from the top. */
    static JPanel column() {
        JPanel column = new JPanel();
        column.setOpaque(false);
        column.setLayout(new BoxLayout(column, BoxLayout.Y_AXIS));
        return column;
    }

    /** Adds to a {@link #column} with a gap above. */
    static void addLeft(JPanel column, Component comp, int gap) {
        // A gap of zero or less adds no strut.
        if (gap > 0) column.add(Box.createVerticalStrut(gap));
        // Only JComponents carry an X alignment setting; other components are added as they are.
        if (comp instanceof JComponent jc) jc.setAlignmentX(0f);
        column.add(comp);
    }

    /**
     * An aligned form: labels in a right-aligned column, controls filling the right. Rows are label
     * or caption, then a control.
     */
    static JPanel form(Object... rows) {
        // rows must hold an even number of items, each second one a Component. An odd count fails
        // at rows[r + 1], and a non-Component fails the cast.
        JPanel form = new JPanel(new GridBagLayout());
        form.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        // One insets object serves every cell: 5 above and below, and 12 on the right, which is
        // the gap between caption and control.
        c.insets = new Insets(5, 0, 5, 12);
        for (int r = 0; r < rows.length; r += 2) {
            // Pairs step by two, so the pair at indices 4 and 5 lands in grid row 2.
            c.gridy = r / 2;
            c.gridx = 0;
            c.weightx = 0;
            c.anchor = GridBagConstraints.LINE_END;
            c.fill = GridBagConstraints.NONE;
            // A JLabel is used as given; anything else becomes its String.valueOf text, so a null
            // caption reads "null".
            JLabel label = (rows[r] instanceof JLabel jl) ? jl : Theme.label(String.valueOf(rows[r]), 12.5f, Font.PLAIN, Theme.MUTED);
            label.setHorizontalAlignment(SwingConstants.RIGHT);
            // A fixed 140-pixel caption width keeps the control column at the same x in every
            // form, not only within one.
            label.setPreferredSize(new Dimension(140, label.getPreferredSize().height));
            form.add(label, c);
            c.gridx = 1;
            c.weightx = 1;
            c.anchor = GridBagConstraints.LINE_START;
            Component control = (Component) rows[r + 1];
            // Combo boxes and labels keep their natural width; everything else, such as check
            // boxes and row panels, stretches across the right column.
            c.fill = (control instanceof JComboBox || control instanceof JLabel) ? GridBagConstraints.NONE : GridBagConstraints.HORIZONTAL;
            form.add(control, c);
            // The accessible name is set only from a string caption; a caption passed as a JLabel
            // relies on setLabelFor alone.
            if (control instanceof JComponent jc && rows[r] instanceof String st) jc.getAccessibleContext().setAccessibleName(st);
            label.setLabelFor(control);
        }
        return form;
    }

    static JLabel title(String text) { return Theme.label(text, 18, Font.BOLD, Theme.INK); }
    static JLabel muted(String text) { return Theme.label(text, 12.5f, Font.PLAIN, Theme.MUTED); }

    /** A wrapping paragraph, read-only, that behaves like a label. */
    static JTextArea prose(String text, Color color) {
        // Non-editable, non-focusable and transparent so it reads as a label, yet it wraps at word
        // boundaries once the layout gives it a width.
        JTextArea area = new JTextArea(text);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setEditable(false);
        area.setOpaque(false);
        area.setBorder(null);
        area.setFocusable(false);
        area.setFont(Theme.size(13f, Font.PLAIN));
        area.setForeground(color);
        return area;
    }

    /** A read-only, framed block of monospaced detail text on a soft background. */
    static JTextArea detail(String text) {
        // Lines wrap at any character, so long unbroken text still wraps; it stays focusable, so
        // the text can be selected and copied.
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setFont(Theme.mono(12));
        area.setForeground(Theme.MUTED);
        area.setBackground(Theme.SOFT);
        area.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Theme.LINE), Theme.pad(8, 10, 8, 10)));
        return area;
    }

    /** The square rounded badge carrying a glyph, in warning or error colours. */
    static JComponent badge(String mark, boolean warn) {
        // Preferred, minimum and maximum are all 40, so no layout stretches or squeezes the badge.
        return new JComponent() {
            { setPreferredSize(new Dimension(40, 40)); setMinimumSize(new Dimension(40, 40)); setMaximumSize(new Dimension(40, 40)); }
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setColor(warn ? Theme.WARN_BG : Theme.BAD_BG);
                g2.fillRoundRect(0, 0, 40, 40, 12, 12);
                g2.setColor(warn ? Theme.WARN : Theme.BAD);
                g2.setFont(Theme.size(19f, Font.BOLD));
                int w = g2.getFontMetrics().stringWidth(mark);
                // Centred across by measured width, so a glyph 12 pixels wide starts at x 14; the
                // baseline of 27 is fixed for the 19-point font.
                g2.drawString(mark, (40 - w) / 2, 27);
                g2.dispose();
            }
        };
    }

    /** A label drawn on a fully rounded background. */
    static JLabel pill(String text, Color color, Color bg) {
        JLabel pill = new JLabel(text) {
            @Override protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(bg);
                // An arc equal to the height makes both ends full semicircles. The background is
                // drawn first, and the label is not opaque, so super only adds the text.
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), getHeight(), getHeight());
                g2.dispose();
                super.paintComponent(g);
            }
        };
        pill.setFont(Theme.size(11f, Font.BOLD));
        pill.setForeground(color);
        pill.setBorder(Theme.pad(3, 9, 3, 9));
        return pill;
    }

    /** The animated mark beside an in-place line: still, spinning, done. */
    static final class Mark extends JComponent {
        /**
         * WAIT is a plain ring, NOW a spinning arc and DONE a check on a soft disc.
         */
        enum State { WAIT, NOW, DONE }
        private State state = State.WAIT;
        private int angle;
        /**
         * Swing timers fire on the event thread, so angle needs no locking. Every 60 ms it moves
         * 30 degrees, one turn every 12 ticks, which is 720 ms.
         */
        private final Timer timer = new Timer(60, e -> { angle = (angle + 30) % 360; repaint(); });

        Mark() { setPreferredSize(new Dimension(20, 20)); setMinimumSize(new Dimension(20, 20)); }

        /**
         * Only NOW runs the timer; any other state stops it. angle is not reset, so a later spin
         * resumes where the last one stopped.
         */
        void set(State s) { state = s; if (s == State.NOW) timer.start(); else timer.stop(); repaint(); }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            switch (state) {
                case DONE -> {
                    g2.setColor(Theme.GOOD_BG);
                    g2.fillOval(0, 0, 20, 20);
                    g2.setColor(Theme.GOOD);
                    g2.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    g2.drawPolyline(new int[] { 6, 9, 14 }, new int[] { 10, 13, 7 }, 3);
                }
                case NOW -> {
                    g2.setColor(Theme.ORANGE);
                    g2.setStroke(new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                    // A 270-degree arc from the current angle leaves a 90-degree gap, whose
                    // turning shows the motion.
                    g2.drawArc(2, 2, 16, 16, angle, 270);
                }
                default -> {
                    g2.setColor(Theme.LINE);
                    g2.setStroke(new BasicStroke(1.5f));
                    g2.drawOval(2, 2, 16, 16);
                }
            }
            g2.dispose();
        }

        /**
         * Stops the timer once the mark leaves the component tree, so a detached mark stops
         * repainting; adding it back does not restart the spin until set(NOW) is called again.
         */
        @Override public void removeNotify() { timer.stop(); super.removeNotify(); }
    }
}
