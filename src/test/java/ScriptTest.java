/*
 * Exercises pcscript commands, both in the page's pcscript param and as live calls on the applet,
 * and checks their effect on painted bars, colours, renderer state and the chart's message. file()
 * builds a graph with three categories and two series, plus a text box reading Sales. open() loads
 * it with a script and paints it. Bar counts come from Pages.bars, which counts runs of a colour
 * just above the first graph's plot bottom. Tests that open a second page close the first one
 * beforehand.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The page's script commands, in the pcscript param and in live calls. */
class ScriptTest {
    /**
     * BLUE is the first series' colour and RED the second's: North and South unless filters remove
     * North.
     */
    static final int BLUE = 0x0000ff, RED = 0xff0000, GREEN = 0x00aa00;
    final Pages pages = new Pages();

    ScriptTest() throws Exception {
    }

    @AfterEach
    void close() {
        pages.close();
    }

    /**
     * type picks the chart: 0 gives bars, 9 a pie and 12 a combination, as the tests below use
     * them. The data is North 10, 20, 30 and South 30, 15, 5 over categories Q1 to Q3.
     */
    static AppearanceFile file(int type) throws Exception {
        AppearanceFile.Graph g = new AppearanceFile.Graph();
        g.type = type;
        g.data = new String[][] {{"", "Q1", "Q2", "Q3"}, {"North", "10", "20", "30"}, {"South", "30", "15", "5"}};
        AppearanceFile f = new AppearanceFile();
        f.graph(1, 10, 10, 300, 280, g);
        AppearanceFile.TextBox t = new AppearanceFile.TextBox();
        t.text = "Sales";
        f.textBox(2, 320, 10, 70, 20, 0, t);
        return f;
    }

    BufferedImage open(String script) throws Exception {
        pages.open(file(0), "pcscript", script);
        return pages.paint();
    }

    @Test
    void filtersHideCategoriesAndSeriesByIndexAndRange() throws Exception {
        // Hiding one of the three categories leaves two North bars.
        BufferedImage image = open("graph.filterCategory(true,2)");
        assertEquals(2, pages.bars(image, BLUE));
        pages.close();
        // The range 1-2 hides two categories, leaving one. Hiding series 2, South, removes all
        // red.
        image = open("graph.filterCategory(true,1-2) graph.filterSeries(true,2)");
        assertEquals(1, pages.bars(image, BLUE));
        assertEquals(0, pages.bars(image, RED));
    }

    @Test
    void transposedSwapsSeriesAndCategories() throws Exception {
        // Transposed, the data becomes three series over the two categories North and South, so
        // each series colour stands in two bars.
        BufferedImage image = open("graph.transposed(true)");
        assertEquals(2, pages.bars(image, BLUE));
        assertEquals(2, pages.bars(image, GREEN));
    }

    @Test
    void targetCategoryPicksThePiesColumn() throws Exception {
        AppearanceFile f = file(9);
        // Category 3, Q3, gives a pie total of North 30 + South 5 = 35.
        pages.open(f, "pcscript", "graph.targetCategory(3)");
        ChartRenderer graph = pages.graph();
        assertEquals(35, graph.totalValue, 0.001);
        pages.paint();
        assertEquals(309, graph.seriesAt(1).originY, 1, "North takes 30 of 35");
    }

    @Test
    void numberOfLinesSetsHowManySeriesACombinationDrawsAsLines() throws Exception {
        // With two series drawn as lines and only two series present, no bars are left.
        pages.open(file(12), "pcscript", "graph.numberOfLines(2)");
        BufferedImage image = pages.paint();
        assertEquals(0, pages.bars(image, BLUE) + pages.bars(image, RED));
        assertTrue(Pages.count(image, RED) > 30, "South is a line");
    }

    @Test
    void setScaleFixesTheValueAxis() throws Exception {
        // The value axis is fixed with 0 at the bottom and 100 at the top. The third blue run is
        // North's Q3 bar at 30, so it should reach 30% of the plot height.
        BufferedImage image = open("graph.setScale(x,fixed,100,0,4)");
        ChartRenderer graph = pages.graph();
        int x = Pages.runs(image, graph.plotBounds.bottom() - 2, BLUE).get(2)[0] + 1;
        assertEquals(graph.plotBounds.height * 0.3, Pages.height(image, x, graph.plotBounds.bottom() - 1, BLUE), 3);
    }

