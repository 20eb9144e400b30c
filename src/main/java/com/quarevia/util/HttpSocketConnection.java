package com.quarevia.util;

import com.quarevia.installer.Config;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Minimal HTTP/1.0 GET over a blocking SocketChannel. After connect(), the headers are consumed
 * and the channel is left at the start of the body for getInputChannel callers. HTTP/1.0 keeps the
 * server from sending the body in chunks, so the body bytes are the raw data.
 */
public class HttpSocketConnection {

    protected static final Logger LOG = LogManager.getLogger(HttpSocketConnection.class.getName());     
    
    private final URL url;
    private final HashMap<String,String> requestProperties  = new HashMap<>();
    private final TreeMap<String,String> responseProperties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private int   readTimeout   = 0;
    private int   connectTimeout= 0;
    /**
     * Stays 500 if the status line is never parsed.
     */
    private int   responseCode  = 500;

    private SocketChannel channel;

    public HttpSocketConnection(URL url) {
        this.url = url;            
    }           

    public void setReadTimeout(int timeout) {
        readTimeout = timeout;            
    }

    public void setConnectTimeout(int timeout) {
        connectTimeout = timeout;            
    }

    public void setRequestProperty(String key, String value) {
        requestProperties.put(key, value);            
    }

    public void connect() throws IOException {

        String host = url.getHost();
        int port = url.getPort();
        // getPort() returns -1 when the URL has no explicit port, so 80 is used.
        SocketAddress remoteAddr = new InetSocketAddress(host, (port == -1) ? 80 : port);

        channel = SocketChannel.open();

        // Configure the socket and connect the channel
        Socket socket = channel.socket();
        // A readTimeout of 0 means no timeout.
        socket.setSoTimeout(readTimeout);
        socket.setTrafficClass(0x08); // Maximize Throughput
        // Ranks bandwidth highest, then latency, then connection time.
        socket.setPerformancePreferences(0, 1, 2);
        // In blocking mode, connect() returns only once connected, so finishConnect() is true on
        // the first pass.
        channel.configureBlocking(true);
        channel.connect(remoteAddr);

        long start = System.currentTimeMillis();        

        // Wait for connection to be complete, and then send the HTTP request
        long end;
        do {
            if (channel.finishConnect()) {
                sendRequest();
                // A failure to read the response is thrown on to the caller of connect().
                parseResponse(); // Parse the http response
                return;
            }
            end = System.currentTimeMillis();

        } while ((connectTimeout <= 0) || ((end - start) <= connectTimeout));            
        throw new SocketTimeoutException();
    }
   
    public int getResponseCode() {
        return responseCode;            
    }

    public long getContentLength() {
        String value = responseProperties.get("Content-Length");
        return Utils.parseLong(value);
    }

    public SocketChannel getInputChannel() {
        return channel;            
    }

    public void disconnect() {
    }

    private void sendRequest() throws IOException {

        String host = url.getHost();

        String request = "GET ";
            // A URL without a path asks for the root.
            request += url.getFile().isEmpty() ? "/" : url.getFile();
            request += " HTTP/1.0\r\n";
            request += ("User-Agent: " + Config.getUserAgent() + "\r\n");
            request += "Accept: */*\r\n";
            // The server closes the connection after the body, so end of stream marks the end of
            // the body.
            request += "Connection: close\r\n";
            request += "Host: " + host + "\r\n";

            // Custom properties follow the fixed headers. A key setting the same name as a fixed
            // header is sent twice. Repeated setRequestProperty calls keep only the last value.
            for (String key : requestProperties.keySet()) {
                String value = requestProperties.get(key);
                request += (key + ": " + value + "\r\n");
            }
            request += "\r\n";

            ByteBuffer header = ByteBuffer.wrap(request.getBytes("US-ASCII"));
            channel.write(header);
    }

    static final int RESPONSE = 1;
    static final int KEY      = 2;
    static final int VALUE    = 3;

    private boolean parseResponse() throws IOException {

        // A one-byte buffer means reads never go past the blank line ending the headers, so no
        // body bytes are consumed.
        ByteBuffer data = ByteBuffer.allocate(1);
        String status   = "";
        String key      = "";
        String value    = "";
        int    state = RESPONSE;
        boolean done = false;

        while(!done) {
            int count = channel.read(data);
            // End of stream before the blank line ends parsing with whatever headers were read.
            if(count < 0) break;
            if(count == 0) continue;
            // Rewinding lets the next read overwrite byte 0.
            data.rewind();
            char c = (char)data.array()[0];

            switch(state) {
               case RESPONSE:
                    if (c == '\n') {
                        parseStatus(status);
                        state = KEY;
                    } else if (c != '\r'){
                        status += c;
                    }
                    break;

                case KEY:
                   if (c == ':') {
                       state = VALUE;
                   } else if (c == '\n') {
                       // An empty line ends the headers.
                       if (key.length() == 0) {
                           done = true;
                       } else {
                           // No colon on response line
                           return false;
                       }
                   } else if (c != '\r') {
                       key += c;
                   }
                   break;

                case VALUE:
                   if (c == '\n') {
                       String v = value.trim();
                       // Values are trimmed but keys are not. Lookups ignore the case of keys, as
                       // HTTP does. A repeated header overwrites the earlier one.
                       responseProperties.put(key, v);
                       LOG.trace("  "+key + " : " + v);
                       key = "";
                       value = "";
                       state = KEY;
                   } else if (c != '\r') {
                       value += c;
                   }
                   break;
           }
        }
        return true;
    }

    private void parseStatus(String status) {

        try {
            // "HTTP/1.1 200 OK" yields "200" as the second token; the reason phrase is optional. A
            // line without a second token throws, leaving responseCode unchanged.
            StringTokenizer tokenizer = new StringTokenizer(status, " ");
            tokenizer.nextToken();
            String code = tokenizer.nextToken();
            responseCode = (int)Utils.parseLong(code);

        } catch(NoSuchElementException ex) { }
    }

    public String getHeaderField(String key) {
        return responseProperties.get(key);
    }
}
