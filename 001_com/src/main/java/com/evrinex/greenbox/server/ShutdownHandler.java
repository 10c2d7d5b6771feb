package com.evrinex.greenbox.server;

import com.evrinex.greenbox.GreenBox;
import com.evrinex.greenbox.misc.PortCache;
import com.evrinex.greenbox.translators.TranslationJobFactory;
import com.evrinex.util.Debug;
import com.evrinex.util.Globals;
import com.evrinex.util.Log;
import com.evrinex.util.Text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.logging.Handler;

/**
 * This class is responsible for shutting down the server.  It does so
 * by shutting down the thread pools, removing the port from the
 * PortCache, closing the log handlers, and terminating the server JVM.
 * 
 * This handler does not authenticate anyone.  If the request read
 * by run() starts with "SHUTDOWN" or "HALT", the server shuts down.
 */
public class ShutdownHandler
    implements Server.ClientHandler
{
    private boolean shuttingDown = false;

    /**
     * This method reads a request and shuts down the server if the
     * request asks for it.
     * 
     * @param is The input stream over which the request will be read.
     * @param os The OutputStream to which a response would normally be written.
     */
    @Override
    public void run(InputStream is, OutputStream os) {
        synchronized (this) {
            if (shuttingDown) {
                System.exit(0);
            }
        }

        if (is == null) {
            Debug.debug.warning("No InputStream to ShutdownHandler.run()");
            return;
        }
        if (os == null) {
            Debug.debug.warning("No OutputStream to ShutdownHandler.run()");
            return;
        }

        BufferedReader reader =
            new BufferedReader(new InputStreamReader(is));
        
        String request = null;
        try {
            request = reader.readLine();
        }
        catch (IOException ioe) {
            Debug.debug.warning("ShutdownHandler.run() received an IOException.");
            Debug.debug.info(ioe.getMessage());
        }

        if (request == null || request.length() == 0) {
            return;
        }

        //If request is intended to shut down the server,
        //remove the port from the PortCache, shutdown the executors,
        //and finally call System.exit().
        //If request is not meant to shut down the server, return immediately.
        if (request.startsWith("SHUTDOWN")) {
            synchronized (this) {
                shuttingDown = true;
            }
            shutdown(true);
        }
        else if (request.startsWith("HALT")) {
            synchronized (this) {
                shuttingDown = true;
            }
            shutdown(false);
        }
    }

    public static void shutdown(boolean stopService) {
        GreenBox.shutdown();
        Log.log.info(Text.get("greenbox.shutting_down"));
        Debug.debug.info("Shutting down.");
        TranslationJobFactory.shutdown();
        Server.shutdown();
        
        //Remove this port from the PortCache.
        int port = Integer.getInteger("greenbox.port", -1);
        PortCache.removeData(null, port);
        PortCache.removeData(null, port);//Remove duplicates.

        //Manually close the loggers' handlers.
        Handler [] handlers = Debug.debug.getHandlers();
        if (handlers != null && handlers.length > 0) {
            for (Handler handler : handlers) {
                handler.close();
            }
        }
        handlers = Log.log.getHandlers();
        if (handlers != null && handlers.length > 0) {
            for (Handler handler : handlers) {
                handler.close();
            }
        }

        // Stop the service as well, if requested and running as a service.
        if (stopService && Globals.isService()) {
            com.evrinex.util.server.Server.stopServerImmediately
                (null, System.getProperty("user.name"), null);
        }
        
        System.exit(0);
    }
}