    @Test
    void setTextChangesATextBox() throws Exception {
        open("textbox.setText(Sales and costs)");
        // nextSibling of the first component is the text box, and lines[0] is its first line.
        assertEquals("Sales and costs", pages.chart.components.nextSibling.content.lines[0]);
    }

    @Test
    void paramDelimiterChangesTheArgumentSeparator() throws Exception {
        // After paramDelimiter(|), the later commands split their arguments at |, so
        // filterCategory(true|1) hides category 1 and leaves one bar.
        BufferedImage image = open("main.paramDelimiter(|) graph.categories(A|B) graph.series(S|1|2) graph.filterCategory(true|1)");
        assertEquals(1, pages.bars(image, BLUE));
    }

    @Test
    void storedCommandsRunWhenExecuted() throws Exception {
        // Commands between beginstore(1) and endstore() are recorded under 1 rather than run, so
        // South keeps its three red bars.
        BufferedImage image = open("main.beginstore(1) graph.filterSeries(true,1) main.endstore()");
        assertEquals(3, pages.bars(image, RED), "stored, not run");
        // Running the stored filter hides North.
        pages.chart.pcscript("main.execute(1)");
        // South, the only series left, takes the first colour
        assertEquals(0, pages.bars(pages.paint(), RED));
    }

    @Test
    void hideAndShowAComponent() throws Exception {
        // Hiding the graph leaves not one blue pixel.
        assertEquals(0, Pages.count(open("graph.hide()"), BLUE));
        pages.chart.pcscript("graph.show()");
        assertTrue(Pages.count(pages.paint(), BLUE) > 0);
    }

    @Test
    void messageShowsInsteadOfTheGraph() throws Exception {
        // The parentheses and comma inside the argument must come through whole as the message
        // text.
        BufferedImage image = open("main.message(No data (North, South) yet)");
        assertEquals(0, Pages.count(image, BLUE));
        assertEquals("No data (North, South) yet", pages.chart.message);
        // The message's black text replaces the blue bars.
        assertTrue(Pages.count(image, 0x000000) > 100);
    }

    @Test
    void newAPFileLoadsAnotherAppearanceFile() throws Exception {
        // The other file has a single series, East, coloured GREEN, so after newAPFile there are
        // no blue pixels and exactly one green bar.
        AppearanceFile other = new AppearanceFile();
        AppearanceFile.Graph g = new AppearanceFile.Graph();
        g.data = new String[][] {{"", "Q1"}, {"East", "10"}};
        g.colors = new int[] {GREEN};
        other.graph(1, 10, 10, 300, 280, g);
        other.write(new File(pages.dir, "other.pac"));
        BufferedImage image = open("main.newAPFile(other.pac)");
        assertEquals(0, Pages.count(image, BLUE));
        assertEquals(1, pages.bars(image, GREEN));
    }

    @Test
    void aMisspeltCommandOrComponentShowsTheError() throws Exception {
        // The first script misspells the command and the second the component. Both must give the
        // same error prefix.
        for (String script : new String[] {"graph.seriez(S,1)", "grahp.series(S,1)"}) {
            BufferedImage image = open(script);
            assertTrue(pages.chart.message.startsWith("ERROR: bad pcscript - "), pages.chart.message);
            assertEquals(0, Pages.count(image, BLUE));
            pages.close();
        }
    }

    @Test
    void thePagesLiveCallsRunAfterLoading() throws Exception {
        // The script param leaves series 1 shown. The live pcscript call then hides North, so
        // South turns blue and no red bars remain.
        open("graph.filterSeries(false,1)");
        pages.chart.pcscript("graph.filterSeries(true,1)");
        assertEquals(0, pages.bars(pages.paint(), RED));
        // play(null, ...) runs the script as pcscript does. Showing North again brings back
        // South's three red bars, and no error flag is raised.
        pages.chart.play(null, "graph.filterSeries(false,1)");
        assertEquals(3, pages.bars(pages.paint(), RED));
        assertFalse(pages.chart.showError);
    }
}
