/*
 * Builds a modal settings dialog whose controls write straight into the shared store and save it
 * on each change. There is no apply step, and Done or Escape only close the dialog. It also
 * reports and clears the size of the download cache and opens the logs folder. The cache size is
 * counted on a background worker, so the dialog appears without waiting for it.
 */
package com.evmelin.launcher.ui;

import com.evmelin.launcher.AppDirs;
import com.evmelin.launcher.JarCache;
import com.evmelin.launcher.Publishers;
import com.evmelin.launcher.Store;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;

/** Settings: memory for new connections, behaviour after opening, update checks, downloads and logs. */
final class SettingsDialog extends JDialog {

    SettingsDialog(JFrame owner, Store store, JarCache cache, Publishers publishers) {
        super(owner, "Settings", true);

        JComboBox<String> memory = new JComboBox<>();
        for (int mb : Store.MEMORY_CHOICES) memory.addItem(LauncherFrame.label(mb));
        // If the stored memory matches none of the choices, the first choice is shown.
        int selected = 0;
        for (int i = 0; i < Store.MEMORY_CHOICES.length; i++)
            if (Store.MEMORY_CHOICES[i] == store.defaultMemoryMb) selected = i;
        memory.setSelectedIndex(selected);

        JCheckBox hide = new JCheckBox("Minimize the launcher", store.hideAfterOpen);
        JCheckBox auto = new JCheckBox("Check for launcher updates once a day", store.checkUpdates);

        // The "Counting…" text also serves as a marker that done() checks before writing the
        // result.
        JLabel size = Theme.label("Counting…", 12.5f, Font.PLAIN, Theme.INK);
        JButton clear = Theme.button("Clear");
        JButton logs = Theme.button("Show logs");

        JPanel sizeRow = row(size, clear);
        JPanel logRow = row(Theme.label("Kept for 14 days", 12.5f, Font.PLAIN, Theme.MUTED), logs);

        JPanel body = Parts.column();
        Parts.addLeft(body, Parts.title("Settings"), 0);
        Parts.addLeft(body, Parts.form(
            "Memory for new connections", memory,
            "After opening", hide,
            "Updates", auto,
            "Downloaded files", sizeRow,
            "Logs", logRow
        ), 12);

        JButton done = Theme.primary("Done");
        setContentPane(Parts.screen(body, Parts.actions(new Component[0], new Component[] { done })));
        getRootPane().setDefaultButton(done);
        getRootPane().registerKeyboardAction(e -> dispose(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // The listeners are added only after the starting values are set, so filling the controls
        // never triggers a save.
        memory.addActionListener(e -> { store.defaultMemoryMb = Store.MEMORY_CHOICES[memory.getSelectedIndex()]; store.save(); });
        hide.addActionListener(e -> { store.hideAfterOpen = hide.isSelected(); store.save(); });
        auto.addActionListener(e -> { store.checkUpdates = auto.isSelected(); store.save(); });
        clear.addActionListener(e -> {
            // On an IOException the label shows the error message instead of a size.
            try { cache.clear(); size.setText("0 MB · the next opening downloads them again"); }
            catch (IOException ex) { size.setText("Couldn't clear: " + ex.getMessage()); }
        });
        logs.addActionListener(e -> {
            try {
                // The folder is created first so there is always something to open. If opening
                // fails, including Desktop not being supported, the button's text becomes the
                // folder's path.
                Files.createDirectories(AppDirs.logs());
                Desktop.getDesktop().open(AppDirs.logs().toFile());
            } catch (IOException | RuntimeException ex) {
                logs.setText(AppDirs.logs().toString());
            }
        });
        done.addActionListener(e -> dispose());

        // The download size is counted off the event thread.
        new SwingWorker<Long, Void>() {
            // Runs off the event thread; only done() touches the label.
            @Override protected Long doInBackground() { return cache.size(); }
            @Override protected void done() {
                // Bytes are divided by 1,048,576 (2^20) and rounded: 5,767,168 bytes is 5.5, which
                // shows as 6 MB. A Clear made while counting has already set the label, and the
                // count it would overwrite is stale.
                if (!"Counting…".equals(size.getText())) return;
                // Any failure of the count reaches here through get() and shows a dash.
                try { size.setText(Math.round(get() / 1_048_576.0) + " MB"); }
                catch (Exception ignored) { size.setText("—"); }
            }
        }.execute();

        pack();
        // The width is fixed at 560 while the packed height is kept.
        setSize(560, getHeight());
        setLocationRelativeTo(owner);
    }

    private static JPanel row(JComponent text, JComponent action) {
        // Text and action sit left to right with a 10-pixel gap and no vertical gap.
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        row.setOpaque(false);
        row.add(text);
        row.add(action);
        return row;
    }
}
