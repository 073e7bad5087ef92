/*
 * Draws each numbered chart type in the viewer and measures its pixels: bars, stacked columns and
 * bars, areas, lines, pies, high-low sticks, combinations and depth. open builds one graph from a
 * type, data and extra settings, paints it, and keeps the image and the ChartRenderer in fields.
 * Every measurement after an open therefore reads the latest drawing. Lengths are counted along
 * rows or columns of one colour and compared with the data through assertProportional. Tests that
 * draw more than once close the pages between drawings.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.function.Consumer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Each chart type of the appearance file, drawn by PopChart in the viewer. */
class GraphTypesTest {
    static final int BLUE = 0x0000ff, RED = 0xff0000, GREEN = 0x00aa00;
    final Pages pages = new Pages();
    /**
     * The image and graph fields are set by open and read by the tests and by slotCentre.
     */
    BufferedImage image;
    ChartRenderer graph;

    GraphTypesTest() throws Exception {
    }

    @AfterEach
    void close() {
        pages.close();
    }

    void open(int type, String[][] data, Consumer<AppearanceFile.Graph> settings) throws Exception {
        AppearanceFile.Graph g = new AppearanceFile.Graph();
        g.type = type;
        g.data = data;
        // The settings run after type and data are set, so a test's lambda can change any field of
        // the graph.
        settings.accept(g);
        AppearanceFile f = new AppearanceFile();
        f.graph(1, 10, 10, 300, 280, g);
        assertTrue(pages.open(f).loaded, pages.chart.message);
        image = pages.paint();
        graph = pages.graph();
    }

    /**
     * Two series over three categories: North is 10, 20, 30 and South is 30, 15, 5.
     */
    static final String[][] TWO = {{"", "Q1", "Q2", "Q3"}, {"North", "10", "20", "30"}, {"South", "30", "15", "5"}};

