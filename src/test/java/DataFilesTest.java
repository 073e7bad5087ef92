/*
 * Checks where a graph's data comes from: data files named in the appearance file, loadFile calls
 * in the script, and categories and series set by the script. Every test opens the same graph
 * through open, which has three inline series over three categories and takes whatever files or
 * script it is given. The test then counts the bars of each series' colour. The constructor writes
 * a.txt and b.txt into each test's Pages before anything is opened.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Data from the appearance file's data files, from loadFile and from the script. */
class DataFilesTest {
    static final int BLUE = 0x0000ff, RED = 0xff0000, GREEN = 0x00aa00;
    final Pages pages = new Pages();

    DataFilesTest() throws Exception {
        // a.txt holds a header row of two categories and one row, North. b.txt holds only a South
        // row with LF line endings and no header.
        pages.file("a.txt", "\tQ1\tQ2\r\nNorth\t10\t20\r\n");
        pages.file("b.txt", "South\t30\t15\n");
    }

    @AfterEach
    void close() {
        pages.close();
    }

    /** A graph with three series and three categories of its own, and the given data files. */
    BufferedImage open(String script, String... files) throws Exception {
        AppearanceFile.Graph g = new AppearanceFile.Graph();
        // West is the third series. A GREEN count of 0 shows that the inline rows are gone.
        g.data = new String[][] {{"", "Q1", "Q2", "Q3"}, {"North", "1", "2", "3"}, {"South", "3", "2", "1"}, {"West", "2", "2", "2"}};
        g.files.addAll(java.util.List.of(files));
        AppearanceFile f = new AppearanceFile();
        f.graph(1, 10, 10, 380, 280, g);
        // The assertion shows the chart's message when loading fails.
        assertTrue((script == null ? pages.open(f) : pages.open(f, "pcscript", script)).loaded, pages.chart.message);
        return pages.paint();
    }

    @Test
    void theAppearanceFilesDataFilesFollowEachOtherByRow() throws Exception {
        BufferedImage image = open(null, "a.txt", "b.txt");
        // a.txt followed by b.txt gives two rows, North and South, each with a bar in Q1 and Q2.
        assertEquals(2, pages.bars(image, BLUE));
        assertEquals(2, pages.bars(image, RED));
        assertEquals(0, pages.bars(image, GREEN));
    }

    @Test
    void loadFileReplacesTheDataSet() throws Exception {
        BufferedImage image = open("graph.loadFile(a.txt)");
        assertEquals(2, pages.bars(image, BLUE));
        assertEquals(0, pages.bars(image, RED) + pages.bars(image, GREEN), "the old rows are gone");
        pages.close();
        // The header cell holds 300 characters, more than the 255 a cell keeps.
        pages.file("long.txt", "\t" + "Q".repeat(300) + "\r\nNorth\t10\r\n");
        open("graph.loadFile(long.txt)");
        assertEquals("Q".repeat(255), pages.graph().sheet.getHeadText(1, true), "a cell keeps 255 characters");
    }

    @Test
    void loadFileWithMoreAppendsRowsOrColumns() throws Exception {
        // With more, b.txt's South row joins a.txt's North row instead of replacing it.
        BufferedImage image = open("graph.loadFile(a.txt) graph.loadFile(b.txt,more)");
        assertEquals(2, pages.bars(image, BLUE));
        assertEquals(2, pages.bars(image, RED));
        pages.close();
        pages.file("c.txt", "Q3\r\n30\r\n");
        // After appendByRow(false), c.txt's single column adds Q3 to a.txt's two categories,
        // giving North a third bar.
        image = open("graph.appendByRow(false) graph.loadFile(a.txt) graph.loadFile(c.txt,more)");
        assertEquals(3, pages.bars(image, BLUE), "c.txt adds a category");
    }

    @Test
    void seriesFollowTheCategoriesRow() throws Exception {
        BufferedImage image = open("graph.categories(A,B) graph.series(S1,1,2) graph.series(S2,4,5)");
        assertEquals(2, pages.bars(image, BLUE));
        assertEquals(2, pages.bars(image, RED));
        assertEquals("A", pages.graph().sheet.getHeadText(1, true));
        // getHeadText(1, true) reads the first category name, and getTailText(2, true) reads the
        // second series name, S2.
        assertEquals("S2", pages.graph().sheet.getTailText(2, true));
    }
}
