package com.quarevia.installer.productlist;

import static com.quarevia.installer.ProgramTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarevia.util.Translater;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;

import standin.StandinServer;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * Drives the product rows of the main window as a user does, for the install tests of this
 * package. Not a test.
 */
@SuppressWarnings("unchecked")
final class RowDriver {

    private RowDriver() {
    }

    /** The shown row of the product with this title, or null. */
    static ProductRow row(String title) {
        return fx(() -> {
            ListView<Row> list = node("productListView");
            for (Row r : list == null ? List.<Row>of() : list.getItems()) {
                if (r instanceof ProductRow pr && pr.getProduct().getTitle().equals(title)) {
                    return pr;
                }
            }
            return null;
        });
    }

    /** Waits until the row of this title shows a node of this style class in its cell, and returns that node. */
    static Node waitForRowNode(String title, String styleClass, int seconds) {
        Node[] found = new Node[1];
        waitFor(title + " ." + styleClass, () -> (found[0] = rowNode(title, styleClass)) != null, seconds);
        return found[0];
    }

    static Node rowNode(String title, String styleClass) {
        return fx(() -> {
            ListView<Row> list = node("productListView");
            if (list == null) {
                return null;
            }
            list.layout();
            for (Node cell : list.lookupAll(".productCell")) {
                Object item = ((ProductCell) cell).getItem();
                if (item instanceof ProductRow pr && pr.getProduct().getTitle().equals(title)) {
                    return cell.lookup("." + styleClass);
                }
            }
            return null;
        });
    }

    /** Waits until the row of this title is listed under "Software", where installed software goes. */
    static ProductRow waitForSoftwareRow(String title) {
        waitFor(title + " under Software", () -> {
            nav(CategoryType.SOFTWARE);
            return row(title) != null;
        }, 30);
        return row(title);
    }

    /** Waits for the paused row's Continue button, labelled with the share downloaded, and returns it. */
    static Node waitForContinue(String title) {
        Node button = waitForRowNode(title, "continueButton", 30);
        String text = fx(() -> ((Label) button.getParent().lookup(".listLabel")).getText());
        assertTrue(text.matches(Translater.get("continue") + " \\([1-9]\\d?%\\)"), text);
        return button;
    }

    /** Picks this item in the navigation list, as a click on it does. */
    static void nav(NavItem item) {
        ListView<NavItem> list = waitForNode("navListView", 30);
        fxRun(() -> list.getSelectionModel().select(item));
    }

    /** A click of the primary button, as the rows' mouse handlers receive it. */
    static void click(Node node, boolean alt) {
        fxLater(() -> node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, alt, false, false, false, false, true, false, true, null)));
    }

    static boolean programEnded() {
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("test-main"));
    }

    /** A copy of stubs/data in the base folder, for a server with other content. */
    static File stubsCopy() throws Exception {
        File copy = new File(BASE, "stubs-copy");
        FileUtils.copyDirectory(new File(STUBS, "data"), new File(copy, "data"));
        return copy;
    }

    /**
     * Starts the stand-in server from a copy of stubs/ whose player description points at a slow
     * content host, and returns that host.
     */
    static SlowHost startServerWithSlowOpus() throws Exception {
        SlowHost slow = new SlowHost();
        File copy = stubsCopy();
        Path xml = new File(copy, "data/ic-resources/xml/OPUS.xml").toPath();
        Files.writeString(xml, Files.readString(xml).replace("https://software.vendor.example/", slow.url()));
        server = StandinServer.start(port, new File(BASE, "server"), copy);
        return slow;
    }

    /**
     * A slow content host in front of the stand-in server: it forwards GET /<name> to the server's
     * /content/<name> with the request's Range header (unless wholeFiles is set: then the answer is
     * the whole file), records that header ("" when none), and passes the answer on 8 bytes every
     * 40 ms, as a slow line would.
     */
    static final class SlowHost {
        final List<String> ranges = new CopyOnWriteArrayList<>();
        final HttpServer http;
        volatile boolean wholeFiles;

        SlowHost() throws Exception {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 8);
            http.createContext("/", ex -> {
                String range = ex.getRequestHeaders().getFirst("Range");
                ranges.add(range == null ? "" : range);
                HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + "content" + ex.getRequestURI().getPath()).openConnection();
                if (range != null && !wholeFiles) {
                    c.setRequestProperty("Range", range);
                }
                int status = c.getResponseCode();
                for (String h : new String[] {"ETag", "Content-Range"}) {
                    if (c.getHeaderField(h) != null) {
                        ex.getResponseHeaders().set(h, c.getHeaderField(h));
                    }
                }
                long length = c.getContentLengthLong();
                ex.sendResponseHeaders(status, length <= 0 ? -1 : length);
                try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream(); OutputStream out = ex.getResponseBody()) {
                    byte[] buf = new byte[8];
                    for (int n; in != null && (n = in.read(buf)) > 0;) {
                        out.write(buf, 0, n);
                        out.flush();
                        Thread.sleep(40);
                    }
                } catch (Exception stopped) {
                    // the program closed the connection (paused or quit)
                } finally {
                    ex.close();
                }
            });
            http.setExecutor(Executors.newCachedThreadPool());
            http.start();
        }

        String url() {
            return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        }
    }
}
