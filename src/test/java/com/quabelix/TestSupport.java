/*
 * Shared setup for the UI tests. The static block points user.home at a temporary folder, fixes
 * the locale to US and copies everything written to System.err into a buffer that log() returns.
 * press drives dialogs from another thread by polling the showing windows. within keeps a blocking
 * start from hanging, and startLicenseServer runs a separate Java process that the license code
 * reaches through the license.server property.
 */
package com.quabelix;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelix.io.LicenseManager;
import com.quabelix.model.Model;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.function.Executable;

/**
 * Shared by the tests: a temporary user.home, the log, pressing dialog buttons and the stubs/ license server.
 * Each test class runs in its own JVM (see pom.xml).
 */
public abstract class TestSupport {
    protected static final File HOME;
    private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
    protected static App app;
    protected static Model model;
    protected static LicenseManager manager;

    static {
        try {
            HOME = Files.createTempDirectory("quabelix").toFile();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // This must happen before any Model is built, because the data folder is derived from
        // user.home.
        System.setProperty("user.home", HOME.getPath());
        Locale.setDefault(Locale.US);
        PrintStream err = System.err;
        // Each byte goes both to the old stream and to LOG; write is synchronized because several
        // threads log at once.
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                err.write(b);
                LOG.write(b);
            }
        }, true));
    }

    protected static String log() {
        return LOG.toString();
    }

    /** The App and Model that the LicenseManager serves in this JVM, made as App.main makes them. */
    protected static void createModel(boolean pro) {
        // Follows the same steps as App.main without the license dialog; the static fields are
        // shared by every test in the class.
        app = new App(pro);
        model = new Model(app);
        manager = LicenseManager.getLicenseManager(model);
    }

    protected static File dataFile(String name) {
        return new File(HOME, ".quabelix/" + name);
    }

    /** Runs a start that shows dialogs, failing instead of hanging when a dialog is left open. */
    protected static void within(Executable start) {
        // The start runs on a separate thread and is abandoned after one minute.
        assertTimeoutPreemptively(Duration.ofMinutes(1), start);
    }

    /**
     * In turn, presses each button in the showing window that has it, types "type:text" in its key field,
     * or presses Escape in the first showing dialog for "escape"; gives the texts of each window used.
     */
    protected static Future<List<String>> press(String... steps) {
        // Runs on the common pool so that the test thread can go on to open the dialogs; a failed
        // assertion inside shows up when the test calls get().
        return CompletableFuture.supplyAsync(() -> {
            List<String> texts = new ArrayList<>();
            for (String step : steps) {
                Window window = null;
                Component target = null;
                // Polls up to 300 times every 100 ms, 30 seconds in all. Among matches the last
                // showing window in Window.getWindows() wins, since the scan does not stop early.
                for (int i = 0; i < 300 && window == null; i++) {
                    sleep(100);
                    for (Window w : Window.getWindows()) {
                        Component c = find(w, step);
                        // For "escape" any showing JDialog qualifies, and target stays null unless
                        // a button is labelled exactly "escape".
                        if (w.isShowing() && (c != null || step.equals("escape") && w instanceof JDialog)) {
                            window = w;
                            target = c;
                        }
                    }
                }
                assertNotNull(window, "No window for " + step);
                // The text is taken before acting, so it shows the window as the step found it.
                texts.add(text(window));
                Window shown = window;
                Component pressed = target;
                SwingUtilities.invokeLater(() -> {
                    // "type:" is 5 characters long, so "type:ABC" sets the field to "ABC".
                    if (pressed instanceof JTextField) {
                        ((JTextField) pressed).setText(step.substring(5));
                    } else if (pressed != null) {
                        ((AbstractButton) pressed).doClick();
                    } else {
                        JRootPane root = ((JDialog) shown).getRootPane();
                        root.dispatchEvent(new KeyEvent(root, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                                KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
                    }
                });
                // Waits up to 2 seconds for the window to close before the next step; typing
                // leaves the window open, so that wait is skipped.
                for (int i = 0; i < 20 && shown.isShowing() && !(pressed instanceof JTextField); i++) {
                    sleep(100);
                }
            }
            return texts;
        });
    }

    private static Component find(Container container, String step) {
        for (Component c : container.getComponents()) {
            // Searches depth first: "type:" steps take the first editable text field, and other
            // steps a button whose text equals the step exactly.
            if (step.startsWith("type:") ? c instanceof JTextField && ((JTextField) c).isEditable()
                    : c instanceof AbstractButton && step.equals(((AbstractButton) c).getText())) {
                return c;
            }
            Component found = c instanceof Container ? find((Container) c, step) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The title and every label, button and text of the window. */
    protected static String text(Container container) {
        StringBuilder sb = new StringBuilder();
        if (container instanceof Dialog || container instanceof Frame) {
            sb.append(container instanceof Dialog ? ((Dialog) container).getTitle() : ((Frame) container).getTitle());
        }
        for (Component c : container.getComponents()) {
            String text = c instanceof JLabel ? ((JLabel) c).getText() : c instanceof AbstractButton
                    ? ((AbstractButton) c).getText() : c instanceof JTextComponent ? ((JTextComponent) c).getText() : null;
            // Each text gets a leading newline and is followed by its children's texts, so nested
            // panels read top to bottom.
            sb.append(text == null ? "" : "\n" + text).append(c instanceof Container ? text((Container) c) : "");
        }
        return sb.toString();
    }

    /** The showing main window, or null. */
    protected static Frame mainFrame() {
        for (Frame f : Frame.getFrames()) {
            // Only a showing frame titled with the program name counts, so a disposed main window
            // is no longer found.
            if (f.isShowing() && "Quabelix".equals(f.getTitle())) {
                return f;
            }
        }
        return null;
    }

    /** Starts stubs/LicenseServer.java on a free port and points license.server at it; gives what it prints. */
    protected static StringBuffer startLicenseServer() throws Exception {
        int port;
        // Binding port 0 picks a free port, which is released again so the child process can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the source file with the same JVM's java launcher; the path is relative, so the
        // tests must run from the project folder.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/LicenseServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        StringBuffer output = new StringBuffer();
        // A daemon thread appends each output line to a StringBuffer, which is synchronized, so
        // waitFor can read it while lines arrive.
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream()))
                .lines().forEach(line -> output.append(line).append('\n')));
        reader.setDaemon(true);
        reader.start();
        // Waits for the server's startup line before setting license.server, so no request is sent
        // before the server listens.
        waitFor(output, "License server stand-in on");
        System.setProperty("license.server", "http://127.0.0.1:" + port);
        return output;
    }

    protected static void waitFor(StringBuffer output, String text) {
        // Polls for up to 30 seconds, then fails with the whole output in the message.
        for (int i = 0; i < 300 && output.indexOf(text) < 0; i++) {
            sleep(100);
        }
        assertTrue(output.indexOf(text) >= 0, text + " not in " + output);
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
