/*
 * Drives pop-up labels and drill-down links with the pointer. Some tests move the real pointer
 * with a Robot and capture the screen, waiting for idle and then 300 ms after each step before
 * reading. Others call the chart's mouseMove and mouseDown directly. open keeps the blue bar runs,
 * the row above the bottom and the second bar's top in fields for the moves and clicks that
 * follow. A link is recognised by the text it prints, captured by swapping System.out for a
 * buffer.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Pop-up labels and drill-down links, driven by the pointer through the display. */
class InteractionTest {
    static final int BLUE = 0x0000ff;
    final Pages pages = new Pages();
    Robot robot;
    /**
     * These fields are set by open for the later moves and clicks.
     */
    List<int[]> bars;
    int barTop, bottom;

    InteractionTest() throws Exception {
    }

    @AfterEach
    void close() {
        pages.close();
    }

    void open(String... params) throws Exception {
        AppearanceFile.Graph g = new AppearanceFile.Graph();
        g.data = new String[][] {{"", "Q1", "Q2", "Q3"}, {"North", "10", "20", "30"}, {"South", "5", "5", "5"}};
        g.labels = true;
        g.popup = true;
        g.labelPosition = 1;
        AppearanceFile f = new AppearanceFile();
        f.graph(1, 10, 10, 380, 280, g);
        pages.open(f, params);
        robot = new Robot();
        BufferedImage image = pages.paint();
        bottom = pages.graph().plotBounds.bottom() - 2;
        bars = Pages.runs(image, bottom, BLUE);
        // The second bar is measured two pixels in from its left edge. Its top is the bottom row
        // minus that height.
        barTop = bottom - Pages.height(image, bars.get(1)[0] + 2, bottom, BLUE);
        robot.waitForIdle();
        Thread.sleep(300);
    }

    /** Moves the pointer to a point of the applet. */
    void move(int x, int y) throws Exception {
        // Applet coordinates become screen coordinates by adding the chart's on-screen origin.
        Point at = pages.chart.getLocationOnScreen();
        robot.mouseMove(at.x + x, at.y + y);
        robot.waitForIdle();
        Thread.sleep(300);
    }

    /** Black pixels above the second bar, on the screen. */
    int labelAboveSecondBar() {
        Point at = pages.chart.getLocationOnScreen();
        BufferedImage screen = robot.createScreenCapture(new Rectangle(at.x, at.y, 400, 300));
        int n = 0;
        // The search covers the 16 rows just above the second bar, widened by 5 pixels on each
        // side.
        for (int y = barTop - 16; y < barTop; y++) {
            n += Pages.row(screen, y, bars.get(1)[0] - 5, bars.get(1)[1] + 5, 0x000000);
        }
        return n;
    }

    @Test
    void aPopUpLabelShowsWhileThePointerIsOverItsBar() throws Exception {
        open();
        // The point 200,5 lies near the applet's top, away from every bar.
        move(200, 5);
        assertEquals(0, labelAboveSecondBar(), "no label before the pointer comes");
        // The pointer goes 20 pixels below the second bar's top, inside the bar.
        move((bars.get(1)[0] + bars.get(1)[1]) / 2, barTop + 20);
        assertTrue(labelAboveSecondBar() > 5, "the bar's label");
        move(200, 5);
        assertEquals(0, labelAboveSecondBar(), "gone when the pointer leaves");
    }

    String click(int x, int y) throws Exception {
        // System.out is restored in finally, so a failing move or click does not leave later
        // output captured.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once.
        System.setOut(new PrintStream(printed, true));
        try {
            move(x, y);
            robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
            robot.waitForIdle();
            Thread.sleep(300);
        } finally {
            System.setOut(out);
        }
        return printed.toString().trim();
    }

    /** A pixel of the colour whose neighbours have it too, or any pixel of it. */
    static Point pixel(BufferedImage image, int rgb) {
        Point any = null;
        for (int y = 1; y < 299; y++) {
            for (int x = 1; x < 399; x++) {
                if (Pages.is(image, x, y, rgb)) {
                    if (Pages.is(image, x - 1, y, rgb) && Pages.is(image, x + 1, y, rgb) && Pages.is(image, x, y - 1, rgb) && Pages.is(image, x, y + 1, rgb)) {
                        return new Point(x, y);
                    }
                    // The first matching pixel is kept as a fallback when no interior pixel
                    // exists.
                    any = any == null ? new Point(x, y) : any;
                }
            }
        }
        return any;
    }

