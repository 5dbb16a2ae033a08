package com.zalmelio.market.activity;

import java.io.IOException;
import java.net.Socket;

/**
 * Starts the store stand-in (stubs/store_server.py) on the port of R.string.store_server, unless
 * something already answers there; it ends with the JVM.
 */
public final class StoreStandIn {

    static final int PORT = 18930;

    private StoreStandIn() {
    }

    public static synchronized void ensureRunning() throws Exception {
        if (answers()) {
            return;
        }
        final Process process = new ProcessBuilder("python3", "stubs/store_server.py", String.valueOf(PORT))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 100 && !answers(); i++) {
            Thread.sleep(100);
        }
    }

    /** Sends the stand-in a signal: STOP holds every answer, KILL breaks them. */
    static void signal(String name) throws Exception {
        long pid = ProcessHandle.allProcesses()
                .filter(p -> p.info().commandLine().orElse("").contains("stubs/store_server.py"))
                .findFirst().orElseThrow().pid();
        new ProcessBuilder("kill", "-" + name, String.valueOf(pid)).start().waitFor();
    }

    private static boolean answers() {
        try (Socket ignored = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
