/*
 * Runs sipp as a local SIP provider for the service tests. It picks free ports, starts sipp on
 * HOST with USER and PASSWORD passed as keys, and blocks until sipp holds its port. messages()
 * reads the trace file written during the run, and close() ends the process. The static waitFor is
 * also the polling helper the service tests use.
 */
package miphone1.app.service;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * The SIP provider for tests: sipp playing stubs/sipp/provider.xml on 127.0.0.1, stopped by its pid.
 */
final class Sipp implements AutoCloseable {
    static final String USER = "alice";
    static final String PASSWORD = "secret";
    static final String HOST = "127.0.0.1";

    /**
     * The trace file name includes this port, so separate runs keep separate logs.
     */
    final int port;
    private final Process process;
    private final File messages;

    Sipp(String transport) throws Exception {
        // Three ports are drawn: one for SIP here and the two passed to -mp and -cp below. Each
        // was free only at the moment it was probed.
        port = freePort();
        messages = new File("target/sipp-" + port + ".log");
        process = new ProcessBuilder("sipp", "-sf", "stubs/sipp/provider.xml",
                "-key", "user", USER, "-key", "password", PASSWORD, "-t", transport,
                "-i", HOST, "-p", "" + port, "-mp", "" + freePort(), "-cp", "" + freePort(),
                "-nostdin", "-timeout", "300s", "-trace_msg", "-message_file", messages.getPath())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        // The port counts as taken by sipp once this side can no longer bind it.
        waitFor(() -> !free(port, transport));
    }

    /** Every message that sipp received and sent so far. */
    String messages() throws IOException {
        // Returns an empty string until sipp has created the file; the bytes are decoded with the
        // platform default charset.
        return messages.exists() ? new String(Files.readAllBytes(messages.toPath())) : "";
    }

    @Override
    public void close() throws Exception {
        // Requests normal termination by pid, then blocks until the process exits, so its ports
        // and log file are released before the next test.
        ProcessHandle.of(process.pid()).ifPresent(ProcessHandle::destroy);
        process.waitFor();
    }

    private static int freePort() throws IOException {
        // Binding to port 0 lets the system choose an ephemeral UDP port, and the socket is closed
        // on return, leaving that number unbound.
        try (DatagramSocket socket = new DatagramSocket()) {
            return socket.getLocalPort();
        }
    }

    private static boolean free(int port, String transport) {
        // A transport starting with u is probed over UDP and one starting with t over TCP; with
        // any other prefix both stay null and the port always counts as free.
        try (DatagramSocket udp = transport.startsWith("u") ? new DatagramSocket(port, InetAddress.getByName(HOST)) : null;
             ServerSocket tcp = transport.startsWith("t") ? new ServerSocket(port, 1, InetAddress.getByName(HOST)) : null) {
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline; fail throws, which ends the loop.
        long deadline = System.currentTimeMillis() + 10000;
        // The condition is checked before any idling, so one that already holds returns at once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            // Idling runs work posted to the main looper so the condition can change, and the
            // sleep gives other threads time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
