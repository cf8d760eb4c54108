/*
 * Builds and drives the launcher's main window: saved connections in a list on the left, and on
 * the right one view that render picks from shared state. An Adding draft or an Opening run takes
 * over the right side while it exists, and only one of each can exist at a time. Otherwise the
 * selected connection's entry in shown (a recorded problem) or its details are drawn, with running
 * (live Administrator processes) feeding the rail's dots and sublines. Opening prepares files on a
 * background worker, then launch starts a process whose exit returns through ended. Each edit to a
 * connection is written to the store at once through saveQuietly.
 */
package com.evmelin.launcher.ui;

import com.evmelin.launcher.AdminProcess;
import com.evmelin.launcher.AppDirs;
import com.evmelin.launcher.JarCache;
import com.evmelin.launcher.Jnlp;
import com.evmelin.launcher.Opener;
import com.evmelin.launcher.Problem;
import com.evmelin.launcher.Publishers;
import com.evmelin.launcher.Server;
import com.evmelin.launcher.Store;
import com.evmelin.launcher.Updates;
import com.evmelin.launcher.Version;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The launcher window: saved connections on the left, and on the right the
 * selected connection's details, its opening progress, or a problem with it.
 */
public final class LauncherFrame extends JFrame {

    /**
     * Loaded once when the frame is built. The list model holds the same Connection objects as
     * store.connections, so an edit to a listed connection's field edits the stored one, and
     * removal from both uses that one reference.
     */
    private final Store store = Store.load(AppDirs.store());
    /**
     * Shared by the probe in Adding and by each Opener, and looked up by a file's declared sha256.
     */
    private final JarCache cache = new JarCache(AppDirs.cache());
    /**
     * Used to check the first file while probing, and passed to every Opener and to the settings
     * dialog.
     */
    private final Publishers publishers = Publishers.builtIn();

    /**
     * The left rail. Its selection, together with adding, opening and shown, decides what render
     * draws on the right.
     */
    private final Pane pane;
    /**
     * Emptied and refilled on every render.
     */
    private final JPanel right = new JPanel(new BorderLayout());
    /**
     * Stays hidden until showUpdate fills it.
     */
    private final JPanel banner = new JPanel(new BorderLayout());

    /** Running Administrators by connection. Several may be open at once. */
    private final Map<String, List<AdminProcess>> running = new HashMap<>();
    /** A result to show in place of the details while this connection is selected. */
    private final Map<String, Shown> shown = new HashMap<>();

    /**
     * Non-null only while one connection is being opened. open refuses a second run while this is
     * set. Cancel, a declined trust prompt, fail and a successful launch each set it back to null
     * before rendering.
     */
    private Opening opening;
    /**
     * Non-null while the add flow is showing. Its draft connection is in the list model but not in
     * store.connections.
     */
    private Adding adding;

    /** Guards against the selection feedback loop while the list is rebuilt. */
    private boolean selectionMuted;

    /** A result shown on the right of the launcher. */
    private record Shown(
            String mark,
            boolean warn,
            String title,
            String text,
            List<String> checklist,
            String detail,
            List<Component> leftActions,
            List<Component> rightActions) {
    }

    /**
     * Builds the frame on the Swing event thread, with Theme.install called before the frame and
     * any of its components are constructed.
     */
    public static void open() {
        SwingUtilities.invokeLater(() -> {
            Theme.install();
            new LauncherFrame().setVisible(true);
        });
    }

