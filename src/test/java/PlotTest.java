/*
 * Checks that XY, bubble and time plots draw their markers where their axes place them. open()
 * builds a one-graph appearance file with square markers and a month date pattern, loads it
 * through Pages, paints it, and keeps both the image and the renderer. The helpers convert data
 * values to pixels from the ranges of axes found along axisHead's parent chain, so every assertion
 * needs open() to have run first. kind 2 is used for the horizontal axis and kind 1 for the
 * vertical one.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** XY, bubble and time plots (chart types 7, 8, 14 and 15). */
class PlotTest {
    /**
     * BLUE and RED are the colours the tests expect for the first and second series.
     */
    static final int BLUE = 0x0000ff, RED = 0xff0000;
    final Pages pages = new Pages();
    BufferedImage image;
    ChartRenderer graph;

    PlotTest() throws Exception {
    }

    @AfterEach
    void close() {
        pages.close();
    }

    /**
     * data is null when a pcscript loadFile supplies the points instead. The chart's message
     * becomes the assertion text if loading fails.
     */
    void open(int type, String[][] data, String... params) throws Exception {
        AppearanceFile.Graph g = new AppearanceFile.Graph();
        g.type = type;
        g.data = data;
        g.markerSize = PopChart.MARK_SQUARE;
        g.datePattern = "MMM";
        AppearanceFile f = new AppearanceFile();
        f.graph(1, 10, 10, 380, 280, g);
        assertTrue(pages.open(f, params).loaded, pages.chart.message);
        image = pages.paint();
        graph = pages.graph();
    }

    AxisSeries axis(int kind) {
        // The walk follows parent links from axisHead until it reaches the asked kind.
        AxisSeries a = graph.axisHead;
        while (a.kind != kind) {
            a = a.parent;
        }
        return a;
    }

    /**
     * baseX maps to the plot bottom and stepX to its top, linearly. For example, with baseX 0,
     * stepX 10, height 200 and bottom 290, y 5 gives 290 − 100 = 190.
     */
    int py(double y) {
        AxisSeries ay = axis(1);
        return graph.plotBounds.bottom() - (int) Math.round((y - ay.baseX) / (ay.stepX - ay.baseX) * graph.plotBounds.height);
    }

    /** Asserts a marker of the colour at the point's place on the axes. */
    void assertPoint(double x, double y, int rgb) {
        AxisSeries ax = axis(2);
        // x is mapped the same way, from plotBounds.left rightward across the width.
        int px = graph.plotBounds.left + (int) Math.round((x - ax.baseX) / (ax.stepX - ax.baseX) * graph.plotBounds.width);
        int py = py(y);
        // The centre and both diagonal corners 2 pixels away must match, so the marker must cover
        // at least a 5×5 square centred on the point.
        assertTrue(Pages.is(image, px, py, rgb) && Pages.is(image, px + 2, py + 2, rgb) && Pages.is(image, px - 2, py - 2, rgb),
                "point " + x + "," + y + " at " + px + "," + py);
    }

    @Test
    void xyPointsLandAtTheirPlaceOnTheAxes() throws Exception {
        // Each row is a series name followed by x,y pairs, so Alpha has (1,3) and (4,8) and Beta
        // has (2,6) and (7,1).
        open(7, new String[][] {{"Alpha", "1", "3", "4", "8"}, {"Beta", "2", "6", "7", "1"}});
        assertPoint(1, 3, BLUE);
        assertPoint(4, 8, BLUE);
        assertPoint(2, 6, RED);
        assertPoint(7, 1, RED);
    }

