/*
 * Checks that a column graph takes its data from a data file and then a script, and draws each
 * series' bars in that series' colour, in category order, with heights in proportion to the
 * values. The test builds an appearance file and opens it in the shared Pages viewer with a
 * script. It paints the page and measures runs of each colour on a row just above the plot's
 * bottom. close releases the viewer after each test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BarGraphTest {
    final Pages pages = new Pages();

    BarGraphTest() throws Exception {
    }

    @AfterEach
    void close() {
        pages.close();
    }

    /**
     * The graph reads data.txt, which the test writes through pages.file before it opens the
     * chart.
     */
    static AppearanceFile.Graph columns() {
        AppearanceFile.Graph g = new AppearanceFile.Graph();
        g.files.add("data.txt");
        return g;
    }

    static AppearanceFile file(AppearanceFile.Graph g) throws Exception {
        AppearanceFile f = new AppearanceFile();
        f.name("graph");
        f.graph(1, 10, 10, 300, 280, g);
        return f;
    }

    /** The heights of the colour's bars standing on the plot's bottom, left to right. */
    static int[] bars(BufferedImage image, PopChart chart, int rgb) {
        // The row sits two pixels above the plot's bottom edge, so it crosses every bar rather
        // than the axis line.
        int y = ((ChartRenderer) chart.components.content).plotBounds.bottom() - 2;
        List<int[]> runs = Pages.runs(image, y, rgb);
        int[] heights = new int[runs.size()];
        for (int i = 0; i < heights.length; i++) {
            // Each bar is measured at its middle column, (start + end) / 2, away from its edges.
            heights[i] = Pages.height(image, (runs.get(i)[0] + runs.get(i)[1]) / 2, y, rgb);
        }
        return heights;
    }

    static void assertProportional(double[] values, int[] heights) {
        assertEquals(values.length, heights.length);
        for (int i = 0; i < values.length; i++) {
            // Every bar is scaled from the first one. For values 10, 20, 30 and a first height of
            // 40, bars two and three must be 80 and 120, within 3 pixels.
            assertEquals(values[i] / values[0] * heights[0], heights[i], 3, "bar " + i);
        }
    }

    @Test
    void barGraphFromFileAndScriptDrawsEachSeriesInItsColour() throws Exception {
        pages.file("data.txt", "\tQ1\tQ2\r\nNorth\t5\t5\r\nSouth\t5\t5\r\n");
        // The assertions expect only the script's data: three categories of two series each, and
        // nothing from the two rows of data.txt.
        PopChart chart = pages.open(file(columns()), "pcscript", "graph.categories(A,B,C) graph.series(S1,10,20,30) graph.series(S2,30,15,5)");
        assertTrue(chart.loaded, chart.message);
        BufferedImage image = pages.paint();
        int[] blue = bars(image, chart, 0x0000ff);
        int[] red = bars(image, chart, 0xff0000);
        assertProportional(new double[] {10, 20, 30}, blue);
        assertProportional(new double[] {30, 15, 5}, red);
        int y = ((ChartRenderer) chart.components.content).plotBounds.bottom() - 2;
        List<int[]> b = Pages.runs(image, y, 0x0000ff);
        List<int[]> r = Pages.runs(image, y, 0xff0000);
        for (int i = 0; i < 3; i++) {
            // Within a category the blue run must end before the red run starts. From the second
            // category on, the blue run must also start after the previous category's red run
            // ends.
            assertTrue(b.get(i)[1] < r.get(i)[0], "S1 stands left of S2 in category " + i);
            assertTrue(i == 0 || r.get(i - 1)[1] < b.get(i)[0], "categories in order");
        }
    }
}
