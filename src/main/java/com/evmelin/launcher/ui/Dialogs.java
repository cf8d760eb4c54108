/*
 * Builds the modal Swing dialogs the launcher shows for a yes/no confirmation, for trusting a
 * server certificate the first time, and for accepting a certificate that changed, plus a
 * short-lived toast. Each dialog method assembles its body from Parts and Theme and passes it to
 * dialog for fixed-width sizing. It then wires buttons that set a one-element flag and dispose.
 * Because the dialogs are modal, setVisible blocks until dispose, and the method then returns the
 * flag, which stays false unless the confirming button was pressed. The toast is non-modal and
 * removes itself on a timer.
 */
package com.evmelin.launcher.ui;

import com.evmelin.launcher.Server;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** The moments that need a decision: confirming, trusting, re-trusting; plus a quiet toast. */
final class Dialogs {
    private Dialogs() {
    }

    private static JDialog dialog(JFrame owner, String title, JComponent body, JComponent actions, int w) {
        // The dialog is modal with an owner, so setVisible(true) in the callers blocks until
        // dispose runs.
        JDialog d = new JDialog(owner, title, true);
        d.setContentPane(Parts.screen(body, actions));
        // Escape disposes without touching any caller's flag, so it always reads as a refusal.
        d.getRootPane().registerKeyboardAction(e -> d.dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        d.pack();
        // Wrapped text measures its height at the width it was last laid out at: lay it out at
        // the fixed width, forget what was measured before, and measure again.
        d.setSize(w, d.getHeight());
        d.validate();
        invalidateAll(d);
        // The height is re-measured at the fixed width, with a 200 px floor so short dialogs don't
        // collapse.
        d.setSize(new Dimension(w, Math.max(d.getPreferredSize().height, 200)));
        d.setLocationRelativeTo(owner);
        return d;
    }

    private static void invalidateAll(Component c) {
        // Recurses through every descendant, because invalidating only the dialog would leave the
        // children holding cached sizes from the first pack.
        c.invalidate();
        if (c instanceof Container k) for (Component child : k.getComponents()) invalidateAll(child);
    }

    static boolean confirm(JFrame owner, String title, String question, String doIt) {
        // An array, because the button lambdas can only capture effectively final locals but must
        // still report the choice back.
        boolean[] yes = { false };
        JPanel body = Parts.column();
        Parts.addLeft(body, Theme.label(title, 15, Font.BOLD, Theme.INK), 0);
        Parts.addLeft(body, Parts.prose(question, Theme.MUTED), 6);
        JButton cancel = Theme.ghost("Cancel", Theme.MUTED);
        JButton confirm = Theme.primary(doIt);
        JDialog d = dialog(owner, title, body, Parts.actions(new Component[0], new Component[] { cancel, confirm }), 440);
        cancel.addActionListener(e -> d.dispose());
        confirm.addActionListener(e -> {
            yes[0] = true;
            d.dispose();
        });
        // Here Enter presses the confirm button, whereas changed gives Enter to the refusing
        // button.
        d.getRootPane().setDefaultButton(confirm);
        d.setVisible(true);
        return yes[0];
    }

    private static JTextArea fingerprint(String sha256, boolean old) {
        // Grouped so a human can read and compare it; one accessible string so a screen reader
        // says the hex, not "colon, colon".
        String[] groups = sha256.split(":");
        StringBuilder pretty = new StringBuilder();
        // Groups are rejoined with colons and a line break after the sixteenth group: a 32-group
        // SHA-256 prints as two lines of 16, and the last group gets no trailing colon. A string
        // without colons stays on one line.
        for (int i = 0; i < groups.length; i++) {
            pretty.append(groups[i]).append(i == groups.length - 1 ? "" : i == 15 ? ":\n" : ":");
        }
        JTextArea a = Parts.detail(pretty.toString());
        a.setForeground(old ? Theme.MUTED : Theme.INK);
        a.setFont(Theme.mono(12.5f));
        // The accessible name uses the original string, not the wrapped text, and says whether
        // this is the trusted or the new value.
        a.getAccessibleContext().setAccessibleName((old ? "Trusted" : "New") + " SHA-256 fingerprint " + sha256);
        return a;
    }

    /** True when the user decided to trust the certificate and connect. */
    static boolean trust(JFrame owner, String host, Server.Cert cert) {
        boolean[] trusted = { false };
        JPanel body = new JPanel(new BorderLayout(14, 0));
        body.setOpaque(false);
        JPanel leftIcon = new JPanel(new BorderLayout());
        leftIcon.setOpaque(false);
        leftIcon.add(Parts.badge("?", true), BorderLayout.NORTH);
        body.add(leftIcon, BorderLayout.WEST);

        JPanel text = Parts.column();
        Parts.addLeft(text, Theme.label("First connection to " + host, 15, Font.BOLD, Theme.INK), 0);
        Parts.addLeft(text, Parts.prose("This server uses its own certificate, which is normal for "
                + "Connect Hub. Check the fingerprint below with your Connect Hub administrator, "
                + "then trust it. The launcher remembers it and warns you if it ever changes.",
                Theme.MUTED), 6);

        Parts.addLeft(text, Parts.muted("SHA-256 fingerprint"), 12);
        Parts.addLeft(text, fingerprint(cert.sha256(), false), 4);

        Parts.addLeft(text, Parts.form(
                "Issued to", Theme.label(cert.subject(), 12.5f, Font.PLAIN, Theme.INK),
                "Issued by", Theme.label(cert.issuer(), 12.5f, Font.PLAIN, Theme.INK),
                "Valid until", Theme.label(new SimpleDateFormat("MMM d, yyyy", Locale.US)
                        .format(cert.leaf().getNotAfter()), 12.5f, Font.PLAIN, Theme.INK)), 8);

        body.add(text, BorderLayout.CENTER);

        JButton copy = Theme.button("Copy fingerprint");
        JButton cancel = Theme.ghost("Cancel", Theme.MUTED);
        JButton connect = Theme.primary("Trust and open");
        JDialog d = dialog(owner, "Trust this server?", body,
                Parts.actions(new Component[] { copy }, new Component[] { cancel, connect }), 580);

        copy.addActionListener(e -> {
            // Copies the fingerprint exactly as given, colons included; the button then keeps
            // saying Copied for as long as the dialog is open.
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(cert.sha256()), null);
            copy.setText("Copied");
        });
        cancel.addActionListener(e -> d.dispose());
        connect.addActionListener(e -> {
            trusted[0] = true;
            d.dispose();
        });
        d.setVisible(true);
        return trusted[0];
    }

