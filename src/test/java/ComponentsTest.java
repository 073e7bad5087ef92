/*
 * Checks legends, text boxes and links between graphs by painting appearance files and locating
 * pixels of known colours. extent returns the bounding box of a colour within an area. The tests
 * use it to find a legend swatch or a text box's fill, then look for black text below or inside
 * it. The text box tests also read the wrapped lines kept by the content component. The link test
 * opens two graphs, one joined to the other through a link key, and counts bars across both.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Legends, text boxes and links between graphs. */
class ComponentsTest {
    /**
     * These are the colours the checks look for: FILL as a text box's background, BLACK as text,
     * and BLUE and RED as the two series.
     */
    static final int FILL = 0xffffcc, BLACK = 0x000000, BLUE = 0x0000ff, RED = 0xff0000;
    final Pages pages = new Pages();

    ComponentsTest() throws Exception {
    }

    @AfterEach
    void close() {
        pages.close();
    }

    /**
     * The first row names the columns after an empty corner cell, and each later row starts with
     * its own name.
     */
    static AppearanceFile.Graph graph(String[][] data) {
        AppearanceFile.Graph g = new AppearanceFile.Graph();
        g.data = data;
        return g;
    }

    /** The smallest rectangle holding every pixel of the colour inside the area. */
    static Rectangle extent(BufferedImage image, Rectangle area, int rgb) {
        // r starts as null, so an area with no pixel of the colour yields null rather than an
        // empty rectangle.
        Rectangle r = null;
        for (int y = area.y; y < area.y + area.height; y++) {
            for (int x = area.x; x < area.x + area.width; x++) {
                if (Pages.is(image, x, y, rgb)) {
                    // Each matching pixel grows the rectangle by union with a 1 by 1 rectangle at
                    // that point.
                    r = r == null ? new Rectangle(x, y, 1, 1) : r.union(new Rectangle(x, y, 1, 1));
                }
            }
        }
        return r;
    }

    @Test
    void legendLabelsStandUnderTheirSwatches() throws Exception {
        AppearanceFile f = new AppearanceFile();
        f.graph(1, 10, 10, 250, 280, graph(new String[][] {{"", "Q1"}, {"North", "10"}, {"South", "20"}}));
        f.legend(1, 280, 100, 110, 60, 0);
        pages.open(f);
        BufferedImage image = pages.paint();
        // The search area spans x 270 to 399 over the full height. It holds the legend at x 280
        // but none of the graph, which ends at x 260.
        Rectangle legend = new Rectangle(270, 0, 130, 300);
        for (int colour : new int[] {BLUE, RED}) {
            Rectangle swatch = extent(image, legend, colour);
            // The label is sought in a 20-pixel strip right under the swatch, widened by 10 pixels
            // on each side so a label wider than the swatch is still found.
            Rectangle below = new Rectangle(swatch.x - 10, swatch.y + swatch.height, swatch.width + 20, 20);
            Rectangle label = extent(image, below, BLACK);
            // The label's centre and the swatch's centre must agree within 6 pixels across.
            assertTrue(label != null && Math.abs(label.getCenterX() - swatch.getCenterX()) < 6, "label under the swatch at " + swatch);
        }
    }

    /**
     * Opens a single text box placed at 60,100 and sized 120 by 20, paints it and returns the
     * bounds of its fill. Before returning, it checks that the box holds text and that every black
     * pixel on the page lies within the fill, give or take two pixels.
     */
    Rectangle textBox(AppearanceFile.TextBox t) throws Exception {
        AppearanceFile f = new AppearanceFile();
        f.textBox(2, 60, 100, 120, 20, 0, t);
        pages.open(f);
        BufferedImage image = pages.paint();
        Rectangle box = extent(image, new Rectangle(0, 0, 400, 300), FILL);
        // The search is inset by 2 pixels on each side, so the box's edge is not taken as text.
        Rectangle text = extent(image, new Rectangle(box.x + 2, box.y + 2, box.width - 4, box.height - 4), BLACK);
        Rectangle all = extent(image, new Rectangle(0, 0, 400, 300), BLACK);
        assertTrue(text != null && box.contains(all.x + 1, all.y + 1) && all.width <= box.width + 2 && all.height <= box.height + 2,
                "the text " + all + " lies inside the box " + box);
        return box;
    }

