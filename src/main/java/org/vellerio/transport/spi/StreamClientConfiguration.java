package org.vellerio.transport.spi;

import java.util.concurrent.ExecutorService;

/**
 * Configuration of HTTP client requests in the UPnP stack.
 */
public interface StreamClientConfiguration {

    /**
     * @return The executor service for GENA and SOAP client requests.
     */
    ExecutorService getRequestExecutorService();

    /**
     * @return The timeout in seconds for a client connection or socket read.
     */
    int getTimeoutSeconds();

    /**
     * @return The time in seconds to indicate an excessive execution time, to issue a logger warning.
     */
    int getLogWarningSeconds();

    /**
     * @return
     * 		The User-Agent HTTP header value used by GENA and SOAP clients.
     * @param majorVersion
     * 		The major version used in the HTTP client.
     * @param minorVersion
     * 		The minor version used in the HTTP client.
     */
    String getUserAgentValue(int majorVersion, int minorVersion);

}
