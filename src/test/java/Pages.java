import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Writes a page, its appearance file and data files into a folder, opens the page in the viewer
 * from stubs/ as a user would, and reads back what the applet draws.
 */
class Pages {
    final File dir;
    AppletViewer viewer;
    PopChart chart;

    Pages() throws IOException {
        dir = Files.createTempDirectory("popchart").toFile();
    }

    void file(String name, String text) throws IOException {
        Files.writeString(new File(dir, name).toPath(), text);
    }

    /** Opens a page holding the applet with the given params (name, value, ...), the file chart.pac
     * among them unless they say otherwise, and waits until it loaded or gave up. */
    PopChart open(AppearanceFile f, String... params) throws Exception {
        if (f != null) {
            f.write(new File(dir, "chart.pac"));
        }
        // The file param goes in ahead of the caller's params, so a caller's own file param, put
        // later into the viewer's map, wins.
        StringBuilder page = new StringBuilder("<html><body>\n<applet code=\"PopChart.class\" width=\"400\" height=\"300\">\n");
        if (f != null) {
            page.append("<param name=\"file\" value=\"chart.pac\">\n");
        }
        // Params alternate name and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last name.
        for (int i = 0; i < params.length; i += 2) {
            page.append("<param name=\"").append(params[i]).append("\" value=\"").append(params[i + 1]).append("\">\n");
        }
        file("page.html", page.append("</applet>\n</body></html>\n").toString());
        viewer = AppletViewer.open(new File(dir, "page.html"));
        chart = (PopChart) viewer.applet;
        waitFor(() -> chart.loaded || chart.showError || chart.loadTimedOut || chart.preloading);
        return chart;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 200 polls of 50 ms, about 10 s, without failing, so callers must assert
        // the state they waited for.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    void close() {
        if (viewer != null) {
            viewer.applet.stop();
            viewer.frame.dispose();
        }
    }

    /** What paint() draws on the screen, over gray. */
    BufferedImage paint() {
        // Paints into an offscreen image, not the frame, over gray, so both white and black
        // drawing stand out from the background.
        BufferedImage image = gray();
        chart.paint(image.getGraphics());
        return image;
    }

    /** What print() draws, over gray. */
    BufferedImage print() {
        BufferedImage image = gray();
        chart.print(image.getGraphics());
        return image;
    }

    static final int GRAY = 0x808080;

    static BufferedImage gray() {
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new java.awt.Color(GRAY));
        g.fillRect(0, 0, 400, 300);
        return image;
    }

    static boolean is(BufferedImage image, int x, int y, int rgb) {
        // The mask drops the alpha byte that getRGB returns, and points off the image never match,
        // so runs and height stop at the edges.
        return x >= 0 && y >= 0 && x < image.getWidth() && y < image.getHeight() && (image.getRGB(x, y) & 0xffffff) == rgb;
    }

    /** The runs of the colour along row y, each {first x, last x}. */
    static List<int[]> runs(BufferedImage image, int y, int rgb) {
        List<int[]> runs = new ArrayList<>();
        for (int x = 0; x < image.getWidth(); x++) {
            if (is(image, x, y, rgb)) {
                int start = x;
                // Moves x to the last pixel of the run; the loop's x++ then skips the pixel just
                // found not to match.
                while (is(image, x + 1, y, rgb)) {
                    x++;
                }
                runs.add(new int[] {start, x});
            }
        }
        return runs;
    }

    /** How far the colour reaches up from (x, y). */
    static int height(BufferedImage image, int x, int y, int rgb) {
        int h = 0;
        // Counts the start pixel itself, so the result is 0 when (x, y) is not the colour.
        while (is(image, x, y - h, rgb)) {
            h++;
        }
        return h;
    }

    /** How many pixels of the colour lie along column x, from y0 to y1. */
    static int column(BufferedImage image, int x, int y0, int y1, int rgb) {
        int n = 0;
        for (int y = y0; y <= y1; y++) {
            n += is(image, x, y, rgb) ? 1 : 0;
        }
        return n;
    }

    /** How many pixels of the colour lie along row y, from x0 to x1. */
    static int row(BufferedImage image, int y, int x0, int x1, int rgb) {
        int n = 0;
        for (int x = x0; x <= x1; x++) {
            n += is(image, x, y, rgb) ? 1 : 0;
        }
        return n;
    }

    /** The graph of the first component. */
    ChartRenderer graph() {
        // Throws ClassCastException if the first component is not a graph, and
        // NullPointerException before one has loaded.
        return (ChartRenderer) chart.components.content;
    }

    /** How many bars of the colour stand on the first graph's plot bottom. */
    int bars(BufferedImage image, int rgb) {
        // Reads the row 2 pixels above the plot bottom; touching bars of one colour form a single
        // run and count as one.
        return runs(image, graph().plotBounds.bottom() - 2, rgb).size();
    }

    /** The labels a pop-up graph recorded instead of drawing them. */
    List<Cell> labels() {
        List<Cell> labels = new ArrayList<>();
        for (Cell c = chart.renderer.popups; c != null; c = c.next) {
            labels.add(c);
        }
        return labels;
    }

    static int count(BufferedImage image, int rgb) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                n += is(image, x, y, rgb) ? 1 : 0;
            }
        }
        return n;
    }
}
