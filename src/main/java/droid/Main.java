package droid;

import java.awt.EventQueue;
import java.awt.SystemTray;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;

import utils.AppMode;
import utils.AppStorage;

public class Main {

    private static final long MAX_LOG_SIZE = 1024 * 1024;

    public static void main(String[] args) {
        AppMode mode = AppMode.fromArgs(args);
        AppMode.set(mode);

        if (mode == AppMode.AGENT) {
            runAgent();
            return;
        }

        AppStorage.settings();

        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    PControllerGUI frame = new PControllerGUI(mode, Arrays.asList(args).contains("--startup"));
                    if (!SystemTray.isSupported()) {
                        frame.setVisible(true);
                    }
                    frame.init();
                    frame.initApplication();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void runAgent() {
        redirectOutputToLog();
        System.out.println("Agent started (user=" + System.getProperty("user.name") + ")");
        AppStorage.settings();
        new PrincipalThread().run();
    }

    private static void redirectOutputToLog() {
        File log = new File(AppStorage.getPath(), "agent.log");
        boolean append = log.length() < MAX_LOG_SIZE;
        try {
            PrintStream out = new PrintStream(new FileOutputStream(log, append), true, "UTF-8");
            System.setOut(out);
            System.setErr(out);
        } catch (IOException ignored) {
        }
    }

}