    @Test
    void aBubbleWithFourTimesTheSizeHasTwiceTheDiameter() throws Exception {
        // a third point of no size stretches the axes, so the bubbles stand inside the plot
        open(8, new String[][] {{"Alpha", "2", "5", "1"}, {"Beta", "6", "5", "4", "10", "10", "0"}});
        // Both bubbles sit at y 5, so one pixel row crosses each at its widest. The first run of
        // each colour is taken as that bubble's diameter.
        int y = py(5);
        List<int[]> small = Pages.runs(image, y, BLUE), big = Pages.runs(image, y, RED);
        int d = small.get(0)[1] - small.get(0)[0] + 1, dd = big.get(0)[1] - big.get(0)[0] + 1;
        // Four times the size gives twice the diameter, within 2 pixels for rounding. Requiring
        // more than 20 pixels keeps the ratio meaningful.
        assertEquals(2 * d, dd, 2);
        assertTrue(dd > 20);
    }

    @Test
    void aTimePlotHasMajorTicksOnTheFirstOfEachMonth() throws Exception {
        // The file is tab-separated with CRLF line ends, and each row is a series name followed by
        // date/value pairs.
        pages.file("sales.txt", "Alpha\t2024-01-15\t3\t2024-05-20\t4\r\nBeta\t2024-03-03\t6\r\n");
        // The date format command comes before loadFile so that the file's dates parse as they
        // load.
        open(14, null, "pcscript", "graph.dateInputFormat(yyyy-MM-dd) graph.loadFile(sales.txt)");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Both dates are parsed in the default time zone. The points run from 15 January to 20
        // May, and the assertions expect the axis to widen to local 1 January and 1 June.
        long jan = day.parse("2024-01-01").getTime(), jun = day.parse("2024-06-01").getTime();
        assertEquals(jan, axis(2).baseX, 1);
        assertEquals(jun, axis(2).stepX, 1);
        Box b = graph.plotBounds;
        List<int[]> ticks = Pages.runs(image, b.bottom() + 4, 0x000000);
        String[] firsts = {"2024-01-01", "2024-02-01", "2024-03-01", "2024-04-01", "2024-05-01", "2024-06-01"};
        assertEquals(firsts.length, ticks.size(), "only the major ticks reach this far down");
        for (int i = 0; i < firsts.length; i++) {
            // Months differ in length, so the expected positions are computed from milliseconds
            // rather than spaced evenly, with 1.5 pixels of tolerance.
            double x = b.left + (double) (day.parse(firsts[i]).getTime() - jan) / (jun - jan) * b.width;
            assertEquals(x, ticks.get(i)[0], 1.5, firsts[i]);
            // The i-th major tick's label from dispatch must equal the date formatted with the
            // graph's MMM pattern.
            assertEquals(new SimpleDateFormat("MMM").format(day.parse(firsts[i])), graph.document.dispatch((short) 1, i, null, null, null, false));
        }
        assertPoint(day.parse("2024-03-03").getTime(), 6, RED);
        assertTrue(Pages.count(image, BLUE) > 100, "Alpha's line");
    }

    @Test
    void aDateThatDoesNotMatchIsSkipped() throws Exception {
        // The middle date, 15.02.2024 with value 5, does not match yyyy-MM-dd and so should leave
        // no marker.
        pages.file("sales.txt", "Alpha\t2024-01-15\t3\t15.02.2024\t5\t2024-05-20\t4\r\n");
        open(15, null, "pcscript", "graph.dateInputFormat(yyyy-MM-dd) graph.loadFile(sales.txt)");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertPoint(day.parse("2024-01-15").getTime(), 3, BLUE);
        assertPoint(day.parse("2024-05-20").getTime(), 4, BLUE);
        // Java evaluates the left operand first, so image is counted before legendOnly()
        // overwrites it. Subtracting the legend's blue leaves only the plot's markers.
        assertEquals(2 * 49, Pages.count(image, BLUE) - Pages.count(legendOnly(), BLUE), 10, "two markers");
    }

    /** The same page without its plot's points: what the legend alone draws in blue. */
    BufferedImage legendOnly() throws Exception {
        // The current page is closed, and sales.txt is rewritten with Alpha but no points.
        // Reopening then replaces the image and graph fields.
        pages.close();
        pages.file("sales.txt", "Alpha\r\n");
        open(15, null, "pcscript", "graph.dateInputFormat(yyyy-MM-dd) graph.loadFile(sales.txt)");
        return image;
    }
}
