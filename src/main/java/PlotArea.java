/*
 * Lays out and draws a grid of coloured item swatches, each with a text label below it. readHeader
 * loads the settings and marks the area dirty. While dirty, layout resizes the CurveShape chain
 * rooted at rootItem to the item count, measures every label through the shared cells field, and
 * divides bounds into columns and rows. drawItems copies colour and size from the chart's series
 * chain onto each item and sends swatch then label the given command at its grid position. layout
 * must run first, because drawItems reads the counts and sizes it sets.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class PlotArea {
    public boolean dirty;
    public Box bounds;
    ReportField cells;
    /**
     * Items shown: the chart's categoryCount, or 1 for chart types 10 and 11.
     */
    int itemCount;
    CurveShape rootItem;
    /**
     * Length of the CurveShape chain from rootItem; 1 at first, matching the lone root item.
     */
    int lastCount;
    /**
     * Horizontal slot per item: the measured label width, raised to gap + 1 when the swatch is at
     * least as wide.
     */
    int labelHeight;
    /**
     * Vertical size of one band: label height plus padding plus 7.
     */
    int columnWidth;
    int columns;
    int rows;
    boolean suppressed;
    short padding;
    short gap;
    boolean enabled;
    byte fontSize;
    boolean truncateLabels;
    byte labelLength;

    public PlotArea() {
        this.bounds = new Box();
        this.cells = new ReportField();
        this.rootItem = new CurveShape(1, 1.0F);
    }

    /**
     * Field order must match the stream exactly; 16 trailing bytes are skipped. Setting dirty
     * forces the next layout to recompute.
     */
    public void readHeader(byte version, DataInputStream in) throws IOException {
        this.suppressed = in.readBoolean();
        this.padding = in.readShort();
        this.gap = in.readShort();
        this.enabled = in.readBoolean();
        this.fontSize = in.readByte();
        this.truncateLabels = in.readBoolean();
        this.labelLength = in.readByte();
        PopChart.skipFully(in, 16L);
        this.dirty = true;
        this.lastCount = 1;
    }

    public void readCells(byte a, DataInputStream in, byte b, byte c, short d) throws IOException {
        this.cells.read(a, in, b, c, d);
    }

    public void draw(ChartRenderer chart) {
        drawItems(chart, (byte) 0);
    }

    public Box layout(ChartRenderer chart) {
        int i = 1;
        this.itemCount = chart.categoryCount;
        if (chart.chartType == 10 || chart.chartType == 11) {
            this.itemCount = 1;
        }
        // Layout runs once per dirty flag and returns null otherwise, which tells the caller
        // nothing changed.
        if (this.dirty) {
            this.dirty = false;
            // Only a change in count touches the chain, so existing items are reused.
            if (this.itemCount != this.lastCount) {
                this.lastCount = this.itemCount;
                // grow or cut the item chain to the new count
                CurveShape tail = this.rootItem;
                for (int j = this.itemCount; j > 0; --j) {
                    if (j == 1) {
                        tail.parent = null;
                    } else if (tail.parent == null) {
                        tail.parent = new CurveShape(1, 1.0F);
                    }
                    tail = tail.parent;
                }
            }
            // scratch starts inverted at 8888 and -8888 so the label measurements below, run with
            // command 1 at 0,0, can widen it to their combined extent.
            chart.scratch = new Box();
            final Box extent = chart.scratch;
            extent.top = 8888;
            extent.left = 8888;
            extent.width = (extent.height = -8888);
            // After the chain update lastCount equals itemCount, so every label from 1 is
            // measured.
            while (i <= this.lastCount) {
                this.cells.startX = (this.cells.startY = 0);
                this.cells.stringIndex = (short) i;
                this.cells.handleEvent((byte) 1, chart, false);
                ++i;
            }
            // The 7 here matches the offset drawItems uses to put a label below its swatch.
            this.columnWidth = chart.scratch.bottom() - chart.scratch.top + this.padding + 7;
            this.labelHeight = chart.scratch.right() - chart.scratch.left;
            if (this.gap >= this.labelHeight) {
                this.labelHeight = this.gap + 1;
            }
            // Bands that fit in the height, at least one; each also needs 8 pixels more, so height
            // 100 and band 20 go from 5 through 4 to 3, since 3 times 28 is 84.
            this.columns = this.bounds.height / this.columnWidth;
            if (this.columns == 0) {
                this.columns = 1;
            }
            if (this.columns > 1) {
                do {
                    if (this.columns * 8 + this.columns * this.columnWidth > this.bounds.height) {
                        --this.columns;
                    }
                } while (this.columns * 8 + this.columns * this.columnWidth > this.bounds.height);
            }
            // Never more bands than items.
            if (this.columns > this.itemCount) {
                this.columns = this.itemCount;
            }
            // Items per band, rounded up: 7 items in 3 bands give 3.
            if (this.columns > 1) {
                this.rows = (int) Math.ceil((float) this.itemCount / this.columns);
            } else {
                this.rows = this.itemCount;
            }
            // Width holds rows label slots with 2 pixels between them: 3 slots of 30 need 94.
            int x = this.rows * this.labelHeight + (this.rows - 1) * 2;
            // Height only grows, and at least to one band.
            if (this.bounds.height < this.columnWidth) {
                this.bounds.height = this.columnWidth;
            }
            this.bounds.width = x;
            return this.bounds;
        }
        return null;
    }

    /**
     * Returns true as soon as an item or label handleEvent returns true, which stops the walk;
     * otherwise false.
     */
    public boolean drawItems(ChartRenderer chart, byte b) {
        int i = 1;
        float x = 0.0f;
        float columnStep = 0.0f;
        if (this.itemCount <= 0 || this.suppressed) {
            return false;
        }
        // Label formatting settings are copied onto cells before each pass.
        this.cells.decimalsEnabled = this.truncateLabels;
        this.cells.decimalPlaces = this.labelLength;
        if (this.columns > 1) {
            // x is the band pitch, the spare height spread over the gaps plus one band: height 100
            // with 3 bands of 20 gives 40.
            x = (float) (this.bounds.height - this.columns * this.columnWidth) / (this.columns - 1) + this.columnWidth;
        }
        // Item centres run from half a slot inside the left edge to half a slot inside the right
        // edge, evenly spaced across the rows.
        float startLeft = this.labelHeight / 2 + 1 + this.bounds.left;
        float endLeft = this.bounds.right() - this.labelHeight / 2 - 1;
        if (this.rows > 1) {
            columnStep = (endLeft - startLeft) / (this.rows - 1);
        }
        float top = this.bounds.top;
        for (int column = 1; column <= this.columns; ++column) {
            float left = startLeft;
            // i counts items across all bands and stops after item itemCount, so the last band may
            // be short.
            for (int row = 1; row <= this.rows && i != this.itemCount + 1; ++i, ++row) {
                // Item and series are both found by walking i - 1 parent links from their heads,
                // so seriesHead needs at least itemCount links.
                int j = i;
                CurveShape item = this.rootItem;
                while (j-- > 1) {
                    item = item.parent;
                }
                CurveShape src = chart.seriesHead;
                j = i;
                while (j > 1) {
                    src = src.parent;
                    --j;
                }
                item.color = src.color;
                item.size = src.size;
                item.width = src.width;
                item.index = 0;
                item.colorIndex = (short) i;
                item.box.top = Math.round(top);
                item.box.left = Math.round(left) - this.gap / 2;
                if (chart.xyPlot) {
                    item.kind = 8;
                    item.box.height = this.padding + 4;
                    // For the plot types 7, 8, 14 and 15 the marker is centred on the series line width.
                    item.box.left = Math.round(left) - (int) (item.width / 2.0f) - 1;
                    item.box.width = (int) item.width;
                } else {
                    item.kind = 0;
                    item.box.height = this.padding;
                    item.box.width = this.gap;
                }
                if (item.handleEvent(b, chart, true)) {
                    return true;
                }
                // The label is centred under its swatch, one label row below it.
                this.cells.startX = Math.round(left);
                this.cells.startY = Math.round(top) + this.padding + 7;
                this.cells.stringIndex = (short) i;
                if (chart.xyPlot) {
                    // For the plot types labels are indexed from one lower.
                    --this.cells.stringIndex;
                }
                // The third argument is true only for the final item.
                if (this.cells.handleEvent(b, chart, this.itemCount == i)) {
                    return true;
                }
                left += columnStep;
            }
            top += x;
        }
        return false;
    }
}