    /**
     * The loud one. Requires deliberately typed confirmation – four characters of the new
     * fingerprint – not a reflexive click on "Yes".
     */
    static boolean changed(JFrame owner, String host, String oldSha, String newSha, long since) {
        boolean[] trusted = { false };
        JPanel body = new JPanel(new BorderLayout(14, 0));
        body.setOpaque(false);
        JPanel leftIcon = new JPanel(new BorderLayout());
        leftIcon.setOpaque(false);
        leftIcon.add(Parts.badge("!", false), BorderLayout.NORTH);
        body.add(leftIcon, BorderLayout.WEST);

        JPanel text = Parts.column();
        // When since is 0 or negative the date phrase is dropped, and both sentences that use it
        // still read correctly.
        String when = since > 0
                ? " on " + new SimpleDateFormat("MMM d", Locale.US).format(new Date(since))
                : "";
        Parts.addLeft(text, Theme.label(host + " has a different certificate", 15, Font.BOLD, Theme.INK), 0);
        Parts.addLeft(text, Parts.prose("It no longer matches the one you trusted" + when + ". That "
                + "happens when the certificate is renewed, but it can also mean someone is "
                + "intercepting the connection. Don't continue until your Connect Hub administrator "
                + "confirms the new fingerprint.", Theme.MUTED), 6);

        Parts.addLeft(text, Parts.muted("Trusted" + when), 12);
        Parts.addLeft(text, fingerprint(oldSha, true), 4);
        Parts.addLeft(text, Parts.muted("Server now shows"), 10);
        Parts.addLeft(text, fingerprint(newSha, false), 4);

        // Typed confirmation.
        JPanel confirmRow = Parts.column();
        JTextField confirmField = new JTextField(6);
        confirmField.setFont(Theme.mono(13));
        Parts.addLeft(confirmRow, Parts.muted(
                "To trust it, type the last four characters of the new fingerprint, as your "
                        + "administrator gave them:"), 0);
        Parts.addLeft(confirmRow, Theme.fixedWidth(confirmField, 110), 4);
        confirmRow.setVisible(false);          // revealed only on request
        Parts.addLeft(text, confirmRow, 12);

        body.add(text, BorderLayout.CENTER);

        JButton reveal = Theme.ghost("Trust the new certificate…", Theme.MUTED);
        JButton cancel = Theme.primary("Don't connect");
        JButton confirm = Theme.button("Trust and open");
        // Hidden until reveal is pressed and disabled until the typed tail matches, so trusting
        // takes both steps.
        confirm.setVisible(false);
        confirm.setEnabled(false);
        JDialog d = dialog(owner, "Certificate changed", body,
                Parts.actions(new Component[] { reveal, confirm }, new Component[] { cancel }), 600);

        String newHex = newSha.replace(":", "");
        // The tail ignores colons: a fingerprint ending ...:9F:2A gives 9F2A, and typing 9f:2a
        // passes because check trims, strips colons and ignores case.
        String tail = newHex.substring(newHex.length() - 4);
        confirmField.getDocument().addDocumentListener(new DocumentListener() {
            // Runs on every insert, removal or attribute change, so deleting a character disables
            // the button again.
            void check() {
                confirm.setEnabled(confirmField.getText().trim().replace(":", "")
                        .equalsIgnoreCase(tail));
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                check();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                check();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                check();
            }
        });
        reveal.addActionListener(e -> {
            confirmRow.setVisible(true);
            confirm.setVisible(true);
            reveal.setVisible(false);
            // Repacked because the newly shown row adds height, then pinned back to the 600 px
            // width the dialog was built with.
            d.pack();
            d.setSize(600, d.getHeight());
            // Focus moves to the field so the user can type straight away.
            confirmField.requestFocusInWindow();
        });
        cancel.addActionListener(e -> d.dispose());
        confirm.addActionListener(e -> {
            trusted[0] = true;
            d.dispose();
        });
        d.getRootPane().setDefaultButton(cancel); // a warm Enter must never trust a changed cert
        d.setVisible(true);
        return trusted[0];
    }

