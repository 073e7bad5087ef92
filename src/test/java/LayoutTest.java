/*
 * Checks the appearance file's layout flags and the page-level drawing: scaling from the design
 * size, keeping boxes inside, moving the graph off a text box, the border, the bgcolor parameter,
 * the evaluation banner and printing. Each test builds a file with a two-bar graph, opens it, then
 * paints or prints it and reads pixels at fixed points of the image. Tests that open several files
 * close the pages before each next open.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The file's layout flags, the page's background and printing. */
class LayoutTest {
    static final int BLUE = 0x0000ff, FILL = 0xffffcc, MAGENTA = 0xff00ff, GREEN = 0x00ff00, WHITE = 0xffffff;
    final Pages pages = new Pages();

    LayoutTest() throws Exception {
    }

    @AfterEach
    void close() {
        pages.close();
    }

    static AppearanceFile.Graph graph() {
        AppearanceFile.Graph g = new AppearanceFile.Graph();
        g.data = new String[][] {{"", "Q1", "Q2"}, {"North", "10", "20"}};
        return g;
    }

    @Test
    void aScaledFileStretchesFromItsDesignSizeToTheApplets() throws Exception {
        for (boolean scaled : new boolean[] {false, true}) {
            AppearanceFile f = new AppearanceFile();
            f.scaled = scaled;
            f.designWidth = 200;
            f.designHeight = 150;
            f.graph(1, 5, 5, 190, 140, graph());
            pages.open(f);
            BufferedImage image = pages.paint();
            // Scaled, the 190-wide graph designed for a 200-wide page stretches past x 200 on row
            // 100. Unscaled, no blue lies right of x 200.
            assertEquals(scaled, Pages.row(image, 100, 200, 399, BLUE) > 0, "bars right of the design width when scaled " + scaled);
            pages.close();
        }
    }

    AppearanceFile textOverGraph(boolean keepInside, boolean avoidOverlap) throws Exception {
        AppearanceFile f = new AppearanceFile();
        f.keepInside = keepInside;
        f.avoidOverlap = avoidOverlap;
        f.graph(1, 10, 10, 380, 280, graph());
        AppearanceFile.TextBox t = new AppearanceFile.TextBox();
        t.text = "A title wider than the room left";
        t.resizable = false;
        // The box starts at x 300 and is 200 wide, so it runs past the image's right edge.
        f.textBox(2, 300, 10, 200, 20, 0, t);
        return f;
    }

    @Test
    void keepInsideMovesBoxesEightPixelsInside() throws Exception {
        pages.open(textOverGraph(true, false));
        BufferedImage image = pages.paint();
        // Columns 393 to 399 hold no fill, while columns 300 to 392 hold plenty: the box ends
        // eight pixels inside the right edge.
        assertEquals(0, Pages.row(image, 15, 393, 399, FILL));
        assertTrue(Pages.row(image, 15, 300, 392, FILL) > 50);
    }

    @Test
    void avoidOverlapMovesTheGraphOffTheTextBox() throws Exception {
        for (boolean avoid : new boolean[] {false, true}) {
            pages.open(textOverGraph(false, avoid));
            pages.paint();
            Box text = pages.chart.components.nextSibling.currentBounds;
            // With avoidOverlap, the plot's top must lie at least 8 pixels below the text box's
            // bottom.
            assertEquals(avoid, pages.graph().plotBounds.top >= text.bottom() + 8, "avoidOverlap " + avoid);
            pages.close();
        }
    }

    @Test
    void bgcolorBorderAndTheEvaluationBanner() throws Exception {
        AppearanceFile f = new AppearanceFile();
        f.border = 5;
        f.borderColor = MAGENTA;
        f.evaluation = true;
        f.graph(1, 100, 100, 200, 150, graph());
        pages.open(f, "bgcolor", "00ff00");
        BufferedImage image = pages.paint();
        // Border 5 sets bits 1 and 4, so columns 0 and 2 are magenta and column 1 is not.
        assertTrue(Pages.is(image, 0, 150, MAGENTA) && !Pages.is(image, 1, 150, MAGENTA) && Pages.is(image, 2, 150, MAGENTA),
                "border bits 1 and 4 draw the first and third lines");
        // The point 50,280 lies outside the graph, which spans x 100 to 300 and y 100 to 250, so
        // it shows the bgcolor.
        assertTrue(Pages.is(image, 50, 280, GREEN), "bgcolor");
        // Row 5 must hold over 100 black pixels and some white for the banner.
        assertTrue(Pages.row(image, 5, 0, 399, 0x000000) > 100 && Pages.row(image, 5, 0, 399, WHITE) > 0, "the banner");
        pages.close();
        f = new AppearanceFile();
        f.graph(1, 100, 100, 200, 150, graph());
        pages.open(f, "bgcolor", "00ff00");
        assertEquals(0, Pages.row(pages.paint(), 5, 0, 399, 0x000000), "no banner");
    }

    @Test
    void printingDrawsOnWhiteUnlessTheFileIsWhiteAndShrinksWithTheWorkaround() throws Exception {
        for (boolean white : new boolean[] {false, true}) {
            AppearanceFile f = new AppearanceFile();
            f.whiteBackground = white;
            f.graph(1, 100, 100, 200, 150, graph());
            pages.open(f, "bgcolor", "00ff00");
            assertTrue(Pages.is(pages.paint(), 50, 50, GREEN));
            // A print comes out white unless whiteBackground is set, in which case it keeps the
            // green bgcolor.
            assertEquals(white ? GREEN : WHITE, pages.print().getRGB(50, 50) & 0xffffff);
            assertTrue(Pages.is(pages.paint(), 50, 50, GREEN), "the screen keeps its background");
            pages.close();
        }
        AppearanceFile f = new AppearanceFile();
        f.graph(1, 100, 100, 200, 150, graph());
        pages.open(f, "bgcolor", "00ff00");
        // With setPrintBugWA, the print must be white at 298,223 and Pages.GRAY at 299,100 and
        // 100,224, so the chart covers 299 by 224.
        pages.chart.setPrintBugWA();
        BufferedImage printed = pages.print();
        assertTrue(Pages.is(printed, 298, 223, WHITE) && Pages.is(printed, 299, 100, Pages.GRAY) && Pages.is(printed, 100, 224, Pages.GRAY),
                "drawn at 299 by 224");
    }
}