    @Test
    void aTextBoxWrapsItsTextToItsWidthAndGrowsDown() throws Exception {
        AppearanceFile.TextBox t = new AppearanceFile.TextBox();
        t.text = "Quarterly sales of the three regions in thousands";
        t.resizable = false;
        Rectangle box = textBox(t);
        assertTrue(box.x >= 60 && box.x <= 62 && box.y >= 100 && box.y <= 102, "the box stays at its place: " + box);
        assertTrue(box.width <= 120, "the box keeps its width: " + box);
        // The box must be taller than three lines of 14 pixels, so the text has wrapped onto more
        // lines than that.
        assertTrue(box.height > 3 * 14, "the box grows to hold the wrapped lines: " + box);
    }

    @Test
    void aVerticalTextBoxSetsOneCharacterALine() throws Exception {
        AppearanceFile.TextBox t = new AppearanceFile.TextBox();
        t.text = "ABCDEF";
        t.noWrap = true;
        Rectangle box = textBox(t);
        // Six characters, one per line, need a box more than 60 pixels tall but under 30 wide.
        assertTrue(box.width < 30 && box.height > 6 * 10, "a narrow tall box: " + box);
    }

    @Test
    void aNarrowTextBoxSetsAWordOrACharacterALine() throws Exception {
        AppearanceFile.TextBox t = new AppearanceFile.TextBox();
        // This gives 70 words "ab" joined by single spaces.
        t.text = "ab ".repeat(70).trim();
        t.maxHeight = 24;
        AppearanceFile f = new AppearanceFile();
        f.textBox(2, 60, 0, 120, 20, 0, t);
        pages.open(f);
        pages.paint();
        // The lines array is longer than the number of lines. Entries past the last line are null,
        // which is why lines[70] can be read.
        String[] lines = pages.chart.components.content.lines;
        // Each of the 70 words is expected on a line of its own, from lines[0] to lines[69].
        assertEquals(List.of("ab", "ab"), List.of(lines[0], lines[69]));
        assertEquals(null, lines[70]);
        pages.close();
        t.text = "AB C";
        t.resizable = false;
        f = new AppearanceFile();
        // The second box is 6 pixels wide, narrower than one character, so "AB" must be split
        // letter by letter.
        f.textBox(2, 60, 0, 6, 20, 0, t);
        pages.open(f);
        pages.paint();
        lines = pages.chart.components.content.lines;
        assertEquals(List.of("A", "B", "C"), List.of(lines[0], lines[1], lines[2]), "narrower than a character");
    }

    @Test
    void aLinkMakesAGraphFollowTheOthersData() throws Exception {
        AppearanceFile f = new AppearanceFile();
        f.name("first");
        f.graph(1, 0, 0, 200, 300, graph(new String[][] {{"", "Q1", "Q2"}, {"North", "10", "20"}}));
        AppearanceFile.Graph follower = graph(null);
        // The follower has no data of its own. Key 5 ties it to the link made below by f.link(5,
        // 1, 2).
        follower.linkKeys.add(5);
        f.name("second");
        f.graph(2, 200, 0, 200, 300, follower);
        f.link(5, 1, 2);
        // The script sets only first's data, so the second graph's bars can come only through the
        // link.
        pages.open(f, "pcscript", "first.categories(A,B,C) first.series(S,10,20,30)");
        BufferedImage image = pages.paint();
        // nextSibling is the second graph's component. Both graphs start at y 0 and are 300 high,
        // so one row crosses the bars of both.
        int y = ((ChartRenderer) pages.chart.components.nextSibling.content).plotBounds.bottom() - 2;
        List<int[]> bars = Pages.runs(image, y, BLUE);
        assertEquals(6, bars.size(), "three bars in each graph");
        // The fourth run starts right of x 200, where the second graph begins, so the last three
        // bars are its own.
        assertTrue(bars.get(3)[0] > 200);
    }
}