    private LauncherFrame() {
        super("Connect Hub Launcher");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        if (Theme.icon() != null) {
            setIconImage(Theme.icon());
        }

        // subline and dot are handed to the rail as callbacks so each row can show state computed
        // from running and shown. For this reason render ends by repainting the list.
        this.pane = new Pane(this::subline, this::dot);
        for (Store.Connection c : store.connections) {
            pane.model.addElement(c);
        }
        // Adjusting events and changes made while selectionMuted is set are ignored. A cleared
        // selection still renders, which shows the empty view.
        pane.list.addListSelectionListener(e -> {
            if (e.getValueIsAdjusting() || selectionMuted) {
                return;
            }
            Store.Connection chosen = pane.list.getSelectedValue();
            if (chosen != null) {
                // Choosing a different connection drops the draft first. Clicking the draft row
                // itself keeps the add flow alive, because the ids match.
                if (adding != null && !chosen.id.equals(adding.connection.id)) {
                    cancelAdding();
                }
                // Only real choices are remembered. A null selection leaves the stored id as it
                // was.
                store.selected = chosen.id;
                saveQuietly();
            }
            render();
        });
        // openSelected ignores this gesture while a connection is being added.
        pane.onOpen(this::openSelected);
        pane.add.addActionListener(e -> startAdding());
        // The dialog works on this frame's own store, cache and publishers rather than on copies
        // made here.
        pane.settings.addActionListener(e -> new SettingsDialog(this, store, cache, publishers).setVisible(true));

        // The menu shortcut key with N adds a connection.
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(KeyEvent.VK_N,
                        Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "add");
        // This binding pairs with the "add" key put in the input map above. Without both entries
        // the shortcut does nothing.
        getRootPane().getActionMap().put("add", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                startAdding();
            }
        });

        // The update banner sits above the right-hand view and takes no space until showUpdate
        // makes it visible.
        banner.setVisible(false);
        right.setBackground(Theme.PAPER);
        JPanel rightSide = new JPanel(new BorderLayout());
        rightSide.add(banner, BorderLayout.NORTH);
        rightSide.add(right, BorderLayout.CENTER);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(pane, BorderLayout.WEST);
        getContentPane().add(rightSide, BorderLayout.CENTER);
        setMinimumSize(new Dimension(760, 480));
        setSize(840, 520);
        setLocationRelativeTo(null);

        // Restores the saved selection, or falls back to the first row when the saved id is no
        // longer stored. Selecting a row fires the listener, which saves and renders.
        Store.Connection first = store.byId(store.selected);
        if (first != null) {
            pane.list.setSelectedValue(first, true);
        } else if (!store.connections.isEmpty()) {
            pane.list.setSelectedIndex(0);
        }
        // Needed when there are no connections, since then no selection change fires the listener
        // and the empty view would never be drawn.
        render();

        // The callback is re-posted onto the event thread because showUpdate changes Swing
        // components.
        if (store.checkUpdates) {
            Updates.check(available -> SwingUtilities.invokeLater(() -> showUpdate(available)));
        }
    }

    /**
     * Views are chosen in priority order: the add flow first, then an opening run (only if it
     * belongs to the selected connection, compared by identity), the empty screen, a recorded
     * problem, and finally the details form. A connection being opened in the background therefore
     * doesn't hide another connection's details.
     */
    private void render() {
        // Adding and Opening cache their views, so re-rendering them keeps typed text and
        // progress. The details form and problem views are rebuilt fresh on each render.
        right.removeAll();
        Store.Connection selected = pane.list.getSelectedValue();
        JComponent view;
        if (adding != null) {
            view = adding.view();
        } else if (opening != null && selected != null && opening.connection == selected) {
            view = opening.view();
        } else if (selected == null) {
            view = empty();
        } else if (shown.containsKey(selected.id)) {
            view = problemView(shown.get(selected.id));
        } else {
            view = details(selected);
        }
        right.add(view, BorderLayout.CENTER);
        right.revalidate();
        right.repaint();
        // Dots and sublines depend on running and shown, which may have changed along with the
        // right side.
        pane.list.repaint();
    }

    // ---- the right side, when nothing else is showing ----------------------

    private JComponent empty() {
        // Shown only when nothing is selected, which happens when the store has no connections.
        JPanel body = Parts.column();
        Parts.addLeft(body, Parts.title("Add your first connection"), 0);
        Parts.addLeft(body, Parts.prose(
                "Paste the address of a Connect Hub or Open Integration Engine server. "
                        + "The launcher checks the server, downloads its Administrator, and "
                        + "makes sure every file comes from a publisher it trusts before "
                        + "anything runs.",
                Theme.MUTED), 8);

        JButton add = Theme.primary("Add connection");
        add.addActionListener(e -> startAdding());
        return Parts.screen(body, Parts.actions(new Component[0], new Component[] { add }));
    }

    /** The text under a connection's name in the rail: since when its Administrator is open. */
    private String subline(Store.Connection c) {
        List<AdminProcess> procs = running.get(c.id);
        if (procs != null && !procs.isEmpty()) {
            return "Open since " + new SimpleDateFormat("h:mm a").format(new Date(procs.get(0).started));
        }
        // null means the row shows no second line.
        return null;
    }

    /**
     * A running Administrator outranks a recorded problem. A connection with neither gets no dot.
     */
    private Pane.Dot dot(Store.Connection c) {
        List<AdminProcess> procs = running.get(c.id);
        if (procs != null && !procs.isEmpty()) {
            return Pane.Dot.OPEN;
        }
        return shown.containsKey(c.id) ? Pane.Dot.PROBLEM : Pane.Dot.NONE;
    }

    /**
     * Rebuilt on every render. The field listeners write straight into c and save after each
     * change, so nothing here needs an explicit Save step.
     */
    private JComponent details(Store.Connection c) {
        List<AdminProcess> procs = running.get(c.id);
        boolean isOpen = procs != null && !procs.isEmpty();

        JPanel body = Parts.column();

        JPanel head = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        head.setOpaque(false);
        head.add(Parts.title(c.name.isBlank() ? "New connection" : c.name));
        if (isOpen) {
            head.add(Box.createHorizontalStrut(10));
            head.add(Parts.pill("●  Administrator open", Theme.GOOD, Theme.GOOD_BG));
        }
        Parts.addLeft(body, head, 0);

        // When the Administrator isn't open, the server version is appended after " · " only if
        // one is known. The ternary's third branch is the whole concatenation, so an open
        // connection shows just the first sentence.
        String quiet = isOpen
                ? "The Administrator runs in its own window. Closing the launcher doesn't close it."
                : (c.lastOpened > 0 ? "Last opened " + when(c.lastOpened) : "Not opened yet")
                        + (c.serverVersion.isBlank() ? "" : " · " + c.serverVersion);
        Parts.addLeft(body, Parts.muted(quiet), 4);

        JTextField name = new JTextField(c.name);
        JTextField address = new JTextField(c.address);
        JTextField user = new JTextField(c.username);
        address.setFont(Theme.mono(12.5f));

        JComboBox<String> memory = new JComboBox<>();
        for (int m : Store.MEMORY_CHOICES) {
            memory.addItem(label(m));
        }
        // Preselects the first memory choice at or above the connection's effective memory.
        memory.setSelectedIndex(indexOf(memoryOf(c)));
        // Added after the preselection so that building the form doesn't write memoryMb. A
        // connection left at zero keeps following the store default until the user picks a value.
        memory.addActionListener(e -> {
            c.memoryMb = Store.MEMORY_CHOICES[memory.getSelectedIndex()];
            saveQuietly();
        });

        // The name is trimmed and saved after each keystroke. The rail is repainted because its
        // row shows the name.
        listen(name, () -> {
            c.name = name.getText().trim();
            pane.list.repaint();
            saveQuietly();
        });
        listen(user, () -> {
            c.username = user.getText().trim();
            saveQuietly();
        });
        // Moving focus out of the field, or pressing Enter, confirms a new server address.
        address.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                changeAddress(c, address.getText());
            }
        });
        address.addActionListener(e -> changeAddress(c, address.getText()));

        // focusAddress finds this field by this name after a problem view's Edit address button
        // re-renders the details.
        address.setName("address");
        JComponent form = Parts.form(
                "Name", name,
                "Server address", address,
                "Username", user,
                "Memory", memory);
        Parts.addLeft(body, form, 14);

        if (isOpen) {
            Parts.addLeft(body, Parts.muted("Memory changes apply the next time it opens."), 6);
        }

        JButton remove = Theme.ghost("Remove", Theme.BAD);
        remove.addActionListener(e -> remove(c));

        // While an Administrator is open, Remove is not offered. Show log opens the oldest running
        // process's log.
        if (isOpen) {
            JButton openAnother = Theme.button("Open another window");
            JButton log = Theme.ghost("Show log", Theme.MUTED);
            openAnother.addActionListener(e -> open(c));
            log.addActionListener(e -> showLog(running.get(c.id).get(0).log));
            return Parts.screen(body, Parts.actions(new Component[] { log }, new Component[] { openAnother }));
        }

        JButton open = Theme.primary("Open Administrator");
        open.addActionListener(e -> open(c));
        JPanel screen = Parts.screen(body, Parts.actions(new Component[] { remove }, new Component[] { open }));
        // Queued so the default button is set after render has placed this screen in the window.
        // Enter then opens the Administrator.
        SwingUtilities.invokeLater(() -> getRootPane().setDefaultButton(open));
        return screen;
    }

    /**
     * When the address points at a different server, what was known about the
     * old one no longer holds: forget its trusted fingerprint and its version.
     */
    private void changeAddress(Store.Connection c, String typed) {
        // Compared after trimming, so whitespace-only edits change nothing. If the new text fails
        // normalization, c.address keeps its old value, a toast shows the message and nothing is
        // saved.
        String next = typed.trim();
        if (next.equals(c.address)) {
            return;
        }
        try {
            URI before = c.address.isBlank() ? null : Server.normalize(c.address);
            URI after = Server.normalize(next);
            c.address = next;
            // Two spellings that normalize to the same URI keep the stored fingerprint, trust time
            // and version. A connection whose address was blank always has them cleared.
            if (before == null || !before.equals(after)) {
                c.fingerprint = "";
                c.trustedAt = 0;
                c.serverVersion = "";
            }
            saveQuietly();
            pane.list.repaint();
        } catch (IllegalArgumentException e) {
            toast(e.getMessage());
        }
    }

    /**
     * The index is taken before removal so the next selection stays in the same place. For
     * example, removing row 2 of 3 leaves 2 rows, and min(2, 1) selects row 1.
     */
    private void remove(Store.Connection c) {
        int at = pane.list.getSelectedIndex();
        if (!Dialogs.confirm(this,
                "Remove " + (c.name.isBlank() ? "this connection" : c.name) + "?",
                "It's removed from this launcher only. Nothing changes on the server.",
                "Remove")) {
            return;
        }
        store.connections.remove(c);
        shown.remove(c.id);
        // Muted so the listener doesn't save or render for the interim selection that removal
        // causes. The explicit select and render below replace that.
        selectionMuted = true;
        pane.model.removeElement(c);
        selectionMuted = false;
        saveQuietly();
        if (!pane.model.isEmpty()) {
            pane.list.setSelectedIndex(Math.max(0, Math.min(at, pane.model.size() - 1)));
        }
        render();
    }

    // ---- adding ------------------------------------------------------------

    private void startAdding() {
        // A second press while adding only moves focus back to the address field.
        if (opening != null) {
            return; // Opening already takes the detail panel; don't stack a second flow.
        }
        if (adding != null) {
            adding.focus();
            return;
        }
        // The draft starts with the store's default memory, so the value is fixed when the
        // connection is added rather than following later default changes.
        Store.Connection c = new Store.Connection();
        c.memoryMb = store.defaultMemoryMb;
        adding = new Adding(c);
        // The draft connection is shown in the list but is not in store.connections until
        // finish(), which then selects it. Muting the listener here keeps its id out of
        // store.selected, and the explicit render below draws the adding view instead.
        selectionMuted = true;
        pane.model.addElement(c);
        pane.list.setSelectedValue(c, true);
        selectionMuted = false;
        render();
        adding.focus();
    }

    /**
     * Safe to call when nothing is being added. stop cancels the pending debounce and any probe
     * before the draft leaves the list.
     */
    private void cancelAdding() {
        if (adding == null) {
            return;
        }
        Store.Connection c = adding.connection;
        adding.stop();
        adding = null;
        // adding is already null, so the selection change this removal causes must not reach the
        // listener. The listener would save a selection, and render would run before the new
        // selection below is made. A connection the user clicked stays selected, and only
        // Cancel, which leaves nothing selected, falls back to the last one.
        selectionMuted = true;
        pane.model.removeElement(c);
        selectionMuted = false;
        if (!pane.model.isEmpty() && pane.list.isSelectionEmpty()) {
            pane.list.setSelectedIndex(pane.model.size() - 1);
        }
        render();
    }

    /** Adding a connection: where it lives, what it's called, and whether it's real. */
    private final class Adding {
        /**
         * The draft shown in the list. It only joins store.connections in finish.
         */
        final Store.Connection connection;
        final JTextField address = new JTextField();
        final JTextField name = new JTextField();
        final JPanel found = Parts.column();
        /**
         * Enabled only after a probe succeeds and sets base.
         */
        JButton add;
        /**
         * Cached so re-renders while adding keep the typed address and the probe's report.
         */
        JPanel view;

        /**
         * Non-repeating and restarted on each edit, so a probe runs 600 ms after the last
         * keystroke.
         */
        private final Timer debounce = new Timer(600, e -> probe());
        /**
         * The latest probe. It is cancelled when replaced or when adding stops, and done ignores
         * results from cancelled or stale probes.
         */
        private SwingWorker<Object[], Void> probing;
        /**
         * Normalized address from the last successful probe. It is reset to null on every edit and
         * is required by finish.
         */
        private URI base;

        Adding(Store.Connection c) {
            this.connection = c;
            debounce.setRepeats(false);
            add = Theme.primary("Add and open");
            address.setFont(Theme.mono(12.5f));
            // Each edit invalidates the last check and disables Add, so an address that hasn't
            // been checked can't be added.
            address.getDocument().addDocumentListener(onChange(() -> {
                base = null;
                add.setEnabled(false);
                debounce.restart();
            }));
            // Enter skips the debounce and probes at once.
            address.addActionListener(e -> {
                debounce.stop();
                probe();
            });
            // The name goes only onto the draft and is not saved, since the draft isn't in the
            // store yet.
            listen(name, () -> {
                connection.name = name.getText().trim();
                pane.list.repaint();
            });
            add.setEnabled(false);
            add.addActionListener(e -> finish());
        }

        JComponent view() {
            if (view != null) {
                return view;
            }
            JPanel body = Parts.column();
            Parts.addLeft(body, Parts.title("Add a connection"), 0);
            Parts.addLeft(body, Parts.muted(
                    "Paste the server address. The launcher fills in the rest from the server."), 4);
            Parts.addLeft(body, Parts.form("Server address", address), 14);
            Parts.addLeft(body, found, 10);

            JButton cancel = Theme.ghost("Cancel", Theme.MUTED);
            cancel.addActionListener(e -> cancelAdding());
            view = Parts.screen(body, Parts.actions(new Component[] { cancel }, new Component[] { add }));
            return view;
        }

        /**
         * Queued so focus is requested after the view has been placed in the window.
         */
        void focus() {
            SwingUtilities.invokeLater(address::requestFocusInWindow);
        }

        void stop() {
            debounce.stop();
            if (probing != null) {
                probing.cancel(true);
            }
        }

        /** Looks at the server while the address settles, and says what it found. */
        void probe() {
            // Replacing a probe cancels the older one so only the newest address reports.
            if (probing != null) {
                probing.cancel(true);
            }
            URI normal;
            try {
                normal = Server.normalize(address.getText());
            } catch (IllegalArgumentException e) {
                // Blank text clears the report rather than showing a normalization error.
                say(address.getText().isBlank() ? null : Parts.muted(e.getMessage()));
                return;
            }
            say(Parts.muted("Checking " + Server.display(normal) + "…"));

            // The result is a two-element array: the parsed Jnlp, and the first file's publisher
            // result, or null when the descriptor lists no files.
            probing = new SwingWorker<>() {
                @Override
                protected Object[] doInBackground() throws Exception {
                    Server.Cert cert = Server.inspect(normal);
                    // A publicly trusted certificate is accepted as such. Otherwise the probe pins
                    // the certificate it just saw. That fingerprint isn't stored on the
                    // connection, so opening later decides trust again through Opener.trustFor.
                    Server.Trust trust = cert.publicTrust() ? Server.Trust.PUBLIC : new Server.Trust(cert.sha256());
                    URI url = Server.path(normal, "/webstart.jnlp");
                    Jnlp jnlp = Jnlp.parse(Server.text(normal, url, trust, 2_000_000), url);
                    // Check the first file's publisher now too, so a server this
                    // launcher won't run is caught before it's added.
                    Jnlp.Jar first = jnlp.jars.isEmpty() ? null : jnlp.jars.get(0);
                    Publishers.Result declared = null;
                    if (first != null) {
                        // Looked up by declared hash first, so an already cached file isn't
                        // fetched again. Download progress is not shown while probing.
                        Path file = cache.cached(first.sha256());
                        if (file == null) {
                            file = cache.download(normal, first.url(), trust, first.sha256(), progress -> {
                            });
                        }
                        declared = publishers.check(file);
                    }
                    return new Object[] { jnlp, declared };
                }

                @Override
                protected void done() {
                    // The probe may finish after the user cancelled or started a new draft.
                    // Writing to this Adding would then touch a flow that is gone.
                    if (isCancelled() || adding != Adding.this) {
                        return;
                    }
                    try {
                        Object[] res = get();
                        Jnlp j = (Jnlp) res[0];
                        Publishers.Result declared = (Publishers.Result) res[1];
                        // A failed publisher check leaves base null, so Add stays disabled for
                        // this address.
                        if (declared != null && !declared.ok()) {
                            say(problemBox(
                                    "This server's files aren't from a publisher this launcher trusts",
                                    "The main Administrator file " + declared.problem() + ". The launcher "
                                            + "opens Connect Hub and Open Integration Engine servers. For a "
                                            + "Mirth Connect server from NextGen, use the NextGen Administrator "
                                            + "Launcher."));
                            return;
                        }
                        base = normal;
                        // A name the user typed is kept. Otherwise the server's own name is used,
                        // or the host when that name is blank. setText fires the name listener,
                        // which copies it onto the draft.
                        if (name.getText().isBlank()) {
                            name.setText(j.serverName().isBlank() ? normal.getHost() : j.serverName());
                        }
                        connection.serverVersion = j.product() + " " + j.version;
                        say(found(j));
                        add.setEnabled(true);
                        // Enter now adds the connection instead of probing again.
                        getRootPane().setDefaultButton(add);
                    } catch (ExecutionException ex) {
                        Throwable cause = ex.getCause();
                        // A Problem gets the same wording as the reach failures on the results
                        // screen, with its detail on the next line. Any other cause is shown as
                        // its string form.
                        say(problemBox(
                                cause instanceof Problem p ? reachTitle(p, normal) : "Couldn't check that server",
                                cause instanceof Problem p ? reachText(p) + "\n" + p.detail : String.valueOf(cause)));
                    } catch (InterruptedException ex) {
                        // Restores the interrupt flag that get cleared, so callers up the stack
                        // can still see it.
                        Thread.currentThread().interrupt();
                    }
                }
            };
            probing.execute();
        }

        void say(JComponent report) {
            found.removeAll();
            if (report != null) {
                Parts.addLeft(found, report, 0);
            }
            found.revalidate();
            found.repaint();
        }

        /**
         * Does nothing until a probe has succeeded. The stored address is the trimmed text as
         * typed, not the normalized URI.
         */
        void finish() {
            if (base == null) {
                return;
            }
            connection.address = address.getText().trim();
            if (connection.name.isBlank()) {
                connection.name = base.getHost();
            }
            // The draft becomes a real connection here. It is already the selected row from
            // startAdding, so no selection change is needed.
            store.connections.add(connection);
            store.selected = connection.id;
            saveQuietly();
            // adding is cleared before render so the right side no longer draws the add flow. open
            // then takes over the panel.
            adding = null;
            stop();
            render();
            open(connection);
        }
    }

    /**
     * found reads adding.name, so it must only run while adding is non-null, as it does from the
     * probe's done.
     */
    private JComponent found(Jnlp j) {
        JPanel report = Parts.column();
        report.setOpaque(true);
        report.setBackground(Theme.PAPER);
        report.setBorder(BorderFactory.createLineBorder(Theme.LINE));

        // Product names with the prefix checked here get generic wording. Others are named, for
        // example "Found a <product> server".
        JLabel tick = Theme.label("  ✓  Found " + (j.product().startsWith("Mirth") ? "an Administrator"
                : "a " + j.product() + " server"), 12.5f, Font.BOLD, Theme.GOOD);
        tick.setOpaque(true);
        tick.setBackground(Theme.GOOD_BG);
        tick.setBorder(Theme.pad(8, 4, 8, 4));
        // Lets the green strip stretch across the card's width while keeping its own height.
        tick.setMaximumSize(new Dimension(Integer.MAX_VALUE, tick.getPreferredSize().height));
        Parts.addLeft(report, tick, 0);

        JPanel rows = Parts.form(
                "Server name", Theme.label(j.serverName().isBlank() ? "—" : j.serverName(), 12.5f, Font.PLAIN,
                        Theme.INK),
                "Version", Theme.label(j.product() + " " + j.version, 12.5f, Font.PLAIN, Theme.INK),
                "Name it", adding.name);
        rows.setBorder(Theme.pad(4, 0, 4, 10));
        Parts.addLeft(report, rows, 0);
        return report;
    }

    /**
     * A compact problem report for the add flow, with an exclamation badge on the left and the
     * title and detail stacked beside it.
     */
    private JComponent problemBox(String title, String detail) {
        JPanel box = new JPanel(new BorderLayout(12, 0));
        box.setOpaque(false);
        JPanel mark = new JPanel(new BorderLayout());
        mark.setOpaque(false);
        mark.add(Parts.badge("!", false), BorderLayout.NORTH);
        box.add(mark, BorderLayout.WEST);

        JPanel text = Parts.column();
        Parts.addLeft(text, Theme.label(title, 14f, Font.BOLD, Theme.INK), 0);
        Parts.addLeft(text, Parts.prose(detail, Theme.MUTED), 4);
        box.add(text, BorderLayout.CENTER);
        return box;
    }

    // ---- opening -----------------------------------------------------------

    private void openSelected() {
        // Ignored while adding, since the draft has no stored address to open.
        Store.Connection c = pane.list.getSelectedValue();
        if (c != null && adding == null) {
            open(c);
        }
    }

    /**
     * Only one connection opens at a time. A second request shows a toast and is dropped.
     */
    private void open(Store.Connection c) {
        if (opening != null) {
            toast("Wait for " + opening.connection.name + " to finish opening.");
            return;
        }
        // Opening again clears any earlier problem so the progress view, and later the details,
        // can show.
        shown.remove(c.id);
        List<AdminProcess> existing = running.get(c.id);
        // The second-window question is only asked when that connection is the selected one, which
        // is also true for the problem-view buttons that reach here.
        if (existing != null && !existing.isEmpty() && pane.list.getSelectedValue() == c) {
            if (!Dialogs.confirm(this,
                    c.name + " is already open",
                    "Open a second Administrator window for the same server?",
                    "Open another window")) {
                return;
            }
        }
        opening = new Opening(c);
        render();
        // null means no trust was approved just now, so the worker derives trust from the stored
        // fingerprint.
        opening.start(null);
    }

    /** Opening a connection: reaching it, checking it, downloading, launching. */
    private final class Opening {
        /**
         * The connection being opened. render compares it by identity with the selected row.
         */
        final Store.Connection connection;
        JPanel view;

        /**
         * One mark and one note per step row, indexed 0 to 4 in the same order as the titles in
         * view.
         */
        private final Parts.Mark[] marks = new Parts.Mark[5];
        private final JLabel[] notes = new JLabel[5];
        private final JLabel bytes = Theme.label("", 11.5f, Font.PLAIN, Theme.MUTED);
        private final JProgressBar bar = new JProgressBar();
        /**
         * Publishes Object[] chunks, either {Step, detail} or {"bytes", bytes done}.
         */
        private SwingWorker<Opener.Ready, Object[]> worker;

        Opening(Store.Connection c) {
            this.connection = c;
        }

        /**
         * Built once and cached. A restart after a trust prompt reuses this same view and its
         * marks.
         */
        JComponent view() {
            if (view != null) {
                return view;
            }
            JPanel body = Parts.column();
            Parts.addLeft(body, Parts.title("Opening " + connection.name), 0);
            Parts.addLeft(body, Parts.muted(
                    "Usually a few seconds. The first time takes longer while files download."), 4);

            String[] titles = {
                    "Reached the server",
                    "Checked the server's files",
                    "Downloading updated files",
                    "Checking each file's publisher",
                    "Starting the Administrator" };
            JPanel card = Parts.column();
            card.setOpaque(true);
            card.setBackground(Theme.PAPER);
            card.setBorder(BorderFactory.createLineBorder(Theme.LINE));

            for (int i = 0; i < 5; i++) {
                JPanel row = new JPanel(new BorderLayout(10, 0));
                row.setOpaque(false);
                // Every row after the first gets a one-pixel top rule, which draws dividers
                // between steps.
                row.setBorder(BorderFactory.createCompoundBorder(
                        i == 0 ? Theme.pad(0, 0, 0, 0) : BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.LINE),
                        Theme.pad(10, 14, 10, 14)));
                marks[i] = new Parts.Mark();
                row.add(marks[i], BorderLayout.WEST);

                JPanel text = Parts.column();
                Parts.addLeft(text, Theme.label(titles[i], 13f, Font.PLAIN, Theme.INK), 0);
                notes[i] = Theme.label(" ", 11.5f, Font.PLAIN, Theme.MUTED);
                Parts.addLeft(text, notes[i], 1);
                // Only the download row carries the progress bar and byte counter. The bar stays
                // hidden until a DOWNLOAD step arrives.
                if (i == 2) {
                    bar.setIndeterminate(true);
                    bar.setVisible(false);
                    Parts.addLeft(text, bar, 4);
                }
                row.add(text, BorderLayout.CENTER);
                if (i == 2) {
                    row.add(bytes, BorderLayout.EAST);
                }
                // Caps each row at its preferred height plus 12 pixels so spare space in the
                // column doesn't stretch the rows.
                row.setMaximumSize(new Dimension(Integer.MAX_VALUE, row.getPreferredSize().height + 12));
                card.add(row);
            }
            Parts.addLeft(body, card, 14);

            JButton cancel = Theme.button("Cancel");
            // Cancel only cancels the worker. done then sees the cancellation, clears opening and
            // re-renders.
            cancel.addActionListener(e -> {
                if (worker != null) {
                    worker.cancel(true);
                }
            });
            view = Parts.screen(body, Parts.actions(
                    new Component[] { Parts.muted("Files come from the server you connected to, never from the internet.") },
                    new Component[] { cancel }));
            return view;
        }

        /**
         * A null note keeps the row's earlier text.
         */
        void mark(int i, Parts.Mark.State s, String note) {
            marks[i].set(s);
            if (note != null) {
                notes[i].setText(note);
            }
        }

        /**
         * trusted is non-null only when the user has just accepted a certificate in askTrust. An
         * address that fails normalization fails as a NAME problem without starting a worker.
         */
        void start(Server.Trust trusted) {
            URI base;
            try {
                base = Server.normalize(connection.address);
            } catch (IllegalArgumentException e) {
                fail(new Problem(Problem.Kind.NAME, e.getMessage()));
                return;
            }
            mark(0, Parts.Mark.State.NOW, Server.display(base));

            worker = new SwingWorker<>() {
                @Override
                protected Opener.Ready doInBackground() throws Exception {
                    Server.Trust trust = trusted != null ? trusted
                            : Opener.trustFor(base, connection.fingerprint);
                    return new Opener(cache, publishers).prepare(base, trust, new Opener.Listener() {
                        @Override
                        public void step(Opener.Step s, String detail) {
                            publish(new Object[] { s, detail });
                        }

                        @Override
                        public void bytes(long done, long total) {
                            publish(new Object[] { "bytes", done });
                        }
                    });
                }

                @Override
                protected void process(List<Object[]> chunks) {
                    for (Object[] c : chunks) {
                        if ("bytes".equals(c[0])) {
                            // Shown in binary megabytes with one decimal. For example, 5,242,880
                            // bytes gives "5.0 MB".
                            bytes.setText(String.format("%.1f MB", ((Long) c[1]) / 1_048_576.0));
                            continue;
                        }
                        Opener.Step s = (Opener.Step) c[0];
                        String detail = (String) c[1];
                        // LIST marks the download row done with "nothing changed" by default, and
                        // a later DOWNLOAD step overrides that. Steps not listed here don't move
                        // any mark.
                        switch (s) {
                            case REACH -> mark(0, Parts.Mark.State.NOW, detail);
                            case LIST -> {
                                mark(0, Parts.Mark.State.DONE, null);
                                mark(1, Parts.Mark.State.DONE, detail);
                                mark(2, Parts.Mark.State.DONE, "Nothing changed since the last time");
                            }
                            case DOWNLOAD -> {
                                mark(2, Parts.Mark.State.NOW, detail);
                                bar.setVisible(true);
                            }
                            case VERIFY -> {
                                mark(2, Parts.Mark.State.DONE, null);
                                bar.setVisible(false);
                                mark(3, Parts.Mark.State.NOW, detail);
                            }
                            default -> {
                            }
                        }
                    }
                }

                @Override
                protected void done() {
                    // A cancelled run returns to whatever render chooses next, without recording a
                    // problem.
                    if (isCancelled()) {
                        opening = null;
                        render();
                        return;
                    }
                    try {
                        Opener.Ready ready = get();
                        // For example, "All 12 signed by <publisher>". The Starting row is marked
                        // as in progress while launch runs.
                        mark(3, Parts.Mark.State.DONE,
                                "All " + ready.files() + " signed by " + ready.publisher());
                        mark(4, Parts.Mark.State.NOW, null);
                        launch(connection, ready);
                    } catch (ExecutionException e) {
                        Throwable cause = e.getCause();
                        // An unknown certificate pauses the run for a prompt. opening stays set
                        // meanwhile, so no other open can start.
                        if (cause instanceof Opener.NeedsTrust t) {
                            askTrust(base, t.cert);
                            return;
                        }
                        // Causes that are not a Problem are reported as a START problem carrying
                        // the cause's string form.
                        fail(cause instanceof Problem p ? p : new Problem(Problem.Kind.START, String.valueOf(cause)));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            };
            worker.execute();
        }

        /**
         * Accepting stores the fingerprint and trust time, then restarts this same Opening with
         * that trust. Declining abandons the run without recording a problem.
         */
        void askTrust(URI base, Server.Cert cert) {
            if (Dialogs.trust(LauncherFrame.this, connection.name, cert)) {
                connection.fingerprint = cert.sha256();
                connection.trustedAt = System.currentTimeMillis();
                saveQuietly();
                start(new Server.Trust(cert.sha256()));
            } else {
                opening = null;
                render();
            }
        }

        /**
         * opening is cleared first, so the CERT_CHANGED path can call open again.
         */
        void fail(Problem p) {
            opening = null;
            if (p.kind == Problem.Kind.CANCELLED) {
                render();
                return;
            }
            // A changed certificate asks the user to compare the old and new fingerprints.
            // Accepting replaces the stored fingerprint and opens from the beginning.
            if (p.kind == Problem.Kind.CERT_CHANGED) {
                if (Dialogs.changed(LauncherFrame.this, connection.name, connection.fingerprint, p.extra,
                        connection.trustedAt)) {
                    connection.fingerprint = p.extra;
                    connection.trustedAt = System.currentTimeMillis();
                    saveQuietly();
                    open(connection);
                } else {
                    render();
                }
                return;
            }
            // Any other failure is kept in shown so the connection shows a problem dot and view
            // until it is opened again, edited or removed.
            shown.put(connection.id, problemFor(connection, p));
            render();
        }
    }

    /**
     * Starts the Administrator from the prepared files, records the process under the connection
     * and saves the open time and server version.
     */
    private void launch(Store.Connection c, Opener.Ready ready) {
        try {
            AdminProcess proc = AdminProcess.start(
                    AdminProcess.command(ready, ready.base().toString(), c.username, memoryOf(c),
                            c.name.isBlank() ? "Connect Hub" : c.name),
                    AdminProcess.slug(c.name));
            running.computeIfAbsent(c.id, k -> new ArrayList<>()).add(proc);
            c.lastOpened = System.currentTimeMillis();
            c.serverVersion = ready.jnlp().product() + " " + ready.jnlp().version;
            saveQuietly();

            // Captured at launch so an out-of-memory report names the memory this process was
            // given, even if the setting changes before it exits.
            int givenMemory = memoryOf(c);
            // The exit callback is moved onto the event thread because ended changes Swing state.
            proc.onExit(exit -> SwingUtilities.invokeLater(() -> ended(c, proc, exit, givenMemory)));

            opening = null;
            render();
            // When enabled, the launcher minimizes itself 1.5 seconds after a successful launch.
            if (store.hideAfterOpen) {
                Timer t = new Timer(1500, e -> setState(Frame.ICONIFIED));
                t.setRepeats(false);
                t.start();
            }
        } catch (Problem p) {
            // opening is still set here because it is only cleared after a successful start, so
            // fail can record the problem for this run.
            opening.fail(p);
        }
    }

    /**
     * The map entry is removed when its list empties, so the rail's dot and subline go back to the
     * not-open state.
     */
    private void ended(Store.Connection c, AdminProcess proc, AdminProcess.Exit exit, int givenMemory) {
        List<AdminProcess> procs = running.get(c.id);
        if (procs != null) {
            procs.remove(proc);
            if (procs.isEmpty()) {
                running.remove(c.id);
            }
        }
        // A normal close needs no report, only a redraw to drop the open state.
        if (exit.ending() == AdminProcess.Ending.CLOSED) {
            render();
            return;
        }
        Shown result;
        JButton log = Theme.ghost("Show log", Theme.MUTED);
        JButton copy = Theme.ghost("Copy details", Theme.MUTED);
        log.addActionListener(e -> showLog(exit.log()));
        // The details hold the last error line, or the exit code when there is none, followed by
        // the log path.
        String details = (exit.lastError().isBlank() ? "Exit code " + exit.code() : exit.lastError())
                + "\nLog: " + exit.log();
        copy.addActionListener(e -> copy(c, details));

        switch (exit.ending()) {
            case OUT_OF_MEMORY -> {
                // Offers the next larger memory choice. At the largest choice it offers the same
                // amount again.
                int next = nextMemory(givenMemory);
                JButton more = Theme.primary("Open again with " + label(next));
                more.addActionListener(e -> {
                    c.memoryMb = next;
                    saveQuietly();
                    open(c);
                });
                result = new Shown("!", true,
                        "The Administrator ran out of memory and closed",
                        "It was using its full " + label(givenMemory)
                                + ", which happens with large channel lists or big messages open. "
                                + "Raise the memory to " + label(next) + " and open it again.",
                        List.of(), details, List.of(log, copy), List.of(more));
            }
            case SESSION -> {
                JButton again = Theme.primary("Sign in again");
                again.addActionListener(e -> open(c));
                result = new Shown("!", true, "Your session on " + c.name + " ended",
                        "The server stopped accepting this Administrator's session, usually because the "
                                + "engine restarted. Sign in again to carry on.",
                        List.of(), details, List.of(log, copy), List.of(again));
            }
            default -> {
                JButton again = Theme.primary("Open again");
                again.addActionListener(e -> open(c));
                result = new Shown("!", true, "The Administrator closed with an error",
                        "It stopped without being closed. The last error from it is below; "
                                + "the log has the rest.",
                        List.of(), details, List.of(log, copy), List.of(again));
            }
        }
        shown.put(c.id, result);
        // The result's connection is selected so its report shows. Raising the window matters
        // because it may have been minimized after opening.
        if (pane.list.getSelectedValue() != c) {
            pane.list.setSelectedValue(c, true);
        }
        render();
        setState(Frame.NORMAL);
        toFront();
    }

    // ---- results -----------------------------------------------------------

    private Shown problemFor(Store.Connection c, Problem p) {
        // If the stored address doesn't normalize, the raw address stands in as the host in
        // titles.
        URI base = null;
        try {
            base = Server.normalize(c.address);
        } catch (IllegalArgumentException ignored) {
        }
        String host = base == null ? c.address : base.getHost();

        JButton copy = Theme.ghost("Copy details", Theme.MUTED);
        JButton edit = Theme.button("Edit address");
        JButton again = Theme.primary("Try again");
        JButton remove = Theme.button("Remove connection");
        // The copied text carries the problem kind and detail, for example "TIMEOUT · " followed
        // by the detail.
        copy.addActionListener(e -> copy(c, p.kind + " · " + p.detail));
        // Dropping the result makes render draw the details form. focusAddress then puts the
        // cursor in its address field.
        edit.addActionListener(e -> {
            shown.remove(c.id);
            render();
            focusAddress();
        });
        again.addActionListener(e -> open(c));
        // The result is dropped before the confirmation, so it stays gone even if the removal is
        // then declined.
        remove.addActionListener(e -> {
            shown.remove(c.id);
            remove(c);
        });

        List<String> checks = List.of(
                "If you work remotely, connect to your organization's VPN first.",
                "Check the address and port with your Connect Hub administrator.",
                "The Hub's Engines page shows whether the engine is online.");

        // Connectivity failures share reach wording. The network checklist is added only for name,
        // refused and timeout failures.
        return switch (p.kind) {
            case NAME, REFUSED, TIMEOUT, TLS, DOWNLOAD -> new Shown("!", false,
                    reachTitle(p, base), reachText(p),
                    p.kind == Problem.Kind.TLS || p.kind == Problem.Kind.DOWNLOAD ? List.of() : checks,
                    p.detail, List.of(copy), List.of(edit, again));
            case NOT_ENGINE -> new Shown("!", false,
                    "This isn't a server the launcher can open",
                    "It didn't answer with an Administrator. Check the address and port: the "
                            + "Administrator's port is usually 9448 on Connect Hub and 8443 on OIE.",
                    List.of(), p.detail, List.of(copy), List.of(edit));
            case PUBLISHER -> new Shown("✕", false,
                    "This server's files aren't from a publisher this launcher trusts",
                    "The launcher opens Administrators published by Brightfield (Connect Hub) and "
                            + "by the Open Integration Engine project, so nothing was started. "
                            + "For a Mirth Connect server from NextGen, use the NextGen Administrator Launcher.",
                    List.of(), p.detail, List.of(copy), List.of(remove));
            case TAMPERED -> new Shown("✕", false,
                    "A file on " + host + " was changed after it was signed",
                    "Nothing was started. This can mean the server's installation was modified. "
                            + "Contact Brightfield support, and don't use this server's Administrator "
                            + "until it's checked.",
                    List.of(), p.detail, List.of(copy), List.of(remove));
            // Covers START and any other kind, with a single Try again action.
            default -> new Shown("!", false,
                    "The Administrator couldn't start",
                    "Java on this computer didn't start it. Try again; if it happens again, send "
                            + "the details to Brightfield support.",
                    List.of(), p.detail, List.of(copy), List.of(again));
        };
    }

    /**
     * When base is null, the generic phrase "the server" replaces the host. The default branch
     * covers DOWNLOAD and any kind without its own wording.
     */
    private static String reachTitle(Problem p, URI base) {
        String host = base == null ? "the server" : base.getHost();
        return switch (p.kind) {
            case NAME -> "Can't find " + host;
            case REFUSED -> host + " refused the connection";
            case TIMEOUT -> "Can't reach " + host;
            case TLS -> "The secure connection to " + host + " failed";
            default -> "A file couldn't be downloaded from " + host;
        };
    }

    /**
     * Pairs with reachTitle kind by kind. The default again covers DOWNLOAD and any other kind.
     */
    private static String reachText(Problem p) {
        return switch (p.kind) {
            case NAME -> "This computer can't look up that name. Check the address, or connect to "
                    + "your organization's VPN first.";
            case REFUSED -> "The server answered, but nothing is listening on that port. The engine "
                    + "may be stopped, or the port is wrong.";
            case TIMEOUT -> "Nothing answered within 10 seconds. The server may be stopped, or this "
                    + "computer can't see it from here.";
            case TLS -> "The server and this computer couldn't agree on a secure connection.";
            default -> "The download stopped part way. Try again.";
        };
    }

    /**
     * Draws a Shown result: the badge on the left, then title, text, an optional bullet checklist
     * and optional detail, with its action buttons below.
     */
    private JComponent problemView(Shown s) {
        JPanel body = new JPanel(new BorderLayout(14, 0));
        body.setOpaque(false);
        JPanel mark = new JPanel(new BorderLayout());
        mark.setOpaque(false);
        mark.add(Parts.badge(s.mark(), s.warn()), BorderLayout.NORTH);
        body.add(mark, BorderLayout.WEST);

        JPanel text = Parts.column();
        Parts.addLeft(text, Parts.title(s.title()), 0);
        Parts.addLeft(text, Parts.prose(s.text(), Theme.MUTED), 6);

        if (!s.checklist().isEmpty()) {
            // Each checklist item becomes a bulleted line. trim drops the final newline and the
            // leading spaces are preserved only after the bullet.
            StringBuilder sb = new StringBuilder();
            for (String line : s.checklist()) {
                sb.append("•  ").append(line).append('\n');
            }
            Parts.addLeft(text, Parts.prose(sb.toString().trim(), Theme.INK), 8);
        }
        // Blank or missing detail leaves no empty box.
        if (s.detail() != null && !s.detail().isBlank()) {
            Parts.addLeft(text, Parts.detail(s.detail()), 12);
        }
        body.add(text, BorderLayout.CENTER);

        return Parts.screen(body, Parts.actions(
                s.leftActions().toArray(new Component[0]),
                s.rightActions().toArray(new Component[0])));
    }

    // ---- chrome ------------------------------------------------------------

    private void showUpdate(Updates.Available a) {
        // Cleared first so a later call replaces the banner's contents instead of adding a second
        // set.
        banner.removeAll();
        banner.setBackground(Theme.SEL);
        banner.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.LINE),
                Theme.pad(8, 20, 8, 14)));
        banner.add(Theme.label("Launcher " + a.version() + " is available."
                + (a.notes().isBlank() ? "" : " " + a.notes()), 12.5f, Font.PLAIN, Theme.SEL_INK), BorderLayout.CENTER);

        JButton download = Theme.button("Download");
        download.addActionListener(e -> browse(a.url()));
        banner.add(download, BorderLayout.EAST);
        banner.setVisible(true);
        banner.revalidate();
    }

    /**
     * A stored value of zero or below means the connection follows the store's default.
     */
    private int memoryOf(Store.Connection c) {
        return c.memoryMb > 0 ? c.memoryMb : store.defaultMemoryMb;
    }

    /**
     * Picks the first choice at or above mb, else the last. If the choices were 512, 1024 and
     * 2048, then 1500 gives index 2, and 4096 also gives index 2.
     */
    private static int indexOf(int mb) {
        for (int i = 0; i < Store.MEMORY_CHOICES.length; i++) {
            if (Store.MEMORY_CHOICES[i] >= mb) {
                return i;
            }
        }
        return Store.MEMORY_CHOICES.length - 1;
    }

    /**
     * Returns the first choice strictly above mb, or mb itself when none is larger. With choices
     * 512, 1024 and 2048, 1024 gives 2048 and 2048 gives 2048.
     */
    private static int nextMemory(int mb) {
        for (int m : Store.MEMORY_CHOICES) {
            if (m > mb) {
                return m;
            }
        }
        return mb;
    }

    /**
     * Whole gigabytes by integer division, for example 3072 gives "3 GB", 1536 gives "1 GB" and
     * 768 gives "768 MB".
     */
    static String label(int mb) {
        return mb >= 1024 ? (mb / 1024) + " GB" : mb + " MB";
    }

    /**
     * "today" requires both an age under one day and the same calendar date in the default time
     * zone. Anything else uses the short month name, day and time.
     */
    private static String when(long ms) {
        long now = System.currentTimeMillis();
        long age = now - ms;
        String hhmm = new SimpleDateFormat("h:mm a").format(new Date(ms));
        if (age < 86_400_000L && new SimpleDateFormat("yyyyMMdd").format(new Date(ms))
                .equals(new SimpleDateFormat("yyyyMMdd").format(new Date(now)))) {
            return "today at " + hhmm;
        }
        return new SimpleDateFormat("MMM d").format(new Date(ms)) + " at " + hhmm;
    }

    /**
     * Queued so the search runs after render has put the new details screen into the right panel.
     */
    private void focusAddress() {
        SwingUtilities.invokeLater(() -> {
            Component field = find(right, "address");
            if (field != null) {
                field.requestFocusInWindow();
            }
        });
    }

    /**
     * Depth-first search by component name that returns the first match, or null when none
     * matches.
     */
    private static Component find(Component c, String name) {
        if (name.equals(c.getName())) {
            return c;
        }
        if (c instanceof Container container) {
            for (Component child : container.getComponents()) {
                Component found = find(child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Puts a header with the launcher version, OS and Java version, then the server address and
     * the given detail onto the system clipboard.
     */
    private void copy(Store.Connection c, String detail) {
        String report = "Connect Hub Launcher " + Version.VERSION
                + " · " + System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " · Java " + System.getProperty("java.version") + "\n"
                + "Server: " + c.address + "\n"
                + detail;
        Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(report), null);
        toast("Details copied");
    }

    /**
     * If the desktop can't open the file, including when Desktop isn't supported, the toast gives
     * the log's path instead.
     */
    private void showLog(Path log) {
        try {
            Desktop.getDesktop().open(log.toFile());
        } catch (IOException | RuntimeException e) {
            toast("The log is at " + log);
        }
    }

    /**
     * Falls back the same way as showLog, telling the user to open the address themselves.
     */
    private void browse(String url) {
        try {
            Desktop.getDesktop().browse(URI.create(url));
        } catch (IOException | RuntimeException e) {
            toast("Open " + url + " in your browser");
        }
    }

    private void toast(String message) {
        Dialogs.toast(this, message);
    }

    /**
     * Save failures that arrive as IllegalStateException become a toast and editing carries on.
     * Other exceptions are not caught here.
     */
    private void saveQuietly() {
        try {
            store.save();
        } catch (IllegalStateException e) {
            toast(e.getMessage());
        }
    }

    /**
     * Runs then after each text change in the field, including changes made by setText.
     */
    private static void listen(JTextField field, Runnable then) {
        field.getDocument().addDocumentListener(onChange(then));
    }

    /**
     * All three document events run the same action, so typing, deleting and pasting are handled
     * alike.
     */
    private static DocumentListener onChange(Runnable then) {
        return new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { then.run(); }
            @Override public void removeUpdate(DocumentEvent e) { then.run(); }
            @Override public void changedUpdate(DocumentEvent e) { then.run(); }
        };
    }
}
