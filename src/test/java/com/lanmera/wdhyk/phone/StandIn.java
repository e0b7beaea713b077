/*
 * Runs the Python server script as a child process, restarting it only when asked for a different
 * data file. The loaded file and the child's pid are kept in system properties, which are
 * JVM-wide, so every caller in the JVM shares one process. The script writes texts into OUTBOX,
 * one file per phone number, and code() reads them.
 */
package com.lanmera.wdhyk.phone;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Brings up the server stand-in (stubs/server.py) for a run: once per JVM and data file, stopped
 * when the JVM ends. Its "texts" land in {@link #OUTBOX}.
 */
public class StandIn {
    public static final String DATA = "stubs/data.json";
    public static final File OUTBOX = new File("target/sms");

    public static synchronized void start(String data) throws Exception {
        // The same data file reuses the running process.
        if (data.equals(System.getProperty("standin.data"))) {
            return;
        }
        String pid = System.getProperty("standin.pid");
        if (pid != null) {
            // Stops the earlier process and waits for it to exit, so its ports are free for the
            // new one.
            ProcessHandle.of(Long.parseLong(pid)).ifPresent(p -> p.destroy());
            ProcessHandle.of(Long.parseLong(pid)).ifPresent(p -> p.onExit().join());
        }
        File[] old = OUTBOX.listFiles();
        for (File f : old == null ? new File[0] : old) {
            f.delete();
        }
        Process p = new ProcessBuilder("python3", "stubs/server.py", "--data", data, "--outbox", OUTBOX.getPath())
                .redirectErrorStream(true).redirectOutput(new File("target/stand-in.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        System.setProperty("standin.pid", String.valueOf(p.pid()));
        System.setProperty("standin.data", data);
        // Waits until both ports accept connections, retrying every 100 ms for up to 101 tries per
        // port, about 10 s, and fails early if the process dies.
        for (int port : new int[] {80, 9612}) {
            for (int i = 0; ; i++) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception e) {
                    if (i == 100 || !p.isAlive()) {
                        throw new IllegalStateException("stand-in did not start, see target/stand-in.log");
                    }
                    Thread.sleep(100);
                }
            }
        }
    }

    /** The code in the last text to that phone number. */
    public static String code(String mobile) throws Exception {
        String sms = new String(Files.readAllBytes(new File(OUTBOX, mobile + ".txt").toPath()), StandardCharsets.UTF_8);
        // The code is the last four characters of the file: a text ending in 4711 gives 4711.
        return sms.substring(sms.length() - 4);
    }
}
