package com.zenmedor.arielacore.http_streaming;

import android.util.Log;

import com.zenmedor.arielacore.common.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small HTTP/1.0 server on all interfaces of the phone. Each GET is answered by the handler
 * added for its path ("camera.mjpg" stands for "/camera.mjpg"; a query string is ignored), on a
 * thread of its own, and the connection is closed when the handler returns. Unknown paths get
 * 404, other methods 405.
 */
public class HTTPServer {
    private static final String TAG = Utils.makeTAG(HTTPServer.class);
    /**
     * Time a client has to send its request line and headers.
     */
    private static final int REQUEST_TIMEOUT = 10000;
    private static final int MAX_REQUEST_SIZE = 8192;
    /**
     * How long stop waits for the listening thread to let go of the port.
     */
    private static final long STOP_WAIT = 2000;

    /**
     * Answers the requests for one path.
     */
    public interface RequestHandler {
        /**
         * Called once the request has been read; writes the whole response, status line
         * included. May block for as long as it streams.
         */
        void handle(OutputStream output) throws IOException;
    }

    private final ServerSocket mServerSocket;
    private final Thread mAcceptThread;
    private final Map<String, RequestHandler> mHandlers = new ConcurrentHashMap<>();
    private final Set<Socket> mClients = new HashSet<>();
    private volatile boolean mStopped = false;

    /**
     * Listens on the port at once; throws when the port cannot be bound.
     */
    public HTTPServer(int port) throws IOException {
        mServerSocket = new ServerSocket(port);
        mAcceptThread = new Thread(this::acceptLoop, "HTTPServer-" + port);
        mAcceptThread.setDaemon(true);
        mAcceptThread.start();
        if (Utils.DEBUG) {
            Log.d(TAG, "HTTPServer: listening on port " + port);
        }
    }

    public void addHandler(String path, RequestHandler handler) {
        mHandlers.put(normalize(path), handler);
    }

    /**
     * Removes the handler only if it is still the one added for the path.
     */
    public void removeHandler(String path, RequestHandler handler) {
        mHandlers.remove(normalize(path), handler);
    }

    /**
     * Stops listening and closes every open connection, which ends the handlers still streaming.
     * On return the port is free again, so a new server may listen on it at once.
     */
    public void stop() {
        mStopped = true;
        try {
            mServerSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "stop: exception = " + e.toString());
        }
        synchronized (mClients) {
            for (Socket socket : mClients) {
                closeQuietly(socket);
            }
            mClients.clear();
        }
        // a thread still blocked in accept() keeps the port bound until it has left
        if (Thread.currentThread() != mAcceptThread) {
            try {
                mAcceptThread.join(STOP_WAIT);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void acceptLoop() {
        while (!mStopped) {
            final Socket socket;
            try {
                socket = mServerSocket.accept();
            } catch (IOException e) {
                if (!mStopped) {
                    Log.e(TAG, "acceptLoop: exception = " + e.toString());
                }
                break;
            }
            synchronized (mClients) {
                if (mStopped) {
                    closeQuietly(socket);
                    break;
                }
                mClients.add(socket);
            }
            Thread connectionThread = new Thread(() -> serve(socket), "HTTPServer-client");
            connectionThread.setDaemon(true);
            connectionThread.start();
        }
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(REQUEST_TIMEOUT);
            String requestLine = readRequestHead(socket.getInputStream());
            // The response may stream for as long as the client stays.
            socket.setSoTimeout(0);
            OutputStream output = socket.getOutputStream();
            if (requestLine == null) {
                return;
            }
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                writeStatus(output, "400 Bad Request");
                return;
            }
            if (!"GET".equals(parts[0])) {
                writeStatus(output, "405 Method Not Allowed");
                return;
            }
            String path = parts[1];
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            RequestHandler handler = mHandlers.get(normalize(path));
            if (Utils.DEBUG) {
                Log.d(TAG, "serve: " + socket.getInetAddress() + " " + requestLine);
            }
            if (handler == null) {
                writeStatus(output, "404 Not Found");
                return;
            }
            handler.handle(output);
        } catch (SocketException e) {
            if (Utils.DEBUG) {
                Log.d(TAG, "serve: connection closed = " + e.toString());
            }
        } catch (IOException e) {
            Log.e(TAG, "serve: exception = " + e.toString());
        } finally {
            synchronized (mClients) {
                mClients.remove(socket);
            }
            closeQuietly(socket);
        }
    }

    /**
     * Reads up to the blank line that ends the headers and returns the request line, or null when
     * the client closed first or sent too much.
     */
    private static String readRequestHead(InputStream input) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        int b;
        while ((b = input.read()) != -1) {
            head.write(b);
            if (head.size() > MAX_REQUEST_SIZE) {
                return null;
            }
            // a bare LF ends a line as well as CRLF
            if (b == '\n') {
                matched++;
                if (matched == 2) {
                    break;
                }
            } else if (b != '\r') {
                matched = 0;
            }
        }
        if (matched < 2) {
            return null;
        }
        String text = new String(head.toByteArray(), StandardCharsets.ISO_8859_1);
        int end = text.indexOf('\n');
        return text.substring(0, end).trim();
    }

    private static void writeStatus(OutputStream output, String status) throws IOException {
        String response = "HTTP/1.0 " + status + "\r\n"
                + "Content-Length: 0\r\n"
                + "Connection: close\r\n\r\n";
        output.write(response.getBytes(StandardCharsets.ISO_8859_1));
        output.flush();
    }

    private static String normalize(String path) {
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            Log.e(TAG, "closeQuietly: exception = " + e.toString());
        }
    }
}
