package droid;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/*
 * Starts the program as its own process on the test's X display, with its
 * home under target/, and talks to it as the phone does.
 */
final class Harness {

    static final Path ROOT = Path.of(System.getProperty("user.home"));

    private Harness() {
    }

    /* An empty folder to serve as a process's home */
    static Path home(String name) throws IOException {
        Path home = ROOT.resolve(name);
        if (Files.exists(home)) {
            try (Stream<Path> files = Files.walk(home)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(home);
        return home;
    }

    static Process start(Path home, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, "droid.Main"));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(home.resolve("output.log").toFile())).start();
    }

    /* An agent whose server answers discovery */
    static Process startAgent(Path home) throws IOException {
        Process agent = start(home, "--agent");
        await(() -> ask("test9871").startsWith("returndevice>"));
        return agent;
    }

    static void stop(Process process) throws InterruptedException {
        if (process != null) {
            process.destroy();
            process.waitFor(10, TimeUnit.SECONDS);
        }
    }

    static void send(String datagram) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] bytes = datagram.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), PrincipalThread.PORT));
        }
    }

    /* Sends a datagram and gives the server's answer, or "" when none comes */
    static String ask(String datagram) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(2000);
            byte[] bytes = datagram.getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), PrincipalThread.PORT));
            DatagramPacket answer = new DatagramPacket(new byte[65536], 65536);
            socket.receive(answer);
            return new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /* Runs a command such as xdotool and gives what it printed */
    static String run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        process.waitFor();
        return output;
    }

    /* The id of the window with this exact title, once it exists */
    static String window(String title) throws IOException, InterruptedException {
        String[] found = new String[1];
        await(() -> {
            try {
                found[0] = run("xdotool", "search", "--name", "^" + title + "$");
            } catch (IOException | InterruptedException e) {
                return false;
            }
            return found[0].matches("\\d+(\\s+\\d+)*");
        });
        return found[0].split("\\s+")[0];
    }

    /* The window that the window manager holds active, or "" when there is none */
    static String active() {
        try {
            return run("xdotool", "getactivewindow");
        } catch (IOException | InterruptedException e) {
            return "";
        }
    }

    /*
     * Asks for a window to be activated, by an xdotool command or a datagram of the phone, and
     * waits until it is active and focused. The window manager stamps the focus that it gives with
     * the time of the last event that it saw, while Java moves the focus within its own windows with
     * the current time, and the X server drops a focus older than the last one. So Java's requests
     * are sent first, and the window's name is set anew, which hands the window manager a new time.
     */
    static void activate(String id, String title, BooleanSupplier focused, Callable<?> request) throws Exception {
        Toolkit.getDefaultToolkit().sync();
        run("xdotool", "set_window", "--name", title, id);
        request.call();
        await(() -> focused.getAsBoolean() && active().equals(id));
    }

    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                fail(e);
            }
        }
    }

    /*
     * A stand-in web browser that appends each URL it is given to a file,
     * registered for http and https in the folders that the pom's
     * XDG_DATA_HOME and XDG_CONFIG_HOME name
     */
    static Path browser() throws IOException {
        Path data = Path.of(System.getenv("XDG_DATA_HOME")), config = Path.of(System.getenv("XDG_CONFIG_HOME"));
        Path opened = data.resolve("opened.txt"), script = data.resolve("browser.sh");
        Files.createDirectories(data.resolve("applications"));
        Files.createDirectories(config);
        Files.writeString(script, "#!/bin/sh\necho \"$1\" >> '" + opened + "'\n");
        script.toFile().setExecutable(true);
        Files.writeString(data.resolve("applications/stand-in.desktop"), "[Desktop Entry]\nType=Application\n"
                + "Name=Stand-in\nExec=" + script + " %u\nMimeType=x-scheme-handler/http;x-scheme-handler/https;\n");
        Files.writeString(config.resolve("mimeapps.list"), "[Default Applications]\n"
                + "x-scheme-handler/http=stand-in.desktop\nx-scheme-handler/https=stand-in.desktop\n");
        Files.deleteIfExists(opened);
        return opened;
    }

    static List<String> lines(Path file) {
        try {
            return Files.exists(file) ? Files.readAllLines(file) : List.of();
        } catch (IOException e) {
            return List.of();
        }
    }

}
