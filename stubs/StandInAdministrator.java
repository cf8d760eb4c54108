/*
 * Stand-in for the Connect Hub Administrator, which can't be had here. Hub.java compiles it,
 * signs it with stubs/publisher.p12 and serves it. It opens a small window naming the server,
 * version and user it was started with, and exits 0 when that window closes.
 *
 * STAND_IN_ENDING, inherited from the launcher, picks another ending a few seconds after the
 * window opens: "out-of-memory" fills the heap until a real OutOfMemoryError, "session" fails the
 * way the server ending the session does, and "error" throws.
 */
package standin;

import java.awt.GridLayout;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public final class StandInAdministrator {

    public static void main(String[] args) throws Exception {
        String server = args.length > 0 ? args[0] : "";
        String version = args.length > 1 ? args[1] : "";
        String user = args.length > 2 ? args[2] : "(none)";
        System.out.println("Stand-in Administrator " + version + " for " + server + " as " + user);
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame("Stand-in Administrator");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            JPanel panel = new JPanel(new GridLayout(0, 1, 0, 6));
            panel.setBorder(BorderFactory.createEmptyBorder(16, 20, 16, 20));
            panel.add(new JLabel("Stand-in Administrator"));
            panel.add(new JLabel("Server: " + server));
            panel.add(new JLabel("Version: " + version));
            panel.add(new JLabel("User: " + user));
            panel.add(new JLabel("Extension: " + extension()));
            frame.setContentPane(panel);
            frame.pack();
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });

        String ending = System.getenv("STAND_IN_ENDING");
        if (ending == null || ending.isBlank()) return;
        Thread.sleep(3000);
        List<long[]> heap = new ArrayList<>();
        try {
            switch (ending) {
                case "out-of-memory" -> {
                    while (true) heap.add(new long[1 << 20]);
                }
                case "session" -> throw new IllegalStateException("The server ended this session: the engine restarted");
                default -> throw new RuntimeException("The stand-in Administrator failed on purpose");
            }
        } catch (Throwable e) {
            heap.clear();
            e.printStackTrace();
            System.exit(1);
        }
    }

    /** The line the extension jar carries, which shows it was on the class path. */
    private static String extension() {
        try (InputStream in = StandInAdministrator.class.getResourceAsStream("/standin/extension.txt")) {
            return in == null ? "missing" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "unreadable";
        }
    }
}
