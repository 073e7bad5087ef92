/*
 * Builds appearance-file bytes for tests and for the example. Each call to name, link, graph,
 * legend or textBox appends one top-level chunk to chunks, in call order. bytes() then wraps them
 * between the file header and a closing type-1999 record. Every chunk and nested sub-record shares
 * one 7-byte header: a short type, a level byte and an int body length. A graph's body is a run of
 * such sub-records that graphBytes builds from a Graph and closes with type 999. Strings are
 * written as UTF-16 characters with no length prefix of their own.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes appearance files in the byte layout that PopChart.readAppearance, ChartRenderer.load,
 * ChartBase.load, AxisSeries.read, ReportField.read and PlotArea.readHeader read.
 */
class AppearanceFile {
    boolean whiteBackground, scaled, keepInside, evaluation, avoidOverlap;
    /**
     * The design size defaults to 400 by 300 and goes out through writeShort, so only the low 16
     * bits of each value are kept.
     */
    int border, borderColor, designWidth = 400, designHeight = 300;
    /**
     * bytes() copies this after the header, so every chunk must be added before bytes() is called.
     */
    final ByteArrayOutputStream chunks = new ByteArrayOutputStream();

    /** One graph component: chart parameters, axes, legend header, series styles and cells. */
    static class Graph {
        /**
         * type decides in graphBytes which axes and labels are written: 7, 8, 14 and 15 are plots,
         * 1 and 3 are horizontal, 9 gets no axes, and 12 and 13 get a third axis.
         */
        int type, seriesIndex = 1, labelPosition, valueMode, numberStyle, subType, offsetCount;
        boolean depth, cumulative, popup, labels, showValues, collapseSingle, columnMajor;
        /**
         * Sets the trailing flag of the second axis only; the first axis is always written
         * trailing.
         */
        boolean trailing = true;
        float scaleX = 0.15f, scaleY = 0.15f, barSpacing = 0.2f, spanRatio = 0.8f, insetRatio = 0.5f, barWidthRatio = 0.6f;
        /**
         * One series-style record per entry, numbered from 1, so the array's length sets how many
         * series get styles.
         */
        int[] colors = {0x0000ff, 0xff0000, 0x00aa00, 0xffaa00};
        /**
         * Rows of cell text; entry [r][c] becomes the cell at column c + 1, row r + 1.
         */
        String[][] data;
        /**
         * Written as sub-record 18 only when set.
         */
        String datePattern;
        /**
         * Each file name becomes a type-2 source entry followed by a sub-record 12 holding the
         * name.
         */
        List<String> files = new ArrayList<>();
        List<Integer> linkKeys = new ArrayList<>();
        /**
         * Applied to every series style alike.
         */
        int seriesWidth = 1, markerSize;
    }

    /** One text box: ChartBase's fields. */
    static class TextBox {
        String text = "";
        boolean resizable = true, autoHeight, bordered, noWrap;
        /**
         * pad is written four times, once for each of the four padding shorts.
         */
        int borderStyle = 1, maxHeight = 200, pad = 3, shadow, fontSize = 12;
        int fill = 0xffffcc, textColor = 0x000000, borderColor = 0x000000, shadowColor = 0x808080;
    }

    /**
     * A new DataOutputStream per call is enough because DataOutputStream does no buffering and
     * writes straight through to chunks.
     */
    void chunk(int type, byte[] body) throws IOException {
        DataOutputStream out = new DataOutputStream(chunks);
        out.writeShort(type);
        out.writeByte(0);
        out.writeInt(body.length);
        out.write(body);
    }

    /**
     * Two big-endian bytes per char and no length prefix: "ab" becomes 4 bytes, its length carried
     * by the enclosing record's header.
     */
    static byte[] chars(String s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeChars(s);
        return b.toByteArray();
    }

    void name(String s) throws IOException {
        // A type-1241 body is just the name's characters.
        chunk(1241, chars(s));
    }

