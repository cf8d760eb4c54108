/*
 * Centralizes the launcher's Swing styling: a fixed palette, font helpers built on the look and
 * feel's label font, and small factories for buttons, labels, borders and BoxLayout sizing.
 * install() configures FlatLaf and the taskbar icon, and should run before other helpers are used,
 * because base() and every factory that sets a font read whatever font UIManager holds at call
 * time. Components are styled once when created; changing these constants later does not restyle
 * existing widgets.
 */
package com.evmelin.launcher.ui;

import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Taskbar;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.border.Border;

/** App-wide look: navy chrome around a white working surface, orange primary buttons. */
public final class Theme {

    /**
     * Never instantiated; every member is static.
     */
    private Theme() {
    }

    // Navy chrome.
    public static final Color NAVY = new Color(0x02073E);
    public static final Color NAVY_2 = new Color(0x141A52);
    public static final Color NAVY_LINE = new Color(0x3A4290);
    public static final Color NAVY_INK = new Color(0xC9CDE0);
    public static final Color NAVY_MUTED = new Color(0x8D94B8);

    // Working surfaces.
    public static final Color WHITE = Color.WHITE;
    public static final Color INK = new Color(0x182139);
    public static final Color MUTED = new Color(0x5F6A82);
    public static final Color LINE = new Color(0xE3E6EE);
    public static final Color SOFT = new Color(0xF7F8FB);
    public static final Color PAPER = Color.WHITE;               // pure page background

    // Accent for primary actions.
    public static final Color ORANGE = new Color(0xF17D28);
    public static final Color ORANGE_INK = new Color(0x271507);

    // Status.
    public static final Color GOOD = new Color(0x127A5B);
    public static final Color GOOD_BG = new Color(0xE8F5EE);
    public static final Color WARN = new Color(0x9A5A12);
    public static final Color WARN_BG = new Color(0xFFF4E2);
    public static final Color BAD = new Color(0xB0304E);
    public static final Color BAD_BG = new Color(0xFDEEF2);

    // Selection + indicators.
    public static final Color SEL = new Color(0xE8EDFB);
    public static final Color SEL_INK = new Color(0x1B2A6B);
    public static final Color DOT_ON = new Color(0x3CCF8E);
    public static final Color DOT_OFF = new Color(0xE0627E);

    /**
     * Returns the current look and feel's "Label.font"; if that key is absent, UIManager yields
     * null and size() then throws.
     */
    public static Font base() {
        return UIManager.getFont("Label.font");
    }

    /**
     * Keeps the base family and changes only style and size, so size(13, Font.BOLD) gives a bold
     * 13pt version of the label font.
     */
    public static Font size(float pt, int style) {
        return base().deriveFont(style, pt);
    }

    public static Font mono(float pt) {
        // The Font constructor takes an int size, so pt is rounded: 12.5 becomes 13 and 12.4
        // becomes 12.
        return new Font(Font.MONOSPACED, Font.PLAIN, Math.round(pt));
    }

    /** Sets up the look and feel and the taskbar icon. */
    public static void install() {
        // The macOS runtime reads these properties when the toolkit starts, so they are set before
        // FlatLaf or any window initializes AWT.
        System.setProperty("apple.awt.application.name", "Connect Hub Launcher");
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        FlatLightLaf.setup();
        // Puts placed after setup() override FlatLaf's defaults for components created from here
        // on.
        UIManager.put("Component.arc", 8);
        UIManager.put("Button.arc", 8);
        UIManager.put("TextComponent.arc", 7);
        UIManager.put("Component.focusWidth", 2);
        UIManager.put("Component.focusColor", new Color(0x5A73D8));
        UIManager.put("ScrollBar.width", 10);
        UIManager.put("Button.margin", new Insets(6, 14, 6, 14));

        // Dock / taskbar icon.
        Image icon = icon();
        // Each guard avoids a path where setIconImage would throw; a missing icon skips the step
        // entirely.
        if (icon != null && Taskbar.isTaskbarSupported()
                && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)) {
            try {
                Taskbar.getTaskbar().setIconImage(icon);
            } catch (UnsupportedOperationException | SecurityException ignored) {
                // Best-effort.
            }
        }
    }

    /** The bundled icon, or null if it can't be read. */
    public static Image icon() {
        // A missing resource gives a null stream, and ImageIO.read returns null for an
        // unrecognized format, so both cases reach the caller as null.
        try (InputStream in = Theme.class.getResourceAsStream("/com/evmelin/launcher/icon-128.png")) {
            return in == null ? null : ImageIO.read(in);
        } catch (IOException ex) {
            return null;
        }
    }

    public static JButton primary(String text) {
        JButton b = new JButton(text);
        b.setBackground(ORANGE);
        b.setForeground(ORANGE_INK);
        b.setFont(size(13, Font.BOLD));
        // FlatLaf draws "roundRect" buttons with fully rounded ends; this margin overrides the
        // global 6/14 button margin with 7/20.
        b.putClientProperty("JButton.buttonType", "roundRect");
        b.setMargin(new Insets(7, 20, 7, 20));
        return b;
    }

    public static JButton button(String text) {
        JButton b = new JButton(text);
        b.setFont(size(13, Font.BOLD));
        return b;
    }

    public static JButton ghost(String text, Color fg) {
        JButton b = new JButton(text);
        // Borderless buttons show no background or border until hovered, so fg alone sets them
        // apart.
        b.putClientProperty("JButton.buttonType", "borderless");
        b.setForeground(fg);
        b.setFont(size(13, Font.BOLD));
        return b;
    }

    public static JLabel label(String text, float pt, int style, Color color) {
        JLabel l = new JLabel(text);
        l.setFont(size(pt, style));
        l.setForeground(color);
        return l;
    }

    public static Border pad(int top, int left, int bottom, int right) {
        return BorderFactory.createEmptyBorder(top, left, bottom, right);
    }

    /** Fixed width, natural height. */
    public static <T extends JComponent> T fixedWidth(T c, int w) {
        // Preferred height is measured now, so later text or font changes do not update it.
        // Capping the maximum too stops BoxLayout from stretching the width: a 150x28 component
        // with w = 200 becomes 200x28 for both sizes.
        Dimension p = c.getPreferredSize();
        c.setPreferredSize(new Dimension(w, p.height));
        c.setMaximumSize(new Dimension(w, p.height));
        return c;
    }

    /** Pin a component to the left edge inside a BoxLayout column. */
    public static void left(Component c) {
        // Non-Swing components are silently left as they are.
        if (c instanceof JComponent jc) jc.setAlignmentX(Component.LEFT_ALIGNMENT);
    }

    /** Minimal HTML escape for text shown in Swing HTML labels. */
    public static String html(String s) {
        // Ampersands must be replaced first, or the "&" in each new "&lt;"/"&gt;" would be escaped
        // again; "a<b&c" becomes "a&lt;b&amp;c". Quotes are left as they are, and a null argument
        // throws.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
