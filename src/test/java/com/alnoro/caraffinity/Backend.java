package com.alnoro.caraffinity;

import java.net.BindException;

/** Starts the backend replacement once for the whole test run, on the port the build names. */
public final class Backend {

    public static void ensureStarted() throws Exception {
        try {
            backend.Server.start(Integer.getInteger("backend.port"));
        } catch (BindException alreadyRunning) {
            // started by an earlier test class of this run
        }
    }
}
