/*
 * Accepts a connection and shuts the whole process down when the full message it reads starts with
 * "SHUTDOWN"; any other message gets no reply. The static shutdown() first stops
 * GreenBoxXMLHandler from taking new requests, then stops translation jobs and the thread pool,
 * removes this server's port entries from the preferences, closes the Debug and Log handlers,
 * stops the service when running as one, and finally exits the JVM.
 */
package com.evrinex.greenbox;

import com.evrinex.bluebox.BlueBox;
import com.evrinex.util.Debug;
import com.evrinex.util.FileSupport;
import com.evrinex.util.Globals;
import com.evrinex.util.Log;
import com.evrinex.util.Text;
import com.evrinex.workflows.Response;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Handler;
import java.util.prefs.Preferences;

/**
 * Client handler that shuts GreenBox down when it receives a message starting
 * with "SHUTDOWN".
 */
public class ShutdownHandler implements Server.ClientHandler {
    /**
     * Guarded by this; the check and the later set are separate synchronized blocks.
     */
    private boolean shuttingDown = false;

    public ShutdownHandler() {
    }

    @Override
    public void run(InputStream inputStream, OutputStream outputStream) {
        synchronized (this) {
            if (shuttingDown) {
                Response response = new Response();
                response.setStatus("ShuttingDown");
                response.output(outputStream);
                return;
            }
        }

        if (inputStream == null) {
            Debug.debug.warning("No InputStream to ShutdownHandler.run()");
            return;
        }

        if (outputStream == null) {
            Debug.debug.warning("No OutputStream to ShutdownHandler.run()");
            return;
        }

        // Unlike GreenBoxXMLHandler, this reads the entire stream, so the sender must close or
        // finish its output before the prefix is tested.
        byte[] buf = FileSupport.readFile(inputStream);
        if (buf == null) {
            Debug.debug.warning("ShutdownHandler: Input stream contained no contents.");
            return;
        }

        String message = new String(buf);
        if (message.startsWith("SHUTDOWN")) {
            synchronized (this) {
                shuttingDown = true;
            }
            shutdown();
        }
    }

    public static void shutdown() {
        GreenBoxXMLHandler.shutdown(); // reject new client requests as soon as possible...

        Log.log.info(Text.get("greenbox.shutting_down"));
        TranslationJobFactory.shutdown();

        com.evrinex.greenbox.Server.shutdown();

        Preferences userPrefs = Preferences.userNodeForPackage(BlueBox.class);
        int port = -1, shutdownPort = -1;
        boolean isService = Globals.isService();

        if (userPrefs != null) {
            // Service and local runs keep their ports under separate keys; -1 means the key was
            // not present.
            port = userPrefs.getInt(isService ? "servicePort" : "localPort", -1);
            shutdownPort = userPrefs.getInt(isService ? "serviceShutdownPort" : "localShutdownPort", -1);
            // The keys are removed right after reading, so the stored ports do not outlive this
            // process.
            userPrefs.remove(isService ? "servicePort" : "localPort");
            userPrefs.remove(isService ? "serviceShutdownPort" : "localShutdownPort");
        }
        Preferences systemPrefs = Preferences.systemNodeForPackage(BlueBox.class);

        // The system entry is edited only when both ports were found.
        if (systemPrefs != null && port != -1 && shutdownPort != -1 && port != -1) {
            StringBuffer buf = new StringBuffer();
            buf.append(port);
            buf.append(';');
            buf.append(shutdownPort);
            String toRemove = new String(buf);
            String serverPair = systemPrefs.get(isService ? "servicesPorts" : "localPorts", null);
            if (serverPair != null) {
                // With port 5000 and shutdownPort 5001, toRemove is "5000;5001"; the "(," +
                // toRemove + ")" form is removed first, then any bare "5000;5001". A stored value
                // of exactly "5000;5001" becomes "" and the key is removed.
                serverPair = serverPair.replace("(," + toRemove + ")", "");
                serverPair = serverPair.replace(toRemove, "");
                if (serverPair == null || serverPair.length() == 0) {
                    systemPrefs.remove(isService ? "servicesPorts" : "localPorts");
                } else {
                    systemPrefs.put(isService ? "servicesPorts" : "localPorts", serverPair);
                }
            }
        }

        /* Close the Debug handler... */
        Handler[] openHandlers = Debug.debug.getHandlers();
        if (openHandlers != null && openHandlers.length > 0) {
            for (Handler handler : openHandlers) {
                handler.close();
            }
        }

        /* Close the Log handler... */
        openHandlers = Log.log.getHandlers();
        if (openHandlers != null && openHandlers.length > 0) {
            for (Handler handler : openHandlers) {
                handler.close();
            }
        }

        // Running as a service, the service itself is stopped for the current user before exit.
        if (Globals.isService()) {
            com.evrinex.util.server.Server.stopServerImmediately(null, System.getProperty("user.name"), null);
        }

        // Exits with status 0, which also ends any pool threads still running submitted requests.
        System.exit(0);
    }
}
