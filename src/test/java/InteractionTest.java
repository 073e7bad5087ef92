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
        barTop = bottom - Pages.height(image, bars.get(1)[0] + 2, bottom, BLUE);
        robot.waitForIdle();
        Thread.sleep(300);
    }

    /** Moves the pointer to a point of the applet. */
    void move(int x, int y) throws Exception {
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
        for (int y = barTop - 16; y < barTop; y++) {
            n += Pages.row(screen, y, bars.get(1)[0] - 5, bars.get(1)[1] + 5, 0x000000);
        }
        return n;
    }

    @Test
    void aPopUpLabelShowsWhileThePointerIsOverItsBar() throws Exception {
        open();
        move(200, 5);
        assertEquals(0, labelAboveSecondBar(), "no label before the pointer comes");
        move((bars.get(1)[0] + bars.get(1)[1]) / 2, barTop + 20);
        assertTrue(labelAboveSecondBar() > 5, "the bar's label");
        move(200, 5);
        assertEquals(0, labelAboveSecondBar(), "gone when the pointer leaves");
    }

    String click(int x, int y) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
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

    @Test
    void aClickOnALinkedBarOpensItsPage() throws Exception {
        open("pcscript", "graph.ddEnable(1-2,1,page.html,main)");
        String expected = "showDocument " + new java.net.URL(pages.viewer.documentBase, "page.html") + " main";
        assertEquals(expected, click((bars.get(1)[0] + bars.get(1)[1]) / 2, barTop + 20));
        assertEquals("", click((bars.get(2)[0] + bars.get(2)[1]) / 2, bottom - 5), "the third bar has no link");
        assertEquals("", click(bars.get(1)[0] - 3, 60), "nor has the empty plot");
    }
}