    /**
     * Calls the chart's handlers directly with a null event, so no Robot or screen is involved. It
     * returns whatever they print.
     */
    String press(int x, int y) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        pages.chart.mouseMove(null, x, y);
        pages.chart.mouseDown(null, x, y);
        System.setOut(out);
        return printed.toString().trim();
    }

    @Test
    void theHitTestFindsSlicesLinesAreasSticksAndPoints() throws Exception {
        String[][] rows = {{"", "Q1", "Q2", "Q3"}, {"North", "10", "20", "30"}, {"South", "30", "5", "20"}};
        String[][] points = {{"Alpha", "1", "3", "2", "5"}, {"Beta", "3", "1", "4", "2"}};
        for (int type : new int[] {9, 5, 4, 10, 7, 8}) {
            AppearanceFile.Graph g = new AppearanceFile.Graph();
            g.type = type;
            // Types 7 and 8 get rows of their own; type 8's rows hold three numbers each.
            g.data = type == 7 ? points : type == 8 ? new String[][] {{"Alpha", "1", "3", "1"}, {"Beta", "3", "1", "4"}} : rows;
            g.markerSize = 2;
            AppearanceFile f = new AppearanceFile();
            f.graph(1, 10, 10, 380, 280, g);
            // Type 10 is linked on series 1 and probed in blue; the other types are linked on
            // series 2 and probed in red.
            int series = type == 10 ? 1 : 2;
            pages.open(f, "bgcolor", "ffffff", "pcscript", "graph.ddEnable(1-3," + series + ",hit.html)");
            Point p = pixel(pages.paint(), type == 10 ? BLUE : 0xff0000);
            assertTrue(press(p.x, p.y).endsWith("hit.html"), "type " + type + " at " + p);
            // The point 398,2 is the top-right corner, where nothing is drawn.
            assertEquals("", press(398, 2), "type " + type + " outside");
            pages.close();
        }
    }

    @Test
    void aClickOnALineOpensTheLinkOfTheCategoryUnderThePointer() throws Exception {
        AppearanceFile.Graph g = new AppearanceFile.Graph();
        g.type = 5;
        g.data = new String[][] {{"", "Q1", "Q2", "Q3"}, {"North", "10", "20", "30"}, {"South", "30", "5", "20"}};
        AppearanceFile f = new AppearanceFile();
        f.graph(1, 10, 10, 380, 280, g);
        pages.open(f, "bgcolor", "ffffff", "pcscript", "graph.ddEnable(1-2,2,hit.html)");
        BufferedImage image = pages.paint();
        // first and last become the leftmost and rightmost columns holding red: the line's ends at
        // Q1 and Q3.
        int first = 399, last = 0;
        for (int x = 1; x < 399; x++) {
            if (Pages.column(image, x, 1, 299, 0xff0000) > 0) {
                first = Math.min(first, x);
                last = x;
            }
        }
        // Only categories 1 to 2 are linked, so the end at Q1 opens hit.html and the end at Q3
        // prints nothing.
        assertTrue(press(first, topOf(image, first)).endsWith("hit.html"), "Q1");
        assertEquals("", press(last, topOf(image, last)), "Q3 is not linked");
    }

    /**
     * Returns the first red row scanning down from y 1. Callers pass only columns known to hold
     * red.
     */
    static int topOf(BufferedImage image, int x) {
        int y = 1;
        while (!Pages.is(image, x, y, 0xff0000)) {
            y++;
        }
        return y;
    }

    @Test
    void aClickOnALinkedBarOpensItsPage() throws Exception {
        open("pcscript", "graph.ddEnable(1-2,1,page.html,main)");
        // The printed text is showDocument, then page.html resolved against the viewer's document
        // base, then the target, main.
        String expected = "showDocument " + new java.net.URL(pages.viewer.documentBase, "page.html") + " main";
        assertEquals(expected, click((bars.get(1)[0] + bars.get(1)[1]) / 2, barTop + 20));
        // The third bar lies outside the linked range 1-2.
        assertEquals("", click((bars.get(2)[0] + bars.get(2)[1]) / 2, bottom - 5), "the third bar has no link");
        // Three pixels left of the second bar, at y 60, lies empty plot.
        assertEquals("", click(bars.get(1)[0] - 3, 60), "nor has the empty plot");
    }
}
