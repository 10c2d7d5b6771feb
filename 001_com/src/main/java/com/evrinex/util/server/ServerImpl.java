package com.evrinex.util.server;

/**
 * The ServerImpl interface provides a generalized service interface.
 */

interface ServerImpl
{
    /**
	 * 
	 * @param domain
	 * @param userName
	 * @param password
	 * @return boolean whether server is running or not 
	 */
	boolean serverRunning(String domain, String userName, char[] password);

	/**
	 * 
	 * @param domain
	 * @param userName
	 * @param password
	 * @return State of server startup
	 */
    State startServer(String domain, String userName, char[] password);

    /**
	 * 
	 * @param domain
	 * @param userName
	 * @param password
	 * @return State of server after stopping
	 */
    State stopServer(String domain, String userName, char[] password);

    /**
     * 
     * @param domain
     * @param userName
     * @param password
     * @return State of server after restart
     */
    State restartServer(String domain, String userName, char[] password);

    /**
	 * 
	 * @param domain
	 * @param userName
	 * @param password
	 */
    void stopServerImmediately(String domain, String userName, char[] password);
};