    /** A small toast near the bottom of the window – the lines that are not a dialog but deserve a say. */
    static void toast(JFrame owner, String message) {
        JWindow w = new JWindow(owner);
        JLabel l = new JLabel(message);
        l.setFont(Theme.size(12.5f, Font.PLAIN));
        l.setForeground(Color.WHITE);
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(new Color(0x192343));
        p.setBorder(BorderFactory.createEmptyBorder(10, 16, 10, 16));
        p.add(l);
        w.setContentPane(p);
        w.pack();
        // The owner must be showing on screen, since getLocationOnScreen throws otherwise.
        Point o = owner.getLocationOnScreen();
        // Centered on the owner, then shifted 125 px right and placed 70 px above its bottom edge:
        // an owner 1000 px wide with a 300 px toast puts the toast 475 px from the owner's left
        // edge.
        w.setLocation(o.x + (owner.getWidth() - w.getWidth()) / 2 + 125,
                o.y + owner.getHeight() - w.getHeight() - 70);
        // Not focusable, so the toast appearing doesn't take keyboard focus from the main window.
        w.setFocusableWindowState(false);
        w.setVisible(true);
        // A single-shot 3.2 s Swing timer disposes the window on the event thread.
        Timer t = new Timer(3200, e -> w.dispose());
        t.setRepeats(false);
        t.start();
    }
}