    /**
     * A type-1240 body is three shorts, 6 bytes.
     */
    void link(int index, int from, int to) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(index);
        o.writeShort(from);
        o.writeShort(to);
        chunk(1240, b.toByteArray());
    }

    /**
     * A type-1236 body has 24 fixed bytes (a zero int, kind, id, four int bounds, align), then the
     * kind's content; the callers use kind 0 for graphs, 1 for legends and 2 for text boxes.
     */
    void component(int kind, int id, int left, int top, int width, int height, int align, byte[] content) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeInt(0);
        o.writeByte(kind);
        o.writeShort(id);
        o.writeInt(left);
        o.writeInt(top);
        o.writeInt(width);
        o.writeInt(height);
        o.writeByte(align);
        o.write(content);
        chunk(1236, b.toByteArray());
    }

    void graph(int id, int left, int top, int width, int height, Graph g) throws IOException {
        component(0, id, left, top, width, height, 0, graphBytes(g));
    }

    void legend(int id, int left, int top, int width, int height, int align) throws IOException {
        // A legend has no content after the fixed bytes.
        component(1, id, left, top, width, height, align, new byte[0]);
    }

    void textBox(int id, int left, int top, int width, int height, int align, TextBox t) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(0);
        o.writeByte(0);
        o.writeInt(0);
        o.writeBoolean(t.resizable);
        o.writeBoolean(t.autoHeight);
        o.writeBoolean(false);
        o.writeBoolean(t.bordered);
        o.writeByte(0);
        o.writeByte(0);
        o.writeByte(t.borderStyle);
        o.writeShort(t.maxHeight);
        for (int i = 0; i < 4; i++) {
            o.writeShort(t.pad);
        }
        o.writeShort(t.shadow);
        o.writeBoolean(t.noWrap);
        o.write(new byte[3]);
        o.writeInt(t.fill);
        o.writeInt(t.textColor);
        o.writeInt(t.borderColor);
        o.writeInt(t.shadowColor);
        o.write(new byte[16]);
        font(o, t.fontSize);
        o.writeShort(0);
        o.writeByte(0);
        // The text's byte count, two per char, comes before the characters: "Hi" gives 4, then 4
        // bytes.
        o.writeInt(t.text.length() * 2);
        o.writeChars(t.text);
        component(2, id, left, top, width, height, align, b.toByteArray());
    }

    /** Helvetica plain in the given size: Cell's type, value (the AWT style) and style (family). */
    static void font(DataOutputStream o, int size) throws IOException {
        o.writeShort(size);
        o.writeInt(0);
        o.writeShort(1);
    }

    /**
     * Same 7-byte header as chunk, written into any stream with a chosen level.
     */
    static void sub(DataOutputStream o, int type, int level, byte[] body) throws IOException {
        o.writeShort(type);
        o.writeByte(level);
        o.writeInt(body.length);
        o.write(body);
    }

    static byte[] field(boolean hidden, int align, int color, int size) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // 14 bytes: hidden, align, colour, then the 8-byte font.
        o.writeBoolean(hidden);
        o.writeByte(align);
        o.writeInt(color);
        font(o, size);
        return b.toByteArray();
    }

    /** Chunk 6: the label field of a subject (2 series, 3 centre label, 4 legend, else an axis kind). */
    static void label(DataOutputStream o, int source, int role, int id, byte[] field) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // For axis labels the source byte is the axis mode and the role byte the axis kind, so
        // each label matches an axis written before it.
        d.writeByte(source);
        d.writeByte(0);
        d.writeByte(role);
        d.writeShort(id);
        d.write(field);
        sub(o, 6, 0, b.toByteArray());
    }

    /** Chunk 5: an axis of the given mode (0 values, 1 categories) and kind (2 horizontal, 1 left, 3 right). */
    static void axis(DataOutputStream o, int mode, boolean suppressed, int kind, boolean grid, boolean trailing, boolean time) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(mode);
        d.writeBoolean(suppressed);
        d.writeByte(kind);
        d.writeBoolean(false);      // showBorder
        d.writeBoolean(trailing);
        d.writeByte(0);             // align
        d.writeByte(0);             // side
        d.writeByte(4);             // size
        d.writeByte(3);             // spacing
        d.writeBoolean(true);       // hasHeader
        d.writeBoolean(false);      // hasSpecial
        d.writeBoolean(true);       // allowWide
        d.writeBoolean(false);      // forceOne
        d.writeBoolean(false);      // autoStep
        d.writeByte(0);             // shadowStyle
        d.writeBoolean(false);      // decimalsEnabled
        d.writeByte(0);             // decimalPlaces
        d.writeBoolean(false);      // fitPage
        d.writeBoolean(false);      // fitLimit
        d.writeShort(1);            // startIndex
        d.writeShort(1);            // stepSize
        d.writeBoolean(true);       // autoRange
        d.writeShort(5);            // minSize
        d.writeShort(0);            // maxSize
        d.writeDouble(0);
        d.writeDouble(10);
        d.writeByte(0);
        d.writeBoolean(false);
        d.writeByte(0);
        d.writeBoolean(false);
        d.writeShort(5);            // cellCount
        d.writeShort(time ? 0 : 1); // rowCount: a time axis asks the plot module for its minor ticks
        // Seven element styles of 10 bytes each; the fifth is shown only on a time axis and the
        // sixth only when grid is set.
        boolean[] hidden = {false, true, false, false, !time, !grid, true};
        int[] colors = {0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0xcccccc, 0xcccccc};
        for (int i = 0; i < 7; i++) {
            d.writeBoolean(hidden[i]);
            d.writeFloat(1);
            d.writeByte(0);
            d.writeInt(colors[i]);
        }
        sub(o, 5, 0, b.toByteArray());
    }

    /**
     * Sub-record order: parameters (2), optional date pattern (18), legend header (3), series
     * styles (4), then axes and axis labels (5, 6) unless type 9. Series, centre and legend labels
     * follow, then chunk 1, data sources (11, 12), cells (9, 10) and the closing 999.
     */
    static byte[] graphBytes(Graph g) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(p);
        d.writeShort(g.type);
        d.writeShort(0);
        d.writeShort(g.seriesIndex);
        d.writeBoolean(g.depth);
        d.writeFloat(g.scaleX);
        d.writeFloat(g.scaleY);
        d.writeByte(g.labelPosition);
        d.writeByte(g.valueMode);
        d.writeBoolean(g.cumulative);
        d.writeByte(g.numberStyle);
        d.writeBoolean(false);
        d.writeByte(0);
        d.writeBoolean(false);
        d.writeByte(0);             // labelOpaque: no background
        d.writeBoolean(false);
        d.writeByte(g.subType);
        d.writeBoolean(g.showValues);
        d.writeBoolean(g.collapseSingle);
        d.writeByte(g.offsetCount);
        d.writeBoolean(true);
        d.writeBoolean(true);
        d.writeBoolean(g.popup);
        // Seven zero bytes come before the four ratio floats.
        d.write(new byte[7]);
        d.writeFloat(g.barSpacing);
        d.writeFloat(g.spanRatio);
        d.writeFloat(g.insetRatio);
        d.writeFloat(g.barWidthRatio);
        sub(o, 2, 0, p.toByteArray());
        if (g.datePattern != null) {
            sub(o, 18, 0, chars(g.datePattern));
        }
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(h);
        hd.writeBoolean(false);
        hd.writeShort(10);          // padding: swatch height
        hd.writeShort(16);          // gap: swatch width
        hd.writeBoolean(false);
        hd.writeByte(9);
        hd.writeBoolean(false);
        hd.writeByte(0);
        hd.write(new byte[16]);
        sub(o, 3, 0, h.toByteArray());
        for (int i = 0; i < g.colors.length; i++) {
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            DataOutputStream sd = new DataOutputStream(s);
            sd.writeShort(i + 1);
            sd.writeInt(g.colors[i]);
            sd.writeByte(0);
            sd.writeFloat(g.seriesWidth);
            sd.writeByte(g.markerSize);
            sub(o, 4, 0, s.toByteArray());
        }
        // Plots get two value axes with the horizontal one first; the horizontal types share the
        // plots' axis kinds.
        boolean plot = g.type == 7 || g.type == 8 || g.type == 14 || g.type == 15;
        boolean horizontal = g.type == 1 || g.type == 3;
        if (g.type != 9) {
            boolean time = g.type == 14 || g.type == 15;
            // First axis: mode 0 with grid, kind 2 for plots and horizontal types, otherwise kind
            // 1; only types 14 and 15 mark it as a time axis.
            axis(o, 0, false, horizontal || plot ? 2 : 1, true, true, time);
            // Second axis: mode 0 for plots and mode 1 (categories) otherwise, on the other side,
            // with grid only for plots and trailing taken from the graph. Type 7 thus yields a
            // kind-2 then a kind-1 value axis, and type 0 a kind-1 value axis then a kind-2
            // category axis.
            axis(o, plot ? 0 : 1, false, horizontal || plot ? 1 : 2, plot, g.trailing, false);
            if (time) {
                // Time plots add a hidden label for the kind-2 value axis, with id 1, ahead of the
                // visible one.
                label(o, 0, 2, 1, field(true, 0, 0x000000, 10));
            }
            label(o, 0, horizontal || plot ? 2 : 1, 2, field(false, horizontal || plot ? 0 : 3, 0x000000, 10));
            label(o, plot ? 0 : 1, horizontal || plot ? 1 : 2, 2, field(false, horizontal || plot ? 3 : 0, 0x000000, 10));
            // Types 12 and 13 add a right-hand value axis (kind 3) and its label.
            if (g.type == 12 || g.type == 13) {
                axis(o, 0, false, 3, false, true, false);
                label(o, 0, 3, 2, field(false, 2, 0x000000, 10));
            }
        }
        // Series labels are hidden unless labels is set.
        label(o, 2, 0, 1, field(!g.labels, 0, 0x000000, 10));
        label(o, 3, 0, 1, field(false, 0, 0x000000, 12));
        label(o, 4, 0, 0, field(false, 0, 0x000000, 10));
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        DataOutputStream fd = new DataOutputStream(f);
        // Chunk 1 holds columnMajor followed by 17 zero bytes.
        fd.writeBoolean(g.columnMajor);
        fd.writeBoolean(false);
        fd.write(new byte[14]);
        fd.writeBoolean(false);
        fd.writeBoolean(false);
        sub(o, 1, 0, f.toByteArray());
        for (String file : g.files) {
            option(o, 2, 0);
            sub(o, 12, 0, chars(file));
        }
        for (int key : g.linkKeys) {
            option(o, 4, key);
        }
        if (g.data != null) {
            for (int r = 0; r < g.data.length; r++) {
                for (int c = 0; c < g.data[r].length; c++) {
                    ByteArrayOutputStream cell = new ByteArrayOutputStream();
                    DataOutputStream cd = new DataOutputStream(cell);
                    cd.writeShort(c + 1);
                    cd.writeShort(r + 1);
                    double number = Cell.parseNumber(g.data[r][c]);
                    // A parse result of Double.MIN_VALUE is treated as text: the cell gets type 2,
                    // and its characters follow in sub-record 10. Otherwise the cell gets type 1,
                    // the numeric type that readPoints accepts for y and size.
                    cd.writeByte(number == Double.MIN_VALUE ? 2 : 1);
                    cd.writeDouble(number);
                    sub(o, 9, 0, cell.toByteArray());
                    if (number == Double.MIN_VALUE) {
                        sub(o, 10, 0, chars(g.data[r][c]));
                    }
                }
            }
        }
        // Type 999 with an empty body closes the graph's sub-records.
        sub(o, 999, 0, new byte[0]);
        return b.toByteArray();
    }

    /** Chunk 11: an entry of the data's sources, 2 a file named by chunk 12, 4 a link's key. */
    static void option(DataOutputStream o, int type, int key) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(type);
        d.writeShort(key);
        d.writeShort(0);
        d.writeShort(0);
        sub(o, 11, 0, b.toByteArray());
    }

    byte[] bytes() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // A 7-byte all-zero record header opens the file ahead of the global settings.
        o.writeShort(0);
        o.writeByte(0);
        o.writeInt(0);
        o.writeByte(0);
        o.writeByte(0);
        o.writeBoolean(whiteBackground);
        o.writeByte(border);
        o.writeInt(borderColor);
        o.writeBoolean(scaled);
        o.writeBoolean(keepInside);
        o.writeByte(0);
        o.writeBoolean(evaluation);
        o.writeShort(designWidth);
        o.writeShort(designHeight);
        o.writeBoolean(avoidOverlap);
        o.write(chunks.toByteArray());
        // Type 1999 with level 0 and length 0 ends the chunk list.
        o.writeShort(1999);
        o.writeByte(0);
        o.writeInt(0);
        return b.toByteArray();
    }

    void write(File file) throws IOException {
        Files.write(file.toPath(), bytes());
    }

    /** Writes the example's appearance file: a bar graph, its legend and a text box. */
    public static void main(String[] args) throws IOException {
        // Writes to the path in args[0]; the graph keeps Graph's defaults, type 0 with four series
        // styles and no cell data.
        AppearanceFile f = new AppearanceFile();
        f.border = 1;
        Graph g = new Graph();
        f.name("graph");
        f.graph(1, 10, 40, 290, 250, g);
        f.legend(1, 310, 60, 80, 130, 0);
        TextBox t = new TextBox();
        t.text = "Sales by quarter and region";
        f.textBox(2, 10, 5, 220, 30, 0, t);
        f.write(new File(args[0]));
    }
}
