package com.evrinex.greenbox;

import com.evrinex.util.Debug;
import com.evrinex.util.Log;
import com.evrinex.util.Properties;
import com.evrinex.util.Text;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class is a TCP/IP server fairly simplistic in design. Start it by:
 * Server.watchPort(someServerSocket, someClass);
 */
public class Server {

        /** The interface that all client handlers must implement. */
        public interface ClientHandler {
                public void run(InputStream inputStream, OutputStream outputStream);
        }

        private static final String OPEN_CLIENT_SOCKET_FAILED = "greenbox.open_client_socket_failed";

        /** Thread pool. */
        private static final ExecutorService pool;

        /* Get the pool size from the properties file... */
        static {
                int defaultPoolSize = 25;
                int poolSize = defaultPoolSize;
                try {
                        poolSize = Integer.parseInt(Properties.get("greenbox.threads"));
                } catch (NumberFormatException nfe) {
                        Debug.debug.warning("greenbox.threads is not an integer.");
                }
                if (poolSize <= 0)
                        poolSize = defaultPoolSize;

                pool = Executors.newFixedThreadPool(poolSize);
        }

        /**
         * Shuts down the thread pool; already submitted requests still run.
         */
        public static void shutdown() {
                pool.shutdown();
        }

        /**
         * Accepts connections on the server socket and hands each one to the
         * thread pool, whose size is specified in the Properties file. Each
         * incoming connection to the server socket will get handled by a
         * separate instance of clientHandlerClass, running
         * clientHandlerClass.run(inputStream, outputStream) in a pool thread.
         * 
         * @param serverSocket
         *            A managed server socket.
         * @param clientHandlerClass
         *            If not null, the class used to handle a client.
         *            clientHandlerClass.run(inputStream, outputStream) will be
         *            run in its own thread of execution for each incoming
         *            connection to the server socket. This class must implement
         *            the Server.ClientHandler interface. The Server.ClientHandler
         *            interface describes the one method you must implement.
         * @throws SocketTimeoutException
         *            If accepting times out; the server socket is closed first.
         */
        public static void watchPort(ServerSocket serverSocket, Class clientHandlerClass) throws SocketTimeoutException {
                assert serverSocket != null;

                if (clientHandlerClass == null
                                || (clientHandlerClass != null && !ClientHandler.class.isAssignableFrom(clientHandlerClass))) {
                        return;
                }

                try {
                        Socket client = null;
                        while (true) {
                                client = serverSocket.accept();
                                ClientRequest request = new ClientRequest(client, clientHandlerClass);
                                pool.submit(request);
                        }
                } catch (SocketTimeoutException e) {
                        try {
                                serverSocket.close();
                        } catch (IOException ioe) {
                                Debug.debug.warning("Server.java IOException occurred for \"close\".");
                        }
                        throw e;
                } catch (SocketException se) {
                        Debug.debug.warning("accept() failed, likely due to server socket closing on exit.");
                } catch (IOException e) {
                        Log.log.warning(Text.get(OPEN_CLIENT_SOCKET_FAILED));
                }
        }

        /**
         * The things that must be done every time a request is made of a
         * socket.
         * 
         * 
         */
        private static class ClientRequest implements Runnable {
                private final Socket socket;
                private final Class handler;

                public ClientRequest(Socket socket, Class handler) {
                        this.socket = socket;
                        this.handler = handler;
                }

                public void run() {
                        ClientHandler clientHandler = null;
                        try {
                                clientHandler = (ClientHandler) handler.newInstance();
                        } catch (Exception e) {
                                Debug.debug.warning("Failed to instantiate a client handler.\n" + e.getMessage());
                        }

                        try {
                                if (clientHandler != null) {
                                        clientHandler.run(socket.getInputStream(), socket.getOutputStream());
                                }
                        } catch (IOException e1) {
                                Debug.debug.warning("Failed to get streams from client socket.");
                        } finally {
                                // The socket is closed whatever the handler or the shutdown did.
                                try {
                                        socket.shutdownInput();
                                        socket.shutdownOutput();
                                } catch (IOException e) {
                                        Debug.debug.warning("Server.java IOException occurred for \"close\" et al.");
                                }
                                try {
                                        socket.close();
                                } catch (IOException e) {
                                        Debug.debug.warning("Server.java IOException occurred for \"close\" et al.");
                                }
                        }
                }
        }
}
