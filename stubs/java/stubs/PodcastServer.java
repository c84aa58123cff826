package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the podcast's web host, which can't be reached from here: a small HTTP server on
 * this machine that serves a folder of files (stubs/www: the RSS feed and the episode files it
 * names) with their Content-Type and Content-Length, the way the real host serves them.
 * Run alone with: java stubs/java/stubs/PodcastServer.java [port] [folder]
 */
public class PodcastServer {

    private final HttpServer server;
    private final File root;
    private final Map<String, AtomicInteger> requestCounts = new ConcurrentHashMap<>();
    private volatile int bytesPerSecond;

    public PodcastServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
    }

    public PodcastServer start() {
        server.start();
        return this;
    }

    /**
     * Slows every body down to this many bytes a second, as a slow connection would; 0 for full
     * speed.
     */
    public void setBytesPerSecond(int bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    /**
     * How many requests asked for this path.
     */
    public int getRequestCount(String path) {
        AtomicInteger count = requestCounts.get(path);
        return count == null ? 0 : count.get();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requestCounts.computeIfAbsent(path, key -> new AtomicInteger()).incrementAndGet();
        File file = new File(root, path.equals("/") ? "index.html" : path.substring(1));
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, file.length());
        try (InputStream input = new FileInputStream(file); OutputStream output = exchange.getResponseBody()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
                output.flush();
                pause(count);
            }
        } catch (IOException e) {
            // The client went away, e.g. a cancelled download.
        }
        exchange.close();
    }

    private void pause(int bytesSent) {
        int rate = bytesPerSecond;
        if (rate > 0) {
            try {
                Thread.sleep(1000L * bytesSent / rate);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) {
            return "application/rss+xml; charset=utf-8";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".html")) {
            return "text/html; charset=utf-8";
        } else if (name.endsWith(".png")) {
            return "image/png";
        }
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        File root = new File(args.length > 1 ? args[1] : "stubs/www");
        new PodcastServer(port, root).start();
        System.out.println("Serving " + root.getAbsolutePath() + " on http://localhost:" + port + "/");
    }
}