    /** Lengths proportional to the values, within three pixels. */
    static void assertProportional(int[] values, int[] lengths) {
        // The scale is total length over total value, so no single bar sets it. Values summing 60
        // against lengths summing 240 give 4 pixels per unit.
        double scale = (double) java.util.Arrays.stream(lengths).sum() / java.util.Arrays.stream(values).sum();
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i] * scale, lengths[i], 3, "length " + i);
        }
    }

    int slotCentre(int category) {
        // Categories are numbered from 1, and each centre lies half a slot past the start of its
        // slot. For example, with left 40 and slot 80, category 1 centres at 80 and category 2 at
        // 160.
        return graph.plotBounds.left + Math.round((category - 0.5f) * graph.slotSize);
    }

    @Test
    void horizontalBarsGrowFromTheLeftAxis() throws Exception {
        open(1, TWO, g -> {});
        // This column is two pixels right of the left axis, where every horizontal bar passes.
        int x = graph.plotBounds.left + 2;
        // After rotation, column x becomes row width - 1 - x, so runs finds the bars along that
        // column. Each run gives a bar's vertical span.
        List<int[]> blue = Pages.runs(rotate(image), image.getWidth() - 1 - x, BLUE);
        assertEquals(3, Pages.runs(rotate(image), image.getWidth() - 1 - x, RED).size());
        int[] widths = new int[3];
        for (int i = 0; i < 3; i++) {
            int y = (blue.get(i)[0] + blue.get(i)[1]) / 2;
            // The blue length along the whole row, taken at the bar's middle, is that bar's width.
            widths[i] = Pages.row(image, y, 0, 399, BLUE);
        }
        assertProportional(new int[] {10, 20, 30}, widths);
    }

    /** The image turned a quarter to the left, so its columns become rows. */
    static BufferedImage rotate(BufferedImage image) {
        // Width and height swap, and each pixel x,y moves to y, width - 1 - x.
        BufferedImage r = new BufferedImage(image.getHeight(), image.getWidth(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                r.setRGB(y, image.getWidth() - 1 - x, image.getRGB(x, y));
            }
        }
        return r;
    }

    @Test
    void stackedColumnsPileTheSeriesOnEachOther() throws Exception {
        open(2, TWO, g -> {});
        int bottom = graph.plotBounds.bottom();
        int[] lengths = new int[6];
        for (int i = 0; i < 3; i++) {
            int x = slotCentre(i + 1);
            lengths[i] = Pages.column(image, x, 0, bottom, BLUE);
            lengths[i + 3] = Pages.column(image, x, 0, bottom, RED);
            // Just above the bottom the pixel must be red, and just above the red length it must
            // be blue. South forms the base and North rests on it.
            assertTrue(Pages.is(image, x, bottom - 2, RED) && Pages.is(image, x, bottom - lengths[i + 3] - 2, BLUE), "North stands on South");
        }
        // The lengths hold North's three categories first, then South's three, in the same order
        // as the values.
        assertProportional(new int[] {10, 20, 30, 30, 15, 5}, lengths);
    }

    @Test
    void stackedBarsPileTheSeriesAlongTheValueAxis() throws Exception {
        open(3, TWO, g -> {});
        int[] lengths = new int[6];
        for (int i = 0; i < 3; i++) {
            // Horizontal slots run down from the plot's top, so category i, counted from 0,
            // centres at (i + 0.5) slots below it.
            int y = graph.plotBounds.top + Math.round((i + 0.5f) * graph.slotSize);
            lengths[i] = Pages.row(image, y, 0, 399, BLUE);
            lengths[i + 3] = Pages.row(image, y, 0, 399, RED);
        }
        assertProportional(new int[] {10, 20, 30, 30, 15, 5}, lengths);
    }

    @Test
    void areasStackAtEachCategory() throws Exception {
        open(4, TWO, g -> {});
        int[] lengths = new int[6];
        for (int i = 0; i < 3; i++) {
            // inside the first and last category, where the polygon's edges stand
            int x = slotCentre(i + 1) + 2 - 2 * i;
            // Each column is measured over the whole image height, 0 to 299.
            lengths[i] = Pages.column(image, x, 0, 299, BLUE);
            lengths[i + 3] = Pages.column(image, x, 0, 299, RED);
        }
        assertProportional(new int[] {10, 20, 30, 30, 15, 5}, lengths);
    }

    @Test
    void anEmptyCellBreaksTheLine() throws Exception {
        // North's Q2 cell is empty, so it has no value between 10 and 20.
        open(5, new String[][] {{"", "Q1", "Q2", "Q3", "Q4"}, {"North", "10", "", "20", "30"}}, g -> {});
        int top = graph.plotBounds.top, bottom = graph.plotBounds.bottom();
        // From just past Q1 to just before Q3 there must be no blue anywhere between the plot's
        // top and bottom.
        for (int x = slotCentre(1) + 2; x < slotCentre(3) - 2; x++) {
            assertEquals(0, Pages.column(image, x, top, bottom, BLUE), "no line across the empty cell at x " + x);
        }
        for (int x = slotCentre(3) + 2; x < slotCentre(4) - 2; x++) {
            assertTrue(Pages.column(image, x, top, bottom, BLUE) > 0, "a line from Q3 to Q4 at x " + x);
        }
    }

    static final String[][] PIE = {{"", "Q1"}, {"North", "10"}, {"South", "30"}, {"West", "60"}};

    @Test
    void pieSlicesFollowTheValues() throws Exception {
        open(9, PIE, g -> {});
        Box b = graph.plotBounds;
        // The samples lie a quarter of the plot's height from its centre.
        int cx = b.left + b.width / 2, cy = b.top + b.height / 2, r = b.height / 4;
        // slices run counter-clockwise from the top, the last series first
        int[] colours = {GREEN, RED, BLUE};
        // Angles are degrees counter-clockwise from the positive x axis. West's 60% slice spans
        // 216 degrees from 90, so its middle is 198. South's 30% starts at 306, so its middle is
        // 360. North's 10% starts at 414, so its middle is 432.
        double[] middles = {90 + 0.6 * 180, 90 + 0.6 * 360 + 0.3 * 180, 90 + 0.9 * 360 + 0.1 * 180};
        for (int i = 0; i < 3; i++) {
            double a = Math.toRadians(middles[i]);
            // Image y grows downward, so the sine is subtracted.
            int x = cx + (int) Math.round(Math.cos(a) * r), y = cy - (int) Math.round(Math.sin(a) * r);
            assertTrue(Pages.is(image, x, y, colours[i]), "slice " + i + " at " + x + "," + y);
        }
    }

    @Test
    void pieLabelsShowPercentagesInsideOrOutsideWithLeaderLines() throws Exception {
        for (int position = 0; position <= 2; position++) {
            // The loop variable is copied because the lambda can only capture an effectively final
            // local.
            int labelPosition = position;
            open(9, PIE, g -> {
                g.popup = true;
                g.labels = true;
                g.valueMode = 1;
                g.labelPosition = labelPosition;
            });
            Box b = graph.plotBounds;
            List<Cell> labels = pages.labels();
            // The values total 100, so with valueMode 1 the labels read as their percentages:
            // West, South, then North.
            assertEquals(List.of("60%", "30%", "10%"), labels.stream().map(c -> c.text).toList());
            for (Cell c : labels) {
                // dx and dy measure c.spacing and c.width against the plot centre's x and y. A
                // label counts as inside within half the plot's height.
                double dx = c.spacing - (b.left + b.width / 2.0), dy = c.width - (b.top + b.height / 2.0);
                boolean inside = Math.hypot(dx, dy) < b.height / 2.0;
                assertEquals(labelPosition == 0, inside, "label " + c.text + " at position " + labelPosition);
                // A nonzero minY or maxX is taken as a leader line, expected only at position 2.
                assertEquals(labelPosition == 2, c.minY != 0 || c.maxX != 0, "leader line of " + c.text);
            }
            pages.close();
        }
        // sub-type 6 sets the labels above the pie, with no leader lines
        open(9, PIE, g -> {
            g.popup = true;
            g.labels = true;
            g.labelPosition = 2;
            g.subType = 6;
        });
        assertEquals(3, pages.labels().size());
        for (Cell c : pages.labels()) {
            // Each label's c.width must fall above the plot's top, with minY and maxX both zero.
            assertTrue(c.width < graph.plotBounds.top && c.minY == 0 && c.maxX == 0, "label " + c.text + " above the pie");
        }
    }

    @Test
    void highLowDrawsAStickFromLowToHighWithOpenAndCloseTicks() throws Exception {
        // The rows give each day a high, a low, an open and a close.
        String[][] data = {{"", "Mon", "Tue"}, {"High", "30", "40"}, {"Low", "10", "20"}, {"Open", "15", "25"}, {"Close", "25", "35"}};
        for (int type = 10; type <= 11; type++) {
            open(type, data, g -> {});
            // a row at 25 crosses both sticks
            List<int[]> sticks = Pages.runs(image, graph.plotBounds.top + graph.plotBounds.height * 3 / 8, BLUE);
            // There is one stick per day, Mon and Tue.
            assertEquals(2, sticks.size());
            int[] lengths = new int[2];
            for (int i = 0; i < 2; i++) {
                int x = sticks.get(i)[0];
                lengths[i] = Pages.column(image, x, 0, 299, BLUE);
                // Blue in the columns two pixels left and three pixels right of a stick's first
                // column counts as open and close ticks. Only type 11 must have them.
                boolean ticks = Pages.column(image, x - 2, 0, 299, BLUE) > 0 && Pages.column(image, x + 3, 0, 299, BLUE) > 0;
                assertEquals(type == 11, ticks, "open and close ticks of type " + type);
            }
            // Both days span high minus low, which is 20, so their lengths agree within 2 pixels.
            assertEquals(lengths[0], lengths[1], 2, "both sticks span 20");
            assertTrue(lengths[0] > 50);
            pages.close();
        }
    }

    @Test
    void combinationsDrawTheFirstSeriesAsALineAndTheRestAsBars() throws Exception {
        String[][] data = {{"", "Q1", "Q2"}, {"North", "10", "20"}, {"South", "30", "15"}, {"West", "5", "25"}};
        for (int type = 12; type <= 13; type++) {
            // With offsetCount 1, the assertions expect North drawn as a line and the later series
            // as bars.
            open(type, data, g -> g.offsetCount = 1);
            int bottom = graph.plotBounds.bottom() - 2;
            assertEquals(0, Pages.runs(image, bottom, BLUE).size(), "North is no bar");
            assertTrue(Pages.count(image, BLUE) > 50, "North is a line");
            // In type 12 South stands on the axis with two bars. In type 13 no South bar reaches
            // the bottom row.
            assertEquals(type == 12 ? 2 : 0, Pages.runs(image, bottom, RED).size(), "South's bars stand on the axis unless stacked");
            assertEquals(2, Pages.runs(image, bottom, GREEN).size(), "West's bars stand on the axis");
            pages.close();
        }
    }

    @Test
    void depthDrawsTheSidesOfTheBarsDarker() throws Exception {
        // The darker shade of blue is masked to 24 bits so it can be compared with the image's
        // pixels.
        int side = new java.awt.Color(BLUE).darker().getRGB() & 0xffffff;
        open(0, TWO, g -> {});
        assertEquals(0, Pages.count(image, side));
        pages.close();
        open(0, TWO, g -> g.depth = true);
        assertTrue(Pages.count(image, side) > 100);
        // With depth on, the renderer's offsetX must also be nonzero.
        assertFalse(graph.offsetX == 0);
    }
}
