/*
 * Checks what the applet shows during a slow load, after a failed load and in preload mode, by
 * reading the chart's flags, its message and what it paints. Each test builds an appearance file
 * with file() and opens it through Pages.open, which returns once the chart has loaded, shown an
 * error, timed out or started preloading. close() runs after each test to stop the applet and
 * dispose of its window.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What the applet shows while and when loading fails. */
class LoadingTest {
    /**
     * JUnit Jupiter makes a new instance for each test method by default, so each test gets its
     * own temporary folder.
     */
    final Pages pages = new Pages();

    LoadingTest() throws Exception {
    }

    @AfterEach
    void close() {
        pages.close();
    }

    /**
     * The graph has a header row naming category Q1 and one series, North, at 10. A non-null
     * dataFile is added to the graph's files, which is how nodata.pac comes to name a file that
     * never exists.
     */
    static AppearanceFile file(String dataFile) throws Exception {
        AppearanceFile.Graph g = new AppearanceFile.Graph();
        g.data = new String[][] {{"", "Q1"}, {"North", "10"}};
        if (dataFile != null) {
            g.files.add(dataFile);
        }
        AppearanceFile f = new AppearanceFile();
        f.graph(1, 10, 10, 380, 280, g);
        return f;
    }

    /** Black pixels of the message along its baseline row. */
    int message(BufferedImage image) {
        // Two rows, 140 and 145, from x 20 to 380 are summed. The tests treat more than 20 black
        // pixels as a drawn message and 0 as none.
        return Pages.row(image, 145, 20, 380, 0x000000) + Pages.row(image, 140, 20, 380, 0x000000);
    }

    @Test
    void aSlowLoadShowsTheInitializingMessageAfterTwoSeconds() throws Exception {
        byte[] bytes = file(null).bytes();
        // Port 0 lets the system choose a free port, which is read back with
        // getAddress().getPort() when the page is opened.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // The 3.5-second delay outlasts the two-second point, so open() returns on
                // loadTimedOut while the file is still on its way.
                Thread.sleep(3500);
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            long start = System.currentTimeMillis();
            PopChart chart = pages.open(null, "file", "http://localhost:" + server.getAddress().getPort() + "/chart.pac");
            assertTrue(chart.loadTimedOut && !chart.loaded);
            // 1900 rather than 2000 leaves room for timer granularity.
            assertTrue(System.currentTimeMillis() - start >= 1900);
            assertEquals("Initializing Graph...", chart.message);
            assertTrue(message(pages.paint()) > 20);
            // waitFor polls up to 10 seconds (200 × 50 ms) for the delayed response. The blue
            // pixels then show that the graph has replaced the message.
            Pages.waitFor(() -> chart.loaded);
            assertTrue(Pages.count(pages.paint(), 0x0000ff) > 100, "then the graph");
        } finally {
            // This sits in finally so that a failed assertion still stops the server at once.
            server.stop(0);
        }
    }

    @Test
    void aMissingOrCorruptFileShowsItsError() throws Exception {
        // The three bytes are not a readable appearance file. missing.pac is never written, and
        // nodata.pac is valid but names missing.txt, which is never written either.
        Files.write(new File(pages.dir, "corrupt.pac").toPath(), new byte[] {0, 1, 2});
        file("missing.txt").write(new File(pages.dir, "nodata.pac"));
        String[][] cases = {{"missing.pac", "ERROR: couldn't load appearance file"}, {"corrupt.pac", "ERROR: corrupt appearance file"},
            {"nodata.pac", "ERROR: couldn't load data file"}};
        for (String[] c : cases) {
            PopChart chart = pages.open(null, "file", c[0]);
            // Each error also sets loadTimedOut. waitFor only waits and does not assert, so the
            // checks that follow decide the case.
            Pages.waitFor(() -> chart.loadTimedOut);
            assertEquals(c[1], chart.message);
            assertFalse(chart.loaded);
            assertTrue(message(pages.paint()) > 20, c[0]);
            // Each case is closed before the next open replaces pages.viewer, because close()
            // reaches only the latest viewer.
            pages.close();
        }
    }

    @Test
    void preloadWarmsUpAndLoadsNoGraph() throws Exception {
        file(null).write(new File(pages.dir, "chart.pac"));
        // Pages.open adds no file param when it gets no AppearanceFile, so the file is passed
        // explicitly here beside preload.
        PopChart chart = pages.open(null, "preload", "ds", "file", "chart.pac");
        Pages.waitFor(() -> chart.renderer.document != null);
        // The test sleeps past the two-second point to show that no initializing message appears
        // later on.
        Thread.sleep(2500);
        assertTrue(chart.renderer.document instanceof Initializer);
        assertNull(chart.components);
        assertFalse(chart.loaded);
        assertEquals(0, message(pages.paint()), "no message either");
    }
}
