package com.evrinex.greenbox.server;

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

public class Server {

    private static final ExecutorService pool;

    //i18n
    private static final String OPEN_CLIENT_SOCKET_FAILED = "greenbox.open_client_socket_failed";

    static {
        int defaultThreads = 25;
        int numThreads = defaultThreads;
        try {
            numThreads = Integer.parseInt(Properties.get("greenbox.threads"));
        } catch (NumberFormatException e) {
            Debug.debug.warning("greenbox.threads is not an integer.");
            }
        pool = Executors.newFixedThreadPool(numThreads>0 ? numThreads : defaultThreads);
    }

    public interface ClientHandler {
        void run(InputStream inputStream, OutputStream outputStream);
    }

    private static class ClientRequest implements Runnable {
        private final Socket socket;
        private final Class handler;
        public ClientRequest(Socket s, Class c) {
            socket = s;
            handler = c;
        }
        @Override
        public void run() {
            ClientHandler clientHandler = null;
            try {
                clientHandler = (ClientHandler)handler.newInstance();
            }
            catch(Exception e) {
                Debug.debug.warning("Failed to instantiate a client handler.\n"
                                    +e.getMessage());
            }
            try {
                if (clientHandler != null) {
                    clientHandler.run(socket.getInputStream(),
                                      socket.getOutputStream());
                }
            }
            catch (IOException ioe) {
                Debug.debug.warning("Failed to get streams from client socket.");
            }
            finally {
                // The socket is closed whatever the handler or the shutdown did.
                try {
                    socket.shutdownInput();
                    socket.shutdownOutput();
                }
                catch (IOException e) {
                    Debug.debug.warning("Server.java IOException occurred for \"close\" et al.");
                }
                try {
                    socket.close();
                }
                catch (IOException e) {
                    Debug.debug.warning("Server.java IOException occurred for \"close\" et al.");
                }
            }
        }
    }

    /**
     * Used only to shutdown our thread pool.
     */
    public static void shutdown() {
        pool.shutdown();
    }

    /**
     * <P>This method listens to a ServerSocket and creates threads
     * to handle all client requests.</P>
     *
     * <P>If the handler is null or not an implementation of
     * the ClientHandler interface, this method returns immediately, and
     * no internal state is changed.</P>
     *
     * @param serviceSocket The ServerSocket to which to listen.
     * @param handler The class that can handle client requests.
     * @throws SocketTimeoutException thrown if the server socket has a
     * timeout and the timeout exceeds that value.
     */
    public static void watchPort(ServerSocket serviceSocket, Class handler)
        throws SocketTimeoutException {

        assert (serviceSocket != null);

        if (handler == null ||
            (handler != null &&
             !ClientHandler.class.isAssignableFrom(handler))) {
            return;
        }

        try {
            Socket clientSocket = null;

            while (true) {
                //Accept() throws an IOException or SocketTimeoutException
                //if a client request fails or if it times out.
                clientSocket = serviceSocket.accept();

                //Listen for new client request;
                //submit each request to a thread.
                Runnable request = new ClientRequest(clientSocket, handler);
                pool.submit(request);
            }
        }
        catch (SocketTimeoutException e) {

            //Close server socket.
            try {
                serviceSocket.close();
            }
            catch (IOException x) {
                Debug.debug.warning("Server.java IOException occurred for \"close\".");
            }
            throw e; //Rethrow exception to the caller.
        }
        catch (SocketException se) {
            Debug.debug.warning("accept() failed, likely due to server socket closing on exit.");
            return;
        }
        catch (IOException ioe) {
            Log.log.warning(Text.get(OPEN_CLIENT_SOCKET_FAILED));
            return;
        }

    }

}
