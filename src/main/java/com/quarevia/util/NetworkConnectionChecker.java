package com.quarevia.util;

import com.quarevia.installer.Config;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility class for checking network connectivity.
 */
public class NetworkConnectionChecker {

    private static final Logger LOG = LogManager.getLogger(NetworkConnectionChecker.class);

    /**
     * Checks return CONNECTED or NO_INTERNET for the internet probe, CONNECTED or LIMITED for the
     * server probe, and UNKNOWN only on timeout or an unexpected failure.
     */
    public enum ConnectionStatus {
        CONNECTED,      // Internet and server both reachable
        LIMITED,        // Internet available but server unreachable or failing
        NO_INTERNET,    // No internet connectivity detected
        UNKNOWN         // Unable to determine status
    }

    /**
     * Represents the result of a connectivity check.
     */
    public static class ConnectionResult {
        private final ConnectionStatus status;
        private final String message;
        /**
         * Tells callers whether another download attempt is worthwhile. It is false only for no
         * internet or a 4xx response.
         */
        private final boolean canRetry;
        private final long responseTimeMs;

        public ConnectionResult(ConnectionStatus status, String message, boolean canRetry, long responseTimeMs) {
            this.status = status;
            this.message = message;
            this.canRetry = canRetry;
            this.responseTimeMs = responseTimeMs;
        }

        public ConnectionStatus getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public boolean canRetry() {
            return canRetry;
        }

        public long getResponseTimeMs() {
            return responseTimeMs;
        }
    }

    /**
     * Check if we have basic internet connectivity.
     * Tries to reach a well-known public DNS server.
     */
    public static ConnectionResult checkInternetConnectivity() {
        long startTime = System.currentTimeMillis();
        
        try {
            // Try to reach the probe host (Config.probeHost, 8.8.8.8 by default)
            InetAddress address = InetAddress.getByName(Config.probeHost);
            // Waits at most 5000 ms for the host to answer. Where echo requests are blocked or not
            // allowed, a TCP connection to the DNS port (53) within another 5000 ms counts too.
            if (address.isReachable(5000) || isDnsPortOpen(address)) {
                long responseTime = System.currentTimeMillis() - startTime;
                LOG.debug("Internet connectivity check successful: " + responseTime + "ms");
                return new ConnectionResult(ConnectionStatus.CONNECTED, 
                    "Internet connection available", true, responseTime);
            } else {
                LOG.debug("Internet connectivity check failed: host unreachable");
                return new ConnectionResult(ConnectionStatus.NO_INTERNET, 
                    "No internet connection detected", false, System.currentTimeMillis() - startTime);
            }
        } catch (UnknownHostException e) {
            LOG.debug("Internet connectivity check failed: DNS resolution failed", e);
            return new ConnectionResult(ConnectionStatus.NO_INTERNET, 
                "DNS resolution failed - no internet connection", false, System.currentTimeMillis() - startTime);
        } catch (IOException e) {
            LOG.debug("Internet connectivity check failed: " + e.getMessage(), e);
            return new ConnectionResult(ConnectionStatus.NO_INTERNET, 
                "Network unreachable", false, System.currentTimeMillis() - startTime);
        }
    }

    private static boolean isDnsPortOpen(InetAddress address) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, 53), 5000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Check if the specified server is reachable.
     */
    public static ConnectionResult checkServerReachability(String serverUrl) {
        long startTime = System.currentTimeMillis();
        
        try {
            // A malformed serverUrl throws MalformedURLException, an IOException. It is reported
            // below as "Cannot connect to server".
            URL url = new URL(serverUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // HEAD asks for headers only, so no body is transferred.
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(10000); // 10 seconds
            connection.setReadTimeout(10000);
            connection.setInstanceFollowRedirects(true);
            
            int responseCode = connection.getResponseCode();
            long responseTime = System.currentTimeMillis() - startTime;
            
            // 200–399 counts as CONNECTED. 400–499 is LIMITED without retry. Everything else,
            // including 5xx and -1 for a reply that is not valid HTTP, is LIMITED with retry.
            if (responseCode >= 200 && responseCode < 400) {
                LOG.debug("Server reachability check successful: " + responseCode + " in " + responseTime + "ms");
                return new ConnectionResult(ConnectionStatus.CONNECTED, 
                    "Server is reachable", true, responseTime);
            } else if (responseCode >= 400 && responseCode < 500) {
                LOG.debug("Server reachability check: client error " + responseCode);
                return new ConnectionResult(ConnectionStatus.LIMITED, 
                    "Server responded but may have access restrictions", false, responseTime);
            } else {
                LOG.debug("Server reachability check: server error " + responseCode);
                return new ConnectionResult(ConnectionStatus.LIMITED, 
                    "Server is experiencing issues", true, responseTime);
            }
            
        } catch (UnknownHostException e) {
            LOG.debug("Server reachability check failed: unknown host", e);
            return new ConnectionResult(ConnectionStatus.LIMITED, 
                "Cannot resolve server address", true, System.currentTimeMillis() - startTime);
        } catch (IOException e) {
            LOG.debug("Server reachability check failed: " + e.getMessage(), e);
            return new ConnectionResult(ConnectionStatus.LIMITED, 
                "Cannot connect to server", true, System.currentTimeMillis() - startTime);
        }
    }

    /**
     * Perform a comprehensive connectivity check.
     * First checks general internet connectivity, then server reachability.
     */
    public static ConnectionResult checkConnectivity(String serverUrl, int timeoutSeconds) {
        // First check basic internet connectivity
        CompletableFuture<ConnectionResult> internetCheck = CompletableFuture.supplyAsync(() -> {
            // The server check runs only after the internet check reports CONNECTED.
            ConnectionResult result = checkInternetConnectivity();
            if (result.getStatus() != ConnectionStatus.CONNECTED) {
                return result;
            }
            
            // If internet is OK, check server reachability
            return checkServerReachability(serverUrl);
        });

        try {
            // The timeout bounds only this wait, and the task keeps running in the background. Its
            // own worst case is about 5 s + 5 s + 10 s + 10 s.
            return internetCheck.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            LOG.debug("Connectivity check timed out after " + timeoutSeconds + " seconds");
            // Reports the timeout as the response time, so 10 seconds gives 10_000 ms.
            return new ConnectionResult(ConnectionStatus.UNKNOWN, 
                "Connection check timed out", true, timeoutSeconds * 1000L);
        } catch (Exception e) {
            LOG.debug("Connectivity check failed unexpectedly", e);
            return new ConnectionResult(ConnectionStatus.UNKNOWN, 
                "Unable to determine connection status", true, 0);
        }
    }

    /**
     * Quick check if a download should be retried given the current network state.
     */
    public static boolean shouldRetryDownload(String serverUrl) {
        // Allows 10 seconds. On timeout, the result is UNKNOWN, which allows a retry.
        ConnectionResult result = checkConnectivity(serverUrl, 10);
        return result.canRetry();
    }

    /**
     * Get a user-friendly connection quality description based on response time.
     */
    public static String getConnectionQualityDescription(long responseTimeMs) {
        // Upper bounds are exclusive. 100 ms is "Good" and 3000 ms is "Very slow".
        if (responseTimeMs < 100) {
            return "Excellent connection";
        } else if (responseTimeMs < 300) {
            return "Good connection";
        } else if (responseTimeMs < 1000) {
            return "Fair connection";
        } else if (responseTimeMs < 3000) {
            return "Slow connection";
        } else {
            return "Very slow connection";
        }
    }
}
