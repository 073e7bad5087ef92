/*
 * Reads a chart description from a binary stream of typed records, builds a data sheet, a chain of
 * series styles and a chain of axes from it, then fits value ranges, lays out pixel geometry and
 * paints the chart. load reads records until code 999 and then calls computeLayout, which counts
 * rows and columns and fits the axes. layout sets plotBounds and slotSize, which the paint methods
 * read. It runs the paint methods in pass 1 against a scratch box and shrinks the plot area by
 * however far that box ends up past bounds. Series styles form a CurveShape chain through parent
 * and axes an AxisSeries chain; series positions are counted from 1. Every paint method stops and
 * returns true as soon as a shape's handleEvent returns true.
 */
import java.awt.Color;
import java.io.DataInputStream;
import java.io.IOException;

public class ChartRenderer extends ChartBase {
    public PlotArea plot;
    public Box bounds;
    /**
     * Set true by setBounds(0, ...) and computeLayout. layout rebuilds plotBounds only while it is
     * true and clears it at the end, so repeated layout calls reuse the last geometry.
     */
    boolean layoutPending = true;
    /**
     * Selects every branch below. Types 1 and 3 set horizontal, type 9 is the circular chart built
     * from 360 degrees of slices, and 7, 8, 14 and 15 are handed to the document through dispatch
     * calls.
     */
    public short chartType;
    /**
     * For type 9 this is the one row whose values become the slices. It is also the index given to
     * the title renderer in paintCenterLabel.
     */
    public short seriesIndex;
    boolean horizontal;
    boolean scaled;
    /**
     * In applyLabelStyle, 1 turns a label into a percentage of its row total and 2 into a
     * percentage of the grand total. In paintPieLabels any non-zero value shows a percentage of
     * totalValue.
     */
    byte valueMode;
    /**
     * When set, paintBars labels show the running stacked total (except for type 12), and each row
     * keeps only the label of its last column.
     */
    boolean cumulative;
    float scaleX;
    float scaleY;
    /**
     * barSpacing and spanRatio feed the bar geometry in computeAxisRanges, barWidthRatio sizes
     * each stacked bar in paintBars, and insetRatio sets how much of the depth offset is drawn as
     * depth.
     */
    float barSpacing;
    float barWidthRatio;
    float spanRatio;
    float insetRatio;
    byte labelPosition;
    byte labelNumberType;
    boolean labelUseComma;
    byte labelPrecision;
    boolean labelParentheses;
    /**
     * Head of the series-style chain, linked through parent; position i belongs to column i.
     * computeLayout extends it so it has at least shownCount nodes, and seriesAt walks it.
     */
    CurveShape seriesHead;
    /**
     * Axes in the order their records arrived. computeScale numbers only the mode-0 axes, and
     * grouped charts use the third node for the second value range.
     */
    AxisSeries axisHead;
    /**
     * Text drawn above a type 9 chart by paintCenterLabel. readSeriesData fills it from records
     * whose subject type is 3.
     */
    ReportField textRenderer = new ReportField();
    byte labelOpaque;
    boolean labelPopup;
    boolean labelFixedDecimals;
    byte subType;
    boolean showValues;
    boolean collapseSingle;
    /**
     * For grouped charts, shownCount becomes categoryCount minus this value; zero means half of
     * the columns, rounded up, are shown.
     */
    public byte offsetCount;
    boolean showLegend;
    boolean legendVisible;
    boolean grouped;
    /**
     * Largest non-negative row sum for row seriesIndex, set only for type 9. It divides every
     * slice angle and percentage.
     */
    double totalValue;
    /**
     * seriesCount is the number of sheet rows and categoryCount the number of columns. Every paint
     * loop walks rows 1..seriesCount and columns 1..categoryCount.
     */
    int seriesCount;
    int categoryCount;
    /**
     * When scaled, layout fills these depth values. offsetX is positive and offsetY negative.
     * insetX/insetY are the offsets times insetRatio, and marginX/marginY are half of what
     * remains. Example: offset 14/-14 and ratio 0.5 give inset 7/-7 and margins 3/-3.
     */
    boolean offsetEnabled;
    int offsetX;
    int offsetY;
    int insetX;
    int insetY;
    int marginX;
    int marginY;
    /**
     * Plot rectangle left after layout trims label and header overflow from bounds. All paint
     * coordinates are measured inside it.
     */
    Box plotBounds;
    /**
     * Fractions of slotSize from computeAxisRanges: barStart is the leading gap, barSize one bar's
     * width and barStep the distance from one bar's start to the next.
     */
    float barSize;
    float barStart;
    float barStep;
    /**
     * Pixels per row along the category direction: block height when horizontal, otherwise block
     * width, divided by visibleCount.
     */
    float slotSize;
    int visibleCount;
    /**
     * True when a type 4 or 5 chart hides one slot. Line, area and high-low points then start at
     * the slot edge instead of the slot centre.
     */
    boolean trailingHidden;
    /**
     * Point buffers shared by every CurveShape of a line or area chart. They have seriesCount+1
     * entries for type 5 and grouped charts, and 2*seriesCount+1 for type 4.
     */
    int[] pointX;
    int[] pointY;
    int[] topX;
    int[] topY;
    boolean fmtDecimals;
    byte fmtPlaces;
    boolean fmtThousands;
    /**
     * Pixel position of the value zero (or of the axis base) on the value axis, set by
     * computeScale. Bar and point lengths are measured from it.
     */
    int axisOrigin;
    /**
     * Number of columns drawn as bars or series. It equals categoryCount unless grouping or
     * collapseSingle changes it.
     */
    int shownCount;
    /**
     * For type 9 this is the diameter in pixels. Label radii in paintPieLabels are fractions of
     * it.
     */
    int unit;
    /**
     * Box reset to bounds before each measuring pass. clampProbe grows it to cover probe points;
     * layout reads how far it ends up past bounds.
     */
    Box scratch;
    public boolean xyPlot;

    public String title;

    /**
     * Base value of the last axis computeScale used. paintArea subtracts it from column 1 so the
     * lowest band starts at the axis base.
     */
    double baseValue;
    public Document document;

    /**
     * Each record is a short type code, a byte level and an int payload length. The code and level
     * pick the handler. Code 3 creates plot, so it must come before any record with source 4 and
     * before the closing computeLayout.
     */
    public void load(Painter painter, DataInputStream in) throws IOException {
        this.painter = painter;
        int markerIndex = 0;
        // These coordinates carry over between records. Code 9 sets them, and the text records 16,
        // 17 and 10 that follow apply to that same cell.
        short colIndex = 1;
        short rowIndex = 1;
        sheet = new Sheet();
        while (true) {
            short typeCode = in.readShort();
            byte level = in.readByte();
            int length = in.readInt();
            switch (typeCode) {
                case 18:
                    // The length counts bytes and each character takes two, so length/2 characters
                    // are read. Here the text goes to the document as dispatch code 9.
                    document.dispatch((short) 9, Cell.readString(in, length / 2), null, null, null, false);
                    break;
                case 16:
                    sheet.setColumnText(colIndex, Cell.readString(in, length / 2));
                    break;
                case 17:
                    sheet.setRowText(rowIndex, Cell.readString(in, length / 2));
                    break;
                case 12:
                    sheet.options.setString(markerIndex, Cell.readString(in, length / 2));
                    break;
                case 11:
                    // markerIndex is raised before init, so string records with code 12 fill the
                    // marker most recently created. The first one is index 1.
                    markerIndex++;
                    sheet.options.init(in.readByte(), in.readShort(), in.readShort(),
                            in.readShort());
                    break;
                case 10:
                    sheet.writeEntry(colIndex, rowIndex, (byte) 2, Cell.readString(in, length / 2), 0.0);
                    break;
                case 9:
                    colIndex = in.readShort();
                    rowIndex = in.readShort();
                    byte entryType = in.readByte();
                    double number = in.readDouble();
                    // Entry type 2 holds text, which arrives in a separate code 10 record for the
                    // same cell. Only numeric entries are written here.
                    if (entryType != 2) {
                        sheet.writeEntry(colIndex, rowIndex, entryType, null, number);
                    }
                    break;
                case 8:
                case 7: {
                    short flagIndex = in.readShort();
                    // Codes 7 and 8 share a layout; the third argument tells them apart.
                    sheet.setCellFlag(flagIndex, in.readBoolean(), typeCode == 7, true);
                    break;
                }
                case 6:
                    byte source = in.readByte();
                    in.readByte();
                    byte index = in.readByte();
                    short id = in.readShort();
                    // Source 4 belongs to the plot area. Every other source goes to series, axis
                    // or title data in readSeriesData.
                    if (source == 4) {
                        plot.readCells(level, in, source, index, id);
                    } else {
                        readSeriesData(level, in, source, index, id);
                    }
                    break;
                case 5:
                    addAxis(level, in, in.readByte(), in.readBoolean(), in.readByte());
                    break;
                case 4: {
                    short seriesId = in.readShort();
                    Color color = new Color(in.readInt());
                    in.readByte();
                    setSeriesStyle(seriesId, color, in.readFloat(), in.readByte());
                    break;
                }
                case 3:
                    plot = new PlotArea();
                    plot.readHeader(level, in);
                    break;
                case 2:
                    // The main settings record. Fields are read in a fixed order, with unused
                    // slots skipped by the readShort at 148 and the 7-byte skip, so the order must
                    // match the writer's layout exactly.
                    chartType = in.readShort();
                    in.readShort();
                    seriesIndex = in.readShort();
                    scaled = in.readBoolean();
                    scaleX = in.readFloat();
                    scaleY = in.readFloat();
                    labelPosition = in.readByte();
                    valueMode = in.readByte();
                    cumulative = in.readBoolean();
                    labelNumberType = in.readByte();
                    labelUseComma = in.readBoolean();
                    labelPrecision = in.readByte();
                    labelParentheses = in.readBoolean();
                    labelOpaque = in.readByte();
                    labelFixedDecimals = in.readBoolean();
                    subType = in.readByte();
                    showValues = in.readBoolean();
                    collapseSingle = in.readBoolean();
                    offsetCount = in.readByte();
                    showLegend = in.readBoolean();
                    legendVisible = in.readBoolean();
                    labelPopup = in.readBoolean();
                    PopChart.skipFully(in, 7L);
                    barSpacing = in.readFloat();
                    spanRatio = in.readFloat();
                    insetRatio = in.readFloat();
                    barWidthRatio = in.readFloat();
                    if (chartType == 1 || chartType == 3) {
                        horizontal = true;
                    }
                    // Types 7, 8, 14 and 15 mark the chart as an xy plot and open an editor at
                    // once, during load.
                    if (chartType == 7 || chartType == 8 || chartType == 14 || chartType == 15) {
                        xyPlot = true;
                        this.openEditor();
                    }
                    break;
                case 1:
                    sheet.columnMajor = in.readBoolean();
                    sheet.appendByColumn = in.readBoolean();
                    // 14 bytes between the two pairs of sheet flags are skipped unread.
                    PopChart.skipFully(in, 14L);
                    sheet.rowOffset = in.readBoolean();
                    sheet.columnOffset = in.readBoolean();
                    break;
            }
            // Code 999 has no case in the switch and reads no payload; it only ends the loop after
            // the switch.
            if (typeCode == 999) {
                break;
            }
        }
        // Counts and axis ranges are derived once all records are in, because they depend on the
        // sheet and on both chains.
        this.computeLayout();
    }

    /**
     * Mode 1 draws only the plot area. Any other mode paints in pass 0, in order: background
     * layers, the chart-type shapes, then labels and axis headers on top.
     */
    public void draw(byte mode) {
        if (mode == 1) {
            plot.draw(this);
        } else {
            this.paintLayers((byte) 0);
            this.paintByType((byte) 0);
            this.paintOverlay((byte) 0);
        }
    }

    /**
     * Target 0 replaces the chart bounds and forces a new layout; any other target replaces the
     * plot area's bounds and marks it dirty. The box is copied with new Box before it is stored.
     */
    public void setBounds(byte target, Box rect) {
        if (target == 0) {
            layoutPending = true;
            bounds = new Box(rect);
        } else {
            plot.dirty = true;
            plot.bounds = new Box(rect);
        }
    }

    /**
     * Walks to position index, creating default nodes on the way, then configures that node.
     * Example: index 3 on a one-node chain adds two nodes and configures the third. Index 1 or
     * less configures the head.
     */
    public void setSeriesStyle(short index, Color color, float weight, byte dashStyle) {
        if (seriesHead == null) {
            seriesHead = new CurveShape(1, 1.0F);
        }
        CurveShape cur = seriesHead;
        for (int i = 1; i < index; i++) {
            if (cur.parent == null) {
                cur.parent = new CurveShape(1, 1.0F);
            }
            cur = cur.parent;
        }
        cur.configure(index, color, weight, dashStyle);
    }

    /**
     * Routes a data block by subject type: 3 goes to the title renderer, 2 to the style of series
     * number index, and anything else to the first axis whose kind equals role.
     */
    public void readSeriesData(byte level, DataInputStream in, byte subjectType, byte role, short index) throws IOException {
        if (subjectType == 3) {
            textRenderer.read(level, in, subjectType, role, index);
            return;
        }
        if (subjectType == 2) {
            CurveShape cur = seriesHead;
            int i = 1;
            while (cur != null) {
                // The walk goes on past the match, but only position index reads from the stream.
                if (i == index) {
                    cur.style.read(level, in, subjectType, role, index);
                }
                cur = cur.parent;
                i++;
            }
            return;
        }

        AxisSeries cur = axisHead;
        while (cur != null) {
            if (cur.kind == role) {
                // For axes, index 1 replaces the axis's label segment with a new ReportField
                // before reading. Other indexes read into the existing axis state.
                if (index == 1) {
                    cur.labelSegment = new ReportField();
                    cur.labelSegment.read(level, in, subjectType, role, index);
                } else {
                    cur.state.read(level, in, subjectType, role, index);
                }
                break;
            }
            cur = cur.parent;
        }
    }

    /**
     * Appends at the tail, so axes keep the order their records arrived in. computeScale and the
     * grouped-chart lookups depend on that order.
     */
    public void addAxis(byte level, DataInputStream in, byte mode, boolean showTicks, byte alignment) throws IOException {
        AxisSeries cur;
        if (axisHead != null) {
            cur = axisHead;
            while (cur.parent != null) cur = cur.parent;
            AxisSeries axis = new AxisSeries();
            cur.parent = axis;
            cur = axis;
        } else {
            axisHead = new AxisSeries();
            cur = axisHead;
        }
        cur.read(level, in, mode, showTicks, alignment);
    }

    /**
     * For each row from..to, adds that row's non-negative values across the counted columns and
     * returns the largest sum. Example: a row 3, -2, 5 sums to 8. It returns 0 when the column
     * count or either bound is zero or negative.
     */
    public double maxColumnTotal(int from, int to, boolean useRuntime) {
        double peak = 0;
        int start = 1;
        // Grouped charts count only the last shownCount columns; the leading columns belong to the
        // other axis.
        if (grouped) start = categoryCount - shownCount + 1;
        if (categoryCount <= 0) return peak;
        if (from <= 0) return peak;
        if (to <= 0) return peak;
        for (int row = from; row <= to; row++) {
            double total = 0;
            for (int col = start; col <= categoryCount; col++) {
                double cellValue = this.getValue(row, col, useRuntime);
                if (cellValue < 0) {
                    cellValue = 0;
                }
                total += cellValue;
            }
            if (total > peak) peak = total;
        }
        return peak;
    }

    /**
     * 1-based lookup in the style chain. An index past the end, or below 1, returns the last node,
     * so callers always get a style when the chain is not empty. An empty chain gives null.
     */
    public CurveShape seriesAt(int idx) {
        CurveShape cur = seriesHead;
        CurveShape prev = null;
        while (idx != 1 && cur != null) {
            prev = cur;
            cur = cur.parent;
            idx--;
        }
        if (cur == null) cur = prev;
        return cur;
    }

    /**
     * Recounts rows and columns from the sheet and makes sure there is a style for every shown
     * column, then either totals the slice row (type 9) or fits the axes. Marking both layouts
     * pending makes the next layout call start over.
     */
    public void computeLayout() {
        layoutPending = true;
        plot.dirty = true;
        CurveShape prev = null;
        float growth = 0;
        seriesCount = sheet.getRemainingCount();
        categoryCount = sheet.getRemainingCountOffset(xyPlot);
        shownCount = categoryCount;
        // A type 0 or 1 chart with one column and collapseSingle set gives each row its own style,
        // so one style per row is needed.
        if (categoryCount == 1 && (chartType == 0 || chartType == 1) && collapseSingle) {
            shownCount = seriesCount;
        }
        if (shownCount > 0) {
            if (seriesHead == null) {
                seriesHead = new CurveShape(1, 4.0F);
            }
            CurveShape cur = seriesHead;
            // New nodes take the head's width, except for type 9, where they take 0.
            if (chartType != 9) growth = seriesHead.width;
            for (int i = 1; i <= shownCount; i++) {
                if (cur == null) {
                    prev.parent = new CurveShape(i, growth);
                    cur = prev.parent;
                }
                prev = cur;
                cur = cur.parent;
            }
            // The head's label style is copied into every other node, so all series share one
            // label format.
            ReportField template = seriesHead.style;
            cur = seriesHead.parent;
            while (cur != null) {
                template.copyTo(cur.style);
                cur = cur.parent;
            }
        }

        // Type 9 has no axes: it only needs the total of its slice row, so the method stops here.
        if (chartType == 9) {
            totalValue = this.maxColumnTotal(seriesIndex, seriesIndex, false);
            return;
        }

        // Types 12 and 13 combine leading line columns with shown bar columns on two axes.
        // maxColumnTotal and the paint methods read this flag.
        grouped = chartType == 12 || chartType == 13;
        switch (chartType) {
            case 7, 8, 14, 15 -> document.dispatch((short) 8, this, null, null, null, false);
            case 2, 3, 4, 13 -> this.computeLinearAxis();
            default -> this.computeAxisRanges();
        }

        // Line charts and grouped charts keep one slot per row in the shared point buffers.
        if (chartType == 5 || grouped) {
            if (seriesCount >= 1) {
                pointX = new int[seriesCount + 1];
                pointY = new int[seriesCount + 1];
            }
        }
    }

    /**
     * Pass 1 only delegates to the plot area. Otherwise, while a layout is pending, this starts
     * from bounds, runs the paint methods in pass 1, and trims plotBounds by how far scratch
     * reached past bounds on each side. It returns null for this chart.
     */
    public Box layout(byte pass) {
        int bottomOverflow = 0;
        painter.popups = null;
        if (pass == 1) {
            return plot.layout(this);
        }
        if (layoutPending) {
            plotBounds = new Box(bounds);
            if (chartType == 9) {
                // The circular layout is refined four times. plotBounds is not reset between
                // iterations, so each measurement runs on the already trimmed box.
                for (int pieIteration = 4; pieIteration > 0; pieIteration--) {
                    scratch = new Box(bounds);
                    unit = plotBounds.width;
                    if (unit > plotBounds.height) {
                        unit = plotBounds.height;
                    }

                    // Scaled circles get a depth of offsetY pixels and an ellipse whose height is
                    // width*scaleY. The bottom overflow from the last iteration lowers that height
                    // by a fifth of the overflow. The two probes stretch scratch to cover the
                    // ellipse top and its lower edge plus depth.
                    if (scaled) {
                        offsetY = (int) (unit * scaleX);
                        int ellipseHeight = (int) (plotBounds.width * scaleY) - bottomOverflow / 5;
                        plotBounds.top = plotBounds.top + (plotBounds.height - ellipseHeight) / 2;
                        plotBounds.height = ellipseHeight;
                        clampProbe(plotBounds.left, plotBounds.top);
                        clampProbe(plotBounds.left, plotBounds.bottom() + offsetY);
                        unit = (int) (plotBounds.width * scaleY);
                    }

                    this.paintByType((byte) 1);
                    this.paintOverlay((byte) 1);
                    // Overflow on each side is how far scratch reaches past bounds; negatives mean
                    // no overflow and are clamped to 0 before the plot box shrinks.
                    int stepLeft = bounds.left - scratch.left;
                    int stepRight = scratch.right() - bounds.right();
                    int stepTop = bounds.top - scratch.top;
                    bottomOverflow = scratch.bottom() - bounds.bottom();
                    if (stepLeft < 0) {
                        stepLeft = 0;
                    }
                    if (stepRight < 0) {
                        stepRight = 0;
                    }
                    if (stepTop < 0) {
                        stepTop = 0;
                    }
                    if (bottomOverflow < 0) {
                        bottomOverflow = 0;
                    }
                    plotBounds.left += stepLeft;
                    plotBounds.top += stepTop;
                    plotBounds.width -= stepRight + stepLeft;
                    plotBounds.height -= bottomOverflow + stepTop;
                }

                // The circle is fitted and centred: width is limited to the usable height, and
                // unscaled charts also limit height to width. Example: an unscaled 300x200 box
                // becomes 200x200 with left moved 50 to the right.
                int limitHeight = plotBounds.height;
                if (scaled) {
                    limitHeight = (int) (plotBounds.height / scaleY);
                }

                if (plotBounds.width > limitHeight) {
                    plotBounds.left += (plotBounds.width - limitHeight) / 2;
                    plotBounds.width = limitHeight;
                }

                if (!scaled && plotBounds.height > plotBounds.width) {
                    plotBounds.top += (plotBounds.height - plotBounds.width) / 2;
                    plotBounds.height = plotBounds.width;
                }

                unit = plotBounds.height;
            } else {
                // Depth is measured against 140 pixels, or against the smaller block side when the
                // block is smaller than that.
                float scaleMinLength = 140.0F;
                float scaleMinWidth = 140.0F;
                AxisSeries axis = axisHead;
                while (axis != null) {
                    // Axis wrapping and stepping are reset on each layout so measureExtent starts
                    // over.
                    axis.state.format.type = axis.state.fontSize;
                    axis.state.wrap = false;
                    axis.multiColumn = false;
                    axis.stepCount = 1;
                    axis = axis.parent;
                }

                visibleCount = sheet.getRemainingCount();
                trailingHidden = false;
                int blockWidth = plotBounds.width;
                int blockHeight = plotBounds.height;
                if (blockWidth < scaleMinLength || blockHeight < scaleMinWidth) {
                    if (blockWidth < blockHeight) {
                        scaleMinLength = blockWidth;
                        scaleMinWidth = blockWidth;
                    } else {
                        scaleMinLength = blockHeight;
                        scaleMinWidth = blockHeight;
                    }
                }

                // Depth is used for scaled charts except types 10, 11 and xy plots. Example:
                // minimum side 140 and scale 0.1 give offsetX 14 and offsetY -14, and each shrinks
                // the block by 14.
                if (scaled && chartType != 10 && chartType != 11 && !xyPlot) {
                    offsetEnabled = true;
                    offsetX = Math.round(scaleMinLength * scaleX);
                    offsetY = -Math.round(scaleMinWidth * scaleY);
                    blockWidth -= offsetX;
                    blockHeight += offsetY;
                    insetX = Math.round(offsetX * insetRatio);
                    insetY = Math.round(offsetY * insetRatio);
                    marginX = (offsetX - insetX) / 2;
                    marginY = (offsetY - insetY) / 2;
                }

                // For area and line charts, a first mode-1 axis that is not trailing removes one
                // slot. Points are then placed on slot edges.
                if (chartType == 5 || chartType == 4) {
                    axis = axisHead;

                    while (axis != null) {
                        if (axis.mode == 1) {
                            if (!axis.trailing) {
                                visibleCount -= 1;
                                trailingHidden = true;
                            }
                            break;
                        }
                        axis = axis.parent;
                    }
                }

                if (horizontal) {
                    slotSize = (float) blockHeight / visibleCount;
                } else {
                    slotSize = (float) blockWidth / visibleCount;
                }

                int axisPasses = 1;
                // Horizontal charts measure twice because label sizes depend on slotSize, which
                // changes once the first pass trims the box.
                if (horizontal) {
                    axisPasses = 2;
                }

                for (int axisPass = axisPasses; axisPass > 0; axisPass--) {
                    scratch = new Box(bounds);
                    this.paintLayers((byte) 1);
                    this.paintByType((byte) 1);
                    this.paintOverlay((byte) 1);
                    int pad = bounds.left - scratch.left;
                    int twoX = scratch.right() - bounds.right();
                    int pad1 = bounds.top - scratch.top;
                    int bottomY = scratch.bottom() - bounds.bottom();

                    if (pad < 0) {
                        pad = 0;
                    }

                    if (twoX < 0) {
                        twoX = 0;
                    }

                    if (pad1 < 0) {
                        pad1 = 0;
                    }

                    if (bottomY < 0) {
                        bottomY = 0;
                    }

                    axis = axisHead;
                    // Both the first and the second axis take the bottom overflow as header
                    // height; the chain must have at least two axes here.
                    axisHead.parent.headerHeight = bottomY;
                    axis.headerHeight = bottomY;
                    plotBounds.left += pad;
                    plotBounds.top += pad1;
                    plotBounds.width -= twoX + pad;
                    plotBounds.height -= bottomY + pad1;
                    blockWidth = plotBounds.width;
                    blockHeight = plotBounds.height;
                    // The depth is taken again from the unchanged minimum side, so the block loses
                    // the same offset after each trim.
                    if (offsetEnabled) {
                        offsetX = Math.round(scaleMinLength * scaleX);
                        offsetY = -Math.round(scaleMinWidth * scaleY);
                        blockWidth -= offsetX;
                        blockHeight += offsetY;
                    }

                    if (horizontal) {
                        slotSize = (float) blockHeight / visibleCount;
                    } else {
                        slotSize = (float) blockWidth / visibleCount;
                    }

                    // The first axis that reports a positive extent for the new slot size decides
                    // how much more height is given up for axis labels.
                    axis = axisHead;
                    while (axis != null) {
                        bottomY = axis.measureExtent(slotSize, this);
                        if (bottomY > 0) {
                            break;
                        }
                        axis = axis.parent;
                    }

                    plotBounds.height -= bottomY;
                }
            }
        }
        // Cleared only after a full pass, so a later call reuses plotBounds until setBounds or
        // computeLayout marks it pending again.
        layoutPending = false;
        return null;
    }

    /**
     * For type 9, works out integer slice angles, draws the depth walls in pass 0 when scaled,
     * then hands each slice to its shape. For other types, lays out every axis horizontally, then
     * every axis vertically.
     */
    public boolean paintLayers(byte pass) {
        if (chartType == 9) {
            CurveShape cur = null;
            int totalDegrees = 0;
            int degrees = 0;
            for (int i = 1; i <= categoryCount; i++) {
                cur = seriesAt(i);
                double clippedValue = this.getValue(seriesIndex, i, false);
                if (clippedValue < 0.0) {
                    clippedValue = 0.0;
                }
                // Each slice's degrees are rounded to whole numbers; originX is used for now as an
                // adjusted flag and originY holds the degrees.
                float sliceDegrees = (float) (clippedValue / totalValue) * 360.0F;
                cur.originX = 0;
                cur.originY = Math.round(sliceDegrees);
                totalDegrees += cur.originY;
            }

            // Rounding can leave the total off 360. Each round adds or removes one degree from the
            // largest slice not yet adjusted, with ties going to the lower index. Example: seven
            // equal values round to 51 each, totalling 357, so three slices become 52.
            int delta = totalDegrees - 360;
            int sweep = 1;
            if (delta > 0) {
                sweep = -1;
            }

            while (delta != 0) {
                cur = null;
                for (int i = 1; i <= categoryCount; i++) {
                    CurveShape candidate = seriesAt(i);
                    if (candidate.originX == 0 && (cur == null || candidate.originY > cur.originY)) {
                        cur = candidate;
                    }
                }

                cur.originX = 1;
                cur.originY += sweep;
                delta += sweep;
            }

            // Angles are given from the last column back to the first, starting at 90; after this,
            // originX is the start angle and originY the sweep.
            int startDegrees = 90;
            for (int i = categoryCount; i > 0; i--) {
                cur = seriesAt(i);
                cur.originX = startDegrees;
                startDegrees += cur.originY;
                // Depth walls are stacked arcs, one per pixel of offsetY, drawn darker. This loop
                // covers slices ending between 180 and 270, in reverse order; the next loop covers
                // slices crossing 270, in forward order.
                if (pass == 0 && scaled && cur.originX + cur.originY > 180 && cur.originX + cur.originY <= 270) {
                    for (int depth = offsetY; depth > 0; depth--) {
                        painter.drawArcWithTicks(plotBounds, depth, scaleY, cur.originX, cur.originY, cur.color.darker(), false, 0, 0);
                    }
                }
            }

            if (pass == 0 && scaled) {
                for (int i = 1; i <= categoryCount; i++) {
                    cur = seriesAt(i);
                    if (cur.originX < 360 && cur.originX + cur.originY > 270) {
                        for (int depth = offsetY; depth > 0; depth--) {
                            painter.drawArcWithTicks(plotBounds, depth, scaleY, cur.originX, cur.originY, cur.color.darker(), false, 0, 0);
                        }
                    }
                }
            }

            // Every slice is a kind 7 shape drawn with the full or scaled aspect. Slices are
            // filled only when showValues is off.
            for (int i = 1; i <= categoryCount; i++) {
                cur = seriesAt(i);
                cur.kind = 7;
                cur.colorIndex = (short) i;
                cur.index = 1;
                cur.filled = !showValues;
                cur.arc = 1.0F;
                if (scaled) {
                    cur.arc = scaleY;
                }

                if (cur.handleEvent(pass, this, true)) {
                    return true;
                }
            }
            return false;
        }

        AxisSeries axis = axisHead;
        while (axis != null) {
            axis.layoutHorizontal(plotBounds, pass, this);
            axis = axis.parent;
        }

        axis = axisHead;
        while (axis != null) {
            axis.layoutVertical(plotBounds, pass, this);
            axis = axis.parent;
        }

        return false;
    }

    /**
     * Routes the main shape drawing by chart type. xy types ask the document through dispatch code
     * 10 and get back a Boolean; unknown types draw nothing and return false.
     */
    public boolean paintByType(byte pass) {
        return switch (chartType) {
            case 7, 8, 14, 15 -> (Boolean) document.dispatch((short) 10, Integer.valueOf(pass), null, null, null, false);
            case 4 -> this.paintArea(pass);
            case 5 -> this.paintLines(pass);
            case 10, 11 -> this.paintHighLow(pass);
            case 9 -> this.paintPieLabels(pass);
            case 12 -> this.paintColumns(pass, false);
            case 2, 3, 13 -> this.paintBars(pass, false);
            case 0, 1 -> this.paintColumns(pass, false);
            default -> false;
        };
    }

    /**
     * Draws labels (the render flag of paintColumns and paintBars), lines over grouped charts, and
     * then axis headers. Type 9 returns after its centred title and draws no headers.
     */
    public boolean paintOverlay(byte pass) {
        boolean result = false;
        switch (chartType) {
            case 0, 1, 12 -> result = this.paintColumns(pass, true);
            case 9 -> {
                return this.paintCenterLabel(pass);
            }
            case 2, 3, 13 -> result = this.paintBars(pass, true);
            default -> {}
        }

        // Grouped charts draw their leading columns as lines over the bars, unless the label step
        // already stopped the pass.
        if (!result && grouped) {
            result = this.paintLines(pass);
        }

        if (result) {
            return true;
        }

        AxisSeries axis = axisHead;
        while (axis != null) {
            // Headers are skipped for suppressed axes and for xy plots, and mode-1 axes are
            // skipped when there are no rows.
            if ((axis.mode != 1 || seriesCount > 0) && !xyPlot && !axis.suppressed) {
                axis.drawHeader(plotBounds, pass, this);
            }
            axis = axis.parent;
        }
        return result;
    }

    /**
     * Places one label per slice, going through the columns from last to first so the running
     * angle matches the slice angles paintLayers gives out from 90. Label format comes from the
     * chart settings and the head style.
     */
    public boolean paintPieLabels(byte pass) {
        float[] point = null;
        float angle = 90.0F;
        float sweep = 0.0F;
        ReportField labelStyle = seriesHead.style;

        for (int i = categoryCount; i > 0; i--) {
            if (!labelStyle.hidden) {
                labelStyle.numericType = this.labelNumberType;
                if (this.valueMode != 0) {
                    labelStyle.numericType = 2;
                }
                labelStyle.useComma = this.labelUseComma;
                labelStyle.precision = this.labelPrecision;
                labelStyle.parentheses = this.labelParentheses;
                labelStyle.fixedDecimals = labelFixedDecimals;
                labelStyle.popup = labelPopup;

                double clippedValue = this.getValue(seriesIndex, i, false);
                double percentage = clippedValue / totalValue;
                angle += sweep;
                sweep = (float) (percentage * 360.0);
                // The label aims at the middle of the slice. Example: the first slice handled at
                // 25% sweeps 90 degrees, so its middle is at 135.
                int sampleY = Math.round(angle + sweep / 2.0F);
                int dx = 6;
                int passes = 1;
                // Subtypes 3, 4 and 5 draw twice: first an inner value label in display mode 0,
                // then the subtype label.
                if (subType == 3 || subType == 4 || subType == 5) {
                    passes = 2;
                }

                while (passes > 0) {
                    int distance = labelStyle.format.type / 2;
                    labelStyle.opaque = labelOpaque;
                    if (passes == 2) {
                        labelStyle.displayMode = 0;
                    } else {
                        labelStyle.displayMode = subType;
                    }

                    int probeX;
                    float probeY;
                    // Inner labels sit at 3/8 of the diameter. Outer labels sit just outside the
                    // radius, pushed out by half the font size, which is raised by up to two
                    // pixels when it is below 8.
                    if (labelPosition == 0 || passes > 1 && subType == 3) {
                        probeY = unit * 3 / 8;
                        labelStyle.align = 4;
                    } else {
                        if (subType == 3) {
                            labelStyle.opaque = 0;
                        }

                        if (distance < 6) {
                            distance++;
                        }

                        if (distance < 8) {
                            distance++;
                        }

                        // Slices whose middle is between 90 and 270 get align 3; the other half
                        // get align 2 and a leader offset of -6.
                        if (sampleY >= 90 && sampleY <= 270) {
                            labelStyle.align = 3;
                        } else {
                            labelStyle.align = 2;
                            dx = -6;
                        }

                        // Angles above 270 are folded down by 180, and then the distance from 180
                        // is taken. The bias grows with that distance. Example: 135 gives 45, so
                        // bias is distance*45/110.
                        probeX = sampleY;
                        if (probeX > 270) {
                            probeX -= 180;
                        }

                        probeX -= 180;
                        if (probeX < 0) {
                            probeX = -probeX;
                        }

                        int verticalBias = distance * probeX / 110;
                        // Between 180 and 359, a share of the depth is added as well; the share
                        // peaks at 270, where the full offsetY is added.
                        if (sampleY > 180 && sampleY < 359) {
                            probeX = 270 - sampleY;
                            if (probeX < 0) {
                                probeX = -probeX;
                            }

                            verticalBias += (90 - probeX) * offsetY / 90;
                        }

                        probeY = unit / 2 + distance;
                        if (labelPosition == 2) {
                            probeY += distance;
                        }

                        if (scaled) {
                            probeY += verticalBias;
                        }
                    }

                    float aspect = 1.0F;
                    if (scaled) {
                        aspect = scaleY;
                    }

                    // On the final pass, subtypes 4 to 7 put the label centred above the chart (4
                    // and 6) or below it (5 and 7) rather than at the slice. The local offsetY
                    // hides the field, which is added back for scaled charts.
                    if (passes == 1 && (subType == 4 || subType == 5 || subType == 6 || subType == 7)) {
                        if (subType == 4 || subType == 5) {
                            labelStyle.opaque = 0;
                        }

                        labelStyle.align = 0;
                        labelStyle.startX = plotBounds.width / 2 + plotBounds.left;
                        int offsetY = 4;
                        if (labelPosition != 0) {
                            offsetY += distance * 2 + 2;
                            if (labelPosition == 2) {
                                offsetY += distance * 2 - 3;
                            }
                        }

                        if (subType == 4 || subType == 6) {
                            labelStyle.startY = plotBounds.top - (distance * 2 + offsetY);
                        } else {
                            if (scaled) {
                                offsetY += this.offsetY;
                            }

                            labelStyle.startY = plotBounds.bottom() + offsetY;
                        }
                    } else {
                        // Other labels get their position from the painter at radius probeY and
                        // angle sampleY around the plot centre, with the vertical axis stretched
                        // by aspect.
                        point = painter.computeArrowPoint(probeY, sampleY, plotBounds.left + plotBounds.width / 2, plotBounds.top + plotBounds.height / 2, aspect);
                        labelStyle.startX = (int) point[0];
                        labelStyle.startY = (int) point[1];
                    }

                    // A non-zero valueMode shows the slice as a percentage of totalValue;
                    // otherwise the raw value is shown.
                    if (this.valueMode != 0) {
                        labelStyle.numericValue = clippedValue / totalValue * 100.0;
                    } else {
                        labelStyle.numericValue = clippedValue;
                    }

                    labelStyle.stringIndex = (short) i;
                    labelStyle.index = 1;
                    boolean done = labelStyle.handleEvent(pass, this, passes == 1);
                    // With labelPosition 2, a leader line is drawn in pass 0 for each non-zero
                    // slice, from just outside the rim to the label anchor.
                    if (labelPosition == 2 && pass == 0 && clippedValue != 0.0) {
                        // Sub-types 6 and 7 set their labels above or below the pie, at no point.
                        if (passes == 1 && point != null) {
                            int anchorX = (int) point[0];
                            int anchorY = (int) point[1];
                            float tickRadius = unit / 2 + 2;
                            point = painter.computeArrowPoint(tickRadius, sampleY, plotBounds.left + plotBounds.width / 2, plotBounds.top + plotBounds.height / 2, aspect);
                            painter.drawLineSegment((int) point[0], (int) point[1], anchorX, anchorY, dx, i, labelPopup);
                        }
                    }

                    if (done) {
                        return true;
                    }
                    passes--;
                }
            }
        }
        return false;
    }

    /**
     * Puts the title centred above the chart, clear of outer labels and of labels placed on top.
     * Example: font gap 10, position 2 and subtype 4 give 14+10+14 = 38, so startY is top - 44.
     */
    public boolean paintCenterLabel(byte pass) {
        int fontSize = 0;
        ReportField labelStyle = seriesHead.style;
        int gap = labelStyle.format.type;
        if (!labelStyle.hidden && labelPosition != 0) {
            fontSize = gap + 4;
            if (labelPosition == 2) {
                fontSize += gap;
            }
        }

        if (subType == 4 || subType == 6) {
            fontSize += gap + 4;
        }

        textRenderer.startX = plotBounds.width / 2 + plotBounds.left;
        textRenderer.startY = plotBounds.top - fontSize - 6;
        textRenderer.index = seriesIndex;
        return textRenderer.handleEvent(pass, this, true);
    }

    /**
     * Places every non-zero value as a rectangle, or with render set as a label, row by row with
     * one bar per shown column. Rows run along slotSize, and values are scaled through
     * computeScale from axisOrigin.
     */
    public boolean paintColumns(byte pass, boolean render) {
        int start = 1;
        int end = seriesCount + 1;
        int step = 1;
        int groupStep = 1;
        int groupStart = 1;
        int groupEnd = categoryCount + 1;
        Box bounds = new Box(plotBounds);
        // With depth on, the front face loses offsetX of width and is moved by -offsetY.
        if (offsetEnabled) {
            bounds.width -= offsetX;
            bounds.moveTop(-offsetY);
        }

        // Horizontal bars scale along the first value axis from left to right. Vertical bars scale
        // from bottom to top, on the second value axis when grouped.
        double maxValue;
        if (horizontal) {
            maxValue = computeScale(1, bounds.left, bounds.right());
        } else {
            int scaleAxis = 1;
            if (grouped) scaleAxis = 2;
            maxValue = computeScale(scaleAxis, bounds.bottom(), bounds.top);
        }

        // Forward order is used for vertical pass 0 and horizontal non-zero passes; otherwise rows
        // and columns run backwards. When grouped, the backward column loop ends before the
        // leading line columns.
        if (pass == 0 && !horizontal || pass != 0 && horizontal) {
            groupStart = categoryCount - shownCount + 1;
        } else {
            start = seriesCount;
            step = -1;
            end = 0;
            groupStep = -1;
            groupStart = categoryCount;
            groupEnd = 0;
            if (grouped) {
                groupEnd = categoryCount - shownCount;
            }
        }

        // Example: slotSize 40, barSize 0.3 and barStep 0.35 give a 12-pixel bar and a 2-pixel
        // gap.
        int barWidth = Math.round(slotSize * barSize);
        int gap = Math.round(slotSize * barStep - slotSize * barSize);
        int anchor = 0;

        for (int row = start; row != end; row += step) {
            float rowPosition = (row - 1) * slotSize + barStart * slotSize;
            CurveShape cur;
            float basePosition;

            if (horizontal) {
                basePosition = rowPosition + bounds.top;
            } else {
                basePosition = rowPosition + bounds.left;
            }

            for (int col = groupStart; col != groupEnd; col += groupStep) {
                cur = seriesAt(col);
                cur.colorIndex = (short) col;
                // A single column with collapseSingle colours each row with its own style instead
                // of the column's.
                if (categoryCount == 1 && collapseSingle) {
                    cur = seriesAt(row);
                    cur.colorIndex = 1;
                    cur.style.stringIndex = 1;
                }

                cur.index = row;
                cur.kind = 0;
                cur.highlight = offsetEnabled;
                cur.depthX = insetX;
                cur.depthY = insetY;
                int padX = marginX;
                int padY = marginY;
                // Grouped charts split the depth among the drawn columns plus one and move each
                // bar back by the rest.
                if (grouped) {
                    cur.depthX = insetX / (categoryCount - shownCount + 1);
                    cur.depthY = insetY / (categoryCount - shownCount + 1);
                    padX += insetX - cur.depthX;
                    padY += insetY - cur.depthY;
                }

                boolean labelVisible = false;
                double colValue = this.getValue(row, col, true);
                if (horizontal) {
                    // One pixel is added so even a zero value shows a 1-pixel bar. The bar then
                    // extends left or right of axisOrigin by sign and is clamped at the left edge.
                    int length = Math.round((float) (colValue / maxValue) * bounds.width) + 1;
                    int x2 = axisOrigin;
                    int x1;
                    if (length < 0) {
                        x1 = x2 + length;
                    } else {
                        x1 = x2;
                        x2 += length;
                    }

                    int top = Math.round(basePosition + barStep * slotSize * (col - 1));
                    int labelBand = top;
                    int bottom = top;
                    int overlap = 0;
                    // In backward order, the top of each bar other than the last column's starts
                    // from the anchor the previous bar left behind. overlap keeps the box's top
                    // edge where it was computed.
                    if (col < categoryCount && groupStep == -1) {
                        overlap = top - anchor;
                        top = anchor;
                    }

                    anchor = bottom - barWidth - gap;
                    if (x1 < bounds.left) x1 = bounds.left;
                    if (x2 < x1) x2 = x1;
                    int markerTop = top + marginY;
                    cur.box.setBounds(x1 + padX, markerTop + overlap, x2 + padX, markerTop + barWidth);
                    // Label placement by labelPosition and sign: 0 inside the bar end, 2 at the
                    // base, any other value past the end, moved half the depth.
                    if (!cur.style.hidden) {
                        labelVisible = true;
                        cur.style.align = 3;
                        cur.style.startY = labelBand + barWidth / 2;
                        if (colValue < 0.0) {
                            if (labelPosition == 0) {
                                cur.style.startX = x1 + 2;
                                cur.style.align = 2;
                            } else if (labelPosition == 2) {
                                cur.style.startX = x2 - 5;
                            } else {
                                cur.style.startX = x1 - 4;
                            }
                        } else if (labelPosition == 0) {
                            cur.style.startX = x2 - 5;
                        } else if (labelPosition == 2) {
                            cur.style.startX = x1 + 3;
                            cur.style.align = 2;
                        } else {
                            cur.style.startX = x2 + insetX / 2 + 2;
                            if (offsetEnabled) {
                                cur.style.startX--;
                            }

                            cur.style.startY += insetY / 2 + 1;
                            cur.style.align = 2;
                        }

                        cur.style.index = row;
                    }

                    cur.style.startX += padX;
                    cur.style.startY += padY;
                } else {
                    int length = Math.round((float) (colValue / maxValue) * bounds.height);
                    int y2 = axisOrigin;
                    int y1;
                    if (length < 0) {
                        y1 = y2;
                        y2 -= length;
                    } else {
                        y1 = y2 - length;
                    }

                    // Columns are numbered from the first shown column, so grouped charts start at
                    // the slot's leading edge.
                    int left = Math.round(basePosition + barStep * slotSize * (col - (categoryCount - shownCount + 1)));
                    int labelBand = left;
                    int right = left;
                    int overlap = 0;
                    // In forward order, each bar's left edge snaps to the previous bar's right
                    // edge plus gap, and its right edge stays put. Example: previous left 100,
                    // width 12, gap 2 give anchor 114; a rounded left of 115 becomes left 114,
                    // width 13.
                    if (col > groupStart && groupStep == 1) {
                        overlap = left - anchor;
                        left = anchor;
                    }

                    anchor = right + barWidth + gap;
                    int width = barWidth + overlap;
                    // Bars are clamped to the bottom of the plot, and a flipped pair collapses to
                    // zero height.
                    if (y2 > bounds.bottom()) y2 = bounds.bottom();
                    if (y1 > y2) y1 = y2;
                    cur.box.top = y1 + padY;
                    cur.box.left = left + padX;
                    cur.box.height = y2 - y1;
                    cur.box.width = width;
                    if (!cur.style.hidden) {
                        labelVisible = true;
                        cur.style.align = 0;
                        cur.style.startX = labelBand + barWidth / 2 - 1;
                        if (colValue < 0.0) {
                            if (labelPosition == 0) {
                                cur.style.startY = y2 - 2;
                                cur.style.align = 1;
                            } else if (labelPosition == 2) {
                                cur.style.startY = y1 + 2;
                            } else {
                                cur.style.startY = y2 + 2;
                            }
                        } else if (labelPosition == 0) {
                            cur.style.startY = y1 + 3;
                        } else if (labelPosition == 2) {
                            cur.style.startY = y2 - 2;
                            cur.style.align = 1;
                        } else {
                            cur.style.startY = y1 + cur.depthY / 2;
                            if (!offsetEnabled) {
                                cur.style.startY--;
                            }

                            cur.style.startX += cur.depthX / 2;
                            cur.style.align = 1;
                        }

                        cur.style.index = row;
                    }

                    cur.style.startX += padX;
                    cur.style.startY += padY;
                }

                // The last row tells handleEvent the pass is ending. The shape pass skips zero
                // values, and the label pass draws only visible styles.
                boolean last = row + step == end;
                boolean draw = false;
                if (render) {
                    this.applyLabelStyle(cur.style, colValue, row);
                    if (labelVisible) {
                        draw = cur.style.handleEvent(pass, this, last);
                    }
                } else if (colValue != 0.0) {
                    draw = cur.handleEvent(pass, this, last);
                }

                if (draw) {
                    return draw;
                }
            }
        }
        return false;
    }

    /**
     * Stacks the positive values of each row into one bar of width barWidthRatio of a slot, scaled
     * against the axis span. Only positive values are drawn.
     */
    public boolean paintBars(byte pass, boolean render) {
        int availableScale = 1;
        int first = 1;
        int step = 1;
        int end = seriesCount;
        int groupStart = 1;
        int groupStep = 1;
        int groupEnd = categoryCount;
        if (grouped) availableScale = 2;
        // A zero span is replaced by 9999 so the divisions below stay finite.
        double maxValue = computeScale(availableScale, 0, 0);
        if (maxValue == 0) {
            maxValue = 9999.0;
        }

        Box bounds = new Box(plotBounds);
        if (offsetEnabled) {
            bounds.width -= offsetX;
            bounds.moveTop(-offsetY);
        }

        if (horizontal) {
            first = seriesCount;
            step = -1;
            end = 1;
        }

        // Pass 0 stacks from the last column down to the first shown one, carrying basePosition
        // along. Later passes go forward and rebuild each column's base from the columns after it.
        if (pass == 0) {
            groupStart = categoryCount;
            groupStep = -1;
            if (grouped) groupEnd = categoryCount - shownCount + 1;
            else groupEnd = 1;
        } else {
            if (grouped) groupStart = categoryCount - shownCount + 1;
        }

        CurveShape cur;
        int barWidth = Math.round(slotSize * barWidthRatio);
        float barPadding = slotSize * (1.0F - barWidthRatio) / 2.0F;

        for (int row = first; row != end + step; row += step) {
            int top;
            float basePosition;
            float rowOffset = (row - 1) * slotSize;
            if (horizontal) {
                top = bounds.top + Math.round(rowOffset + barPadding);
                basePosition = bounds.left;
            } else {
                top = bounds.left + Math.round(rowOffset + barPadding);
                basePosition = bounds.bottom();
            }

            double stackedTotal = 0.0;
            for (int col = groupStart; col != groupEnd + groupStep; col += groupStep) {
                cur = seriesAt(col);
                boolean labelVisible = false;
                cur.kind = 0;
                cur.index = row;
                cur.highlight = offsetEnabled;
                int padX = marginX;
                int padY = marginY;
                cur.depthX = insetX;
                cur.depthY = insetY;
                if (grouped) {
                    cur.depthX = insetX / (categoryCount - shownCount + 1);
                    cur.depthY = insetY / (categoryCount - shownCount + 1);
                    padX += insetX - cur.depthX;
                    padY += insetY - cur.depthY;
                }

                boolean draw;
                double colValue = this.getValue(row, col, true);
                if (colValue > 0.0) {
                    if (pass != 0) {
                        if (horizontal) {
                            basePosition = bounds.left;
                        } else {
                            basePosition = bounds.bottom();
                        }

                        // The base starts at the axis and moves past the non-negative values of
                        // every later column, so column order fixes the stacking order.
                        double columnTotal = 0.0;
                        for (int currentCol = categoryCount; currentCol > col; --currentCol) {
                            double accumulatedValue = this.getValue(row, currentCol, true);
                            if (accumulatedValue < 0.0) {
                                accumulatedValue = 0.0;
                            }

                            columnTotal += accumulatedValue;
                            if (horizontal) {
                                basePosition = (float) ((double) basePosition + accumulatedValue / maxValue * (float) (bounds.right() - bounds.left));
                            } else {
                                basePosition = (float) ((double) basePosition - accumulatedValue / maxValue * (float) (bounds.bottom() - bounds.top));
                            }
                        }

                        stackedTotal = columnTotal - colValue;
                    }

                    stackedTotal += colValue;
                    double valueToSurface;
                    // Cumulative labels show the running total, except for type 12.
                    if (cumulative && chartType != 12) {
                        valueToSurface = stackedTotal;
                    } else {
                        valueToSurface = colValue;
                    }

                    float barSize;
                    if (horizontal) {
                        barSize = (float) (colValue / maxValue * (float) (bounds.right() - bounds.left));
                        // Column 1 gets one more pixel of length in horizontal bars.
                        if (col == 1) {
                            barSize += 1.0F;
                        }

                        cur.box.setBounds(Math.round(basePosition) + padX, top + padY, Math.round(barSize + basePosition) + marginX, top + barWidth + padY);
                        if (!cur.style.hidden) {
                            labelVisible = true;
                            cur.style.align = 2;
                            cur.style.startY = top + barWidth / 2;
                            if (labelPosition == 1) {
                                cur.style.startX = Math.round(basePosition + barSize) + insetX / 2 + 1;
                                if (!offsetEnabled) {
                                    cur.style.startX++;
                                }

                                cur.style.startY += insetY / 2;
                            } else if (labelPosition == 0) {
                                cur.style.startX = Math.round(basePosition + barSize) - 5;
                                cur.style.align = 3;
                            } else {
                                cur.style.startX = Math.round(basePosition) + 3;
                            }

                            // With cumulative on, only the last column keeps its label, and
                            // position 2 puts that label at the plot's edge.
                            if (cumulative) {
                                if (col == categoryCount) {
                                    if (labelPosition == 2) {
                                        cur.style.startX = bounds.left + 3;
                                    }
                                } else {
                                    labelVisible = false;
                                }
                            }

                            cur.style.index = row;
                            cur.style.startX += padX;
                            cur.style.startY += padY;
                        }

                        // The sign flip lets the shared basePosition -= barSize step move right
                        // for horizontal bars and up for vertical ones.
                        barSize = -barSize;
                    } else {
                        barSize = (float) (colValue / maxValue * (float) (bounds.bottom() - bounds.top));
                        cur.box.setBounds(top + padX, Math.round(basePosition - barSize) + padY, top + barWidth + padX, Math.round(basePosition) + padY);
                        if (!cur.style.hidden) {
                            labelVisible = true;
                            cur.style.align = 1;
                            cur.style.startX = top + barWidth / 2 - 1;
                            if (labelPosition == 1) {
                                cur.style.startY = Math.round(basePosition - barSize) + cur.depthY / 2;
                                if (!offsetEnabled) {
                                    cur.style.startY--;
                                }

                                cur.style.startX += cur.depthX / 2;
                            } else if (labelPosition == 0) {
                                cur.style.startY = Math.round(basePosition - barSize) + 3;
                                cur.style.align = 0;
                            } else {
                                cur.style.startY = Math.round(basePosition) - 2;
                            }

                            if (cumulative) {
                                if (col == categoryCount) {
                                    if (labelPosition == 2) {
                                        cur.style.startY = bounds.bottom() - 2;
                                    }
                                } else {
                                    labelVisible = false;
                                }
                            }

                            cur.style.index = row;
                            cur.style.startX += padX;
                            cur.style.startY += padY;
                        }
                    }

                    draw = false;
                    if (render) {
                        this.applyLabelStyle(cur.style, valueToSurface, row);
                        if (labelVisible) {
                            draw = cur.style.handleEvent(pass, this, row == end);
                        }
                    } else {
                        draw = cur.handleEvent(pass, this, row == end);
                    }

                    if (draw) {
                        return true;
                    }

                    basePosition -= barSize;
                }
            }
        }
        return false;
    }

    /**
     * Draws one polyline per column through its row values. Rows with empty cells break a line
     * into separate runs. With depth on, each line is moved back by its share of the depth.
     */
    public boolean paintLines(byte pass) {
        float stepX = 0.0F;
        float stepY = 0.0F;
        float shiftX = 0.0F;
        float shiftY = 0.0F;
        int depthX = 0;
        int depthY = 0;
        int lineCount = categoryCount;
        Box bounds = new Box(plotBounds);
        // Without depth, pass 0 draws inside a clip of the plot area, which is removed at the end.
        if (pass == 0 && !offsetEnabled) {
            painter.setClip(plotBounds);
        }

        // Grouped charts draw lines only for the leading columns. Example: 5 columns with 3 shown
        // spread the depth over 3 steps and draw 2 lines.
        if (grouped) {
            lineCount -= shownCount - 1;
        }

        if (offsetEnabled) {
            stepX = offsetX * insetRatio / lineCount;
            stepY = offsetY * insetRatio / lineCount;
            float marginLeft = (offsetX - offsetX * insetRatio) / 2.0F;
            float marginTop = (offsetY - offsetY * insetRatio) / 2.0F;
            shiftX = offsetX - stepX - marginLeft;
            shiftY = offsetY - stepY - marginTop;
            if (grouped) {
                shiftX -= stepX;
                shiftY -= stepY;
            }

            depthX = Math.round(stepX);
            depthY = Math.round(stepY);
            bounds.width -= offsetX;
            bounds.moveTop(-offsetY);
        }

        if (grouped) {
            lineCount--;
        }

        int first = lineCount;
        int end = 0;
        int step = -1;
        double maxValue = computeScale(1, bounds.bottom(), bounds.top);
        // Pass 13 draws the lines forward, starting from the front margin and moving back with
        // negated steps; the other passes draw from the last line to the first.
        if (pass == 13) {
            first = 1;
            end = lineCount + 1;
            step = 1;
            if (offsetEnabled) {
                shiftX = (offsetX - offsetX * insetRatio) / 2.0F;
                shiftY = (offsetY - offsetY * insetRatio) / 2.0F;
                stepX = -stepX;
                stepY = -stepY;
            }
        }

        int col = first;
        while (col != end) {
            CurveShape cur = seriesAt(col);
            float pointPosition = bounds.left;
            // Points sit at slot centres unless a slot is hidden, in which case they sit on slot
            // edges.
            if (!trailingHidden) {
                pointPosition += slotSize / 2.0F;
            }

            cur.kind = 1;
            cur.highlight = offsetEnabled;
            cur.xs = pointX;
            cur.ys = pointY;
            cur.depthX = depthX;
            cur.depthY = depthY;
            boolean last = false;
            int row = 1;
            while (true) {
                // collect one unbroken run of points; empty cells split the line
                int pointIndex = 0;
                // Points are added until an empty cell or the last row. sheet.lastValueEmpty
                // reflects the getValue call just made.
                do {
                    double colValue = this.getValue(row, col, true);
                    if (!sheet.lastValueEmpty) {
                        float valueHeight = (float) (colValue / maxValue) * bounds.height;
                        float y = axisOrigin - valueHeight;
                        pointX[pointIndex] = Math.round(pointPosition + shiftX);
                        pointY[pointIndex] = Math.round(y + shiftY);
                        pointPosition += slotSize;
                        pointIndex++;
                    }
                    row++;
                } while (row <= seriesCount && !sheet.lastValueEmpty);

                if (row > seriesCount) {
                    last = true;
                } else {
                    // Each empty row moves x on by one slot. row is then stepped back, so the
                    // first filled row after the gap is read again as the start of the next run.
                    for (; row <= seriesCount && sheet.lastValueEmpty; row++) {
                        this.getValue(row, col, true);
                        pointPosition += slotSize;
                    }
                    row--;
                }

                cur.pointCount = pointIndex;
                if (cur.handleEvent(pass, this, last)) {
                    return true;
                }

                // The line's depth shift changes only after its final run, so every run of one
                // line keeps the same shift.
                if (last) {
                    shiftX -= stepX;
                    shiftY -= stepY;
                    col += step;
                    break;
                }
            }
        }

        if (pass == 0 && !offsetEnabled) {
            painter.setClip(null);
        }
        return false;
    }

    /**
     * Draws stacked areas: each column is a closed band between the running top of the columns
     * drawn before it and that top raised by the column's values. It draws nothing in pass 1.
     */
    public boolean paintArea(byte pass) {
        double maxValue = computeScale(1, 0, 0);
        float slotStart = 0;
        int height = plotBounds.height;
        if (pass == 1) {
            return false;
        }

        if (!trailingHidden) {
            slotStart = slotSize / 2.0F;
        }

        int row;
        // With depth on, one filled outline of the whole stack is drawn first with the first
        // style. Each row's point is the sum of all columns above the bottom margin.
        if (offsetEnabled) {
            height = height + offsetY;
            CurveShape cur = seriesAt(1);
            cur.filled = true;
            cur.highlight = offsetEnabled;
            cur.kind = 2;
            cur.depthX = insetX;
            cur.depthY = insetY;
            cur.xs = pointX;
            cur.ys = pointY;
            cur.pointCount = seriesCount;

            for (row = 0; row < seriesCount; row++) {
                float anchor = plotBounds.bottom() + marginY;
                for (int col = 1; col <= categoryCount; col++) {
                    double colValue = this.getValue(row + 1, col, true);
                    if (col == 1) {
                        colValue -= baseValue;
                    }
                    anchor -= (float) Math.round(((float) (colValue / maxValue)) * height);
                }
                pointY[row] = Math.round(anchor);
                pointX[row] = plotBounds.left + marginX + Math.round(row * slotSize + slotStart);
            }

            boolean draw = cur.handleEvent(pass, this, true);
            if (draw) {
                return draw;
            }
        }

        // Every band shares the row x positions. The lower edge starts at the plot bottom.
        for (row = 0; row < seriesCount; row++) {
            pointX[row] = topX[row] = plotBounds.left + marginX + Math.round(row * slotSize + slotStart);
            topY[row] = plotBounds.bottom() + marginY;
        }

        // The polygon is the top edge left to right, then the lower edge right to left, closed by
        // a repeat of the first point. Example: 3 rows use indices 0-2, 3-5, then 6.
        pointX[seriesCount * 2] = pointX[0];

        int xIndex = seriesCount;
        int row2 = seriesCount - 1;
        while (true) {
            pointX[xIndex] = pointX[row2];
            xIndex++;
            row2--;
            if (row2 < 0) {
                break;
            }
        }

        // Columns run from last to first, so the last column is the lowest band. Each band's lower
        // edge is the previous top, and its top is then raised by this column's values.
        for (row = categoryCount; row > 0; row--) {
            CurveShape shape = seriesAt(row);
            shape.kind = 2;
            shape.highlight = offsetEnabled;
            shape.depthX = insetX;
            shape.depthY = insetY;
            shape.filled = false;
            shape.xs = pointX;
            shape.ys = pointY;
            shape.pointCount = seriesCount * 2 + 1;

            int yIndex = seriesCount * 2 - 1;
            for (int col = 0; col < seriesCount; col++) {
                pointY[yIndex] = topY[col];
                yIndex--;
            }

            for (int col = 0; col < seriesCount; col++) {
                double colValue = this.getValue(col + 1, row, true);
                // Column 1 is measured from the axis base, not from zero.
                if (row == 1) {
                    colValue -= baseValue;
                }

                topY[col] -= Math.round(((float) (colValue / maxValue)) * height);
                pointY[col] = topY[col];
            }

            pointY[seriesCount * 2] = pointY[0];
            boolean draw = shape.handleEvent(pass, this, true);
            if (draw) {
                return draw;
            }
        }

        return false;
    }

    /**
     * Draws one vertical mark per row from columns 1 and 2, with extra ticks from columns 3 and 4
     * for type 11.
     */
    public boolean paintHighLow(byte pass) {
        double maxValue = computeScale(1, plotBounds.bottom(), plotBounds.top);
        CurveShape cur = seriesAt(1);
        cur.kind = 6;
        cur.highlight = offsetEnabled;
        float rowPosition = plotBounds.left;
        if (!trailingHidden) {
            rowPosition += slotSize / 2.0F;
        }

        for (int row = 1; row <= seriesCount; row++) {
            int closeLabelY = 0;
            int openLabelY = 0;
            int high = Math.round(((float) (this.getValue(row, 1, true) / maxValue)) * plotBounds.height);
            high = axisOrigin - high;
            int low = Math.round(((float) (this.getValue(row, 2, true) / maxValue)) * plotBounds.height);
            low = axisOrigin - low;
            // The two ends are swapped so high is always the upper pixel.
            if (low < high) {
                int temp = high;
                high = low;
                low = temp;
            }

            // With four or more columns, column 3 fills labelOffset.x and column 4 labelOffset.y.
            // With three columns, column 3 goes to labelOffset.y and x is 0. A zero value leaves
            // its tick position at 0.
            if (chartType == 11) {
                double openValue = this.getValue(row, 3, true);
                if (openValue != 0.0) {
                    int openPixels = Math.round(((float) (openValue / maxValue)) * plotBounds.height);
                    closeLabelY = axisOrigin - openPixels;
                }

                if (categoryCount > 3) {
                    double closeValue = this.getValue(row, 4, true);
                    if (closeValue != 0.0) {
                        int closePixels = Math.round(((float) (closeValue / maxValue)) * plotBounds.height);
                        openLabelY = axisOrigin - closePixels;
                    }
                } else {
                    openLabelY = closeLabelY;
                    closeLabelY = 0;
                }
            }

            cur.box.top = high;
            cur.box.left = Math.round(rowPosition);
            cur.box.height = low - high + 1;
            cur.labelOffset.x = closeLabelY;
            cur.labelOffset.y = openLabelY;
            boolean draw = cur.handleEvent(pass, this, true);
            if (draw) {
                return draw;
            }

            rowPosition += slotSize;
        }

        return false;
    }

    /**
     * Finds the axisId-th axis of mode 0 (counting from 1), copies its number format, sets
     * axisOrigin for the pixel range min..max and returns the value span. A value divided by that
     * span, times the pixel range, is its length from axisOrigin.
     */
    public double computeScale(int axisId, int min, int max) {
        int id = 1;
        AxisSeries axis = axisHead;

        while (true) {
            if (axis.mode == 0) {
                if (id == axisId) {
                    break;
                }
                id++;
            }
            axis = axis.parent;
        }

        fmtDecimals = axis.decimalsEnabled;
        fmtPlaces = axis.decimalPlaces;
        fmtThousands = axis.autoStep;
        double scaleRange = axis.stepX - axis.baseX;
        double axisRange = (double) (max - min);
        if (axisRange < 0.0) {
            axisRange = -axisRange;
        }

        // A zero base puts the origin at min. A negative base moves zero inward. Example: base
        // -20, top 80, pixels 400 to 100 give offset 60 and origin 340. A focus index uses the
        // axis's stored position instead.
        if (axis.focusIndex == -1) {
            if (axis.baseX == 0) axisOrigin = min;
            if (axis.baseX < 0) {
                double offset = (axis.baseX / scaleRange) * axisRange;
                if (max < min) {
                    offset = -offset;
                }
                axisOrigin = min - Math.round((float) offset);
            }
        } else {
            axisOrigin = axis.focusPos;
        }

        // A positive base puts the origin beyond min so the base lands on min. Example: base 20,
        // span 100, pixels 400 to 100 give origin 460, and the value 20 maps to 400.
        if (axis.baseX > 0) {
            double offset = (axis.baseX / scaleRange) * axisRange;
            if (max < min) {
                offset = -offset;
            }
            axisOrigin = min - Math.round((float) offset);
        }

        baseValue = axis.baseX;
        return scaleRange;
    }

    /**
     * Sets bar geometry and fits value axes for types that scan raw cell values. A grouped chart
     * fits its leading columns on the first axis and its shown columns on the third.
     */
    public void computeAxisRanges() {
        int layoutCells = categoryCount;
        // One column counts as two layout cells, so the barStep division never divides by zero.
        if (categoryCount == 1) layoutCells++;
        shownCount = categoryCount;
        if (grouped) {
            shownCount -= offsetCount;
            if (offsetCount == 0) {
                shownCount = categoryCount - categoryCount / 2;
            }
        }

        // The bars fill spanRatio of the slot, centred. Example: span 0.8, three columns, spacing
        // 0.25 give barStart 0.1, barSize 0.2286 and barStep 0.2857, so the bars end at 0.9.
        barStart = (1.0F - spanRatio) / 2.0F;
        barSize = spanRatio / (shownCount + barSpacing * (shownCount - 1));
        barStep = (spanRatio - barSize * shownCount) / (layoutCells - 1) + barSize;
        int scanStart = 1;
        int scanEnd = categoryCount;
        if (grouped) scanEnd -= shownCount;

        AxisSeries leftAxis = axisHead;
        this.fitAxisRange(leftAxis, 0.0, 0.0, true, scanStart, scanEnd, null);
        if (grouped) {
            scanStart = categoryCount - shownCount + 1;
            scanEnd = categoryCount;
            leftAxis = leftAxis.parent.parent;
            this.fitAxisRange(leftAxis, 0.0, 0.0, true, scanStart, scanEnd, axisHead);
        }
    }

    /**
     * Fits axes for stacked types. The stacked axis range comes from the largest row sum of
     * non-negative shown values; grouped charts also fit their leading columns on the first axis.
     */
    public void computeLinearAxis() {
        AxisSeries leftAxis = axisHead;
        double positiveTotal = 0.0;
        double negativeTotal = 0.0;
        AxisSeries bottomAxis = leftAxis;
        if (grouped) {
            shownCount = categoryCount - 1;
            if (offsetCount != 0) shownCount = categoryCount - offsetCount;
            this.fitAxisRange(leftAxis, positiveTotal, negativeTotal, true, 1, categoryCount - shownCount, null);
            leftAxis = leftAxis.parent.parent;
        }

        positiveTotal = this.maxColumnTotal(1, seriesCount, true);
        this.fitAxisRange(leftAxis, positiveTotal, negativeTotal, false, 0, 0, bottomAxis);
        // Area charts need room for the top edge, the reversed lower edge and the closing point.
        if (chartType == 4) {
            if (seriesCount >= 1) {
                pointX = new int[seriesCount * 2 + 1];
                pointY = new int[seriesCount * 2 + 1];
                topX = new int[seriesCount * 2 + 1];
                topY = new int[seriesCount * 2 + 1];
            }
        }
    }

    /**
     * Chooses a rounded range and step for an axis, either from the given totals or by scanning
     * cells, and can line it up with linkedAxis. It then records the step, and where a grid line
     * falls exactly on zero, its index.
     */
    public void fitAxisRange(AxisSeries axis, double positiveTotal, double negativeTotal, boolean scanValues, int startIndex, int endIndex, AxisSeries linkedAxis) {
        float[] scales = new float[]{1.0F, 1.5F, 2.0F, 2.5F, 5.0F, 10.0F, 15.0F, 25.0F, 50.0F};
        boolean seenValue = false;
        axis.focusIndex = -1;

        // A suppressed axis takes its cell counts from the linked axis; with showBorder it copies
        // the whole range setup as well. A single cell is widened to two.
        if (axis.suppressed) {
            axis.minSize = axis.cellCount = linkedAxis.cellCount;
            if (axis.minSize == 1) axis.minSize = 2;
            axis.rowCount = linkedAxis.rowCount;
            if (axis.showBorder) {
                axis.autoRange = linkedAxis.autoRange;
                axis.minSize = linkedAxis.minSize;
                axis.maxSize = linkedAxis.maxSize;
                axis.fitPage = linkedAxis.fitPage;
                axis.stepSize = linkedAxis.stepSize;
                axis.stepX = linkedAxis.stepX;
                axis.baseX = linkedAxis.baseX;
            }
        }

        // Scanning takes the smallest and largest cell of the given columns over every row.
        // forceOne replaces the largest with spanX.
        if (scanValues) {
            for (int row = 1; row <= seriesCount; ++row) {
                for (int col = startIndex; col <= endIndex; ++col) {
                    double cellValue = this.getValue(row, col, true);
                    if (!seenValue) {
                        positiveTotal = cellValue;
                        negativeTotal = cellValue;
                        seenValue = true;
                    }
                    if (cellValue > positiveTotal) {
                        positiveTotal = cellValue;
                    }
                    if (cellValue < negativeTotal) {
                        negativeTotal = cellValue;
                    }
                }
            }
            if (axis.forceOne) {
                positiveTotal = axis.spanX;
            }
        }

        // All-zero data gives a 0..0 range of one cell on auto axes and leaves manual axes as they
        // are.
        if (positiveTotal == negativeTotal && negativeTotal == 0.0) {
            if (axis.autoRange) {
                axis.baseX = 0.0;
                axis.stepX = 0.0;
                axis.cellCount = 1;
            }
            return;
        }

        double step;
        if (axis.autoRange) {
            if (axis.suppressed && axis.showBorder) {
                if (linkedAxis.stepX > positiveTotal) {
                    positiveTotal = linkedAxis.stepX;
                    axis.maxSize = 0;
                }
                if (linkedAxis.baseX < negativeTotal) {
                    negativeTotal = linkedAxis.baseX;
                }
            }

            // fitPage lowers the base by stepSize percent of the minimum, but never below zero
            // when the data is all positive. Negative minimums instead get maxSize percent of
            // padding below.
            if (axis.fitPage) {
                axis.baseX = negativeTotal - axis.stepSize * negativeTotal / 100.0;
                if (negativeTotal > 0.0 && axis.baseX < 0.0) {
                    axis.baseX = 0.0;
                }
            } else if (negativeTotal > 0.0) {
                axis.baseX = 0.0;
            }

            if (negativeTotal < 0.0) {
                axis.baseX = negativeTotal - axis.maxSize * negativeTotal / 100.0;
            }

            axis.stepX = positiveTotal + axis.maxSize * positiveTotal / 100.0;
            double span = axis.stepX - axis.baseX;
            // power scales the span to two digits. Example: span 87 gives power 1 and scaledSpan
            // 87; span 5 gives power 10 and 50.
            double power = Math.pow(10.0, Math.ceil(Math.log(10.0 / span) / Math.log(10.0)));
            double scaledSpan = Math.ceil(span * power);

            int scaleIndex;
            // Picks the first step in the table that gives fewer than minSize cells. Example: 87
            // with minSize 10 tries 1, 1.5, 2, 2.5 and 5, then takes 10, so a range of 0 to 87
            // becomes 0 to 90 with 9 cells.
            for (scaleIndex = 0; scaledSpan / scales[scaleIndex++] >= axis.minSize; ) {
            }

            step = (double) scales[scaleIndex - 1] / power;
            axis.stepX = step * Math.ceil(axis.stepX / step);
            axis.baseX = step * Math.floor(axis.baseX / step);
            double range = (axis.stepX - axis.baseX) / step;
            axis.cellCount = (short) range;

            if (axis.suppressed) {
                if (axis.showBorder) {
                    linkedAxis.stepX = axis.stepX;
                    linkedAxis.baseX = axis.baseX;
                    linkedAxis.cellCount = (short) range;
                    linkedAxis.growth = step;
                } else {
                    // The zero grid lines are aligned: each axis counts its cells below zero, and
                    // the one with fewer is extended downward. Example: this base -20 step 10
                    // gives 2 against 0, so the linked base drops by two steps. Then the shorter
                    // axis's top is raised until both have the same cell count.
                    int thisZero = (int) (-axis.baseX / step);
                    int linkedZero = (int) (-linkedAxis.baseX / linkedAxis.growth);
                    if (thisZero < 0 && linkedZero <= 0) {
                        thisZero = 0;
                    }
                    if (linkedZero < 0 && thisZero <= 0) {
                        linkedZero = 0;
                    }

                    if (thisZero > linkedZero) {
                        linkedAxis.baseX -= (thisZero - linkedZero) * linkedAxis.growth;
                        linkedAxis.cellCount += thisZero - linkedZero;
                    }

                    if (thisZero < linkedZero) {
                        axis.baseX -= (linkedZero - thisZero) * step;
                        axis.cellCount += linkedZero - thisZero;
                    }

                    if (linkedAxis.cellCount > axis.cellCount) {
                        axis.stepX += (linkedAxis.cellCount - axis.cellCount) * step;
                        axis.cellCount = linkedAxis.cellCount;
                    }

                    if (axis.cellCount > linkedAxis.cellCount) {
                        linkedAxis.stepX += (axis.cellCount - linkedAxis.cellCount) * linkedAxis.growth;
                        linkedAxis.cellCount = axis.cellCount;
                    }
                }
            }
        } else {
            // A manual range keeps its bounds and divides them into its set cell count.
            step = (axis.stepX - axis.baseX) / axis.cellCount;
        }

        axis.growth = step;
        // Grid lines are stepped from the base. The exact line equal to 0.0 sets focusIndex, which
        // computeScale uses to place the origin; a step that never lands exactly on 0.0 leaves
        // focusIndex at -1.
        if (axis.baseX < 0.0) {
            int index = 0;
            for (double offset = axis.baseX; offset < axis.stepX; offset += step) {
                if (offset == 0.0) {
                    axis.focusIndex = index;
                    return;
                }
                index++;
            }
        }
    }

    /**
     * Copies chart and axis number formatting into a label style and stores the shown value.
     * valueMode 1 turns it into a percentage of its row total, and 2 into a percentage of all rows
     * combined. Example: 10 in a row totalling 40 shows 25.
     */
    public void applyLabelStyle(ReportField labelStyle, double value, int index) {
        labelStyle.numericType = this.labelNumberType;
        labelStyle.useComma = this.labelUseComma;
        labelStyle.precision = this.labelPrecision;
        labelStyle.fixedDecimals = this.labelFixedDecimals;
        labelStyle.parentheses = this.labelParentheses;
        labelStyle.opaque = this.labelOpaque;
        labelStyle.popup = labelPopup;
        labelStyle.decimalsEnabled = fmtDecimals;
        labelStyle.decimalPlaces = fmtPlaces;
        labelStyle.thousandsSeparator = fmtThousands;
        labelStyle.displayMode = 0;
        if (valueMode == 2) {
            double total = 0.0;
            for (int i = 1; i <= seriesCount; i++) {
                total += this.maxColumnTotal(i, i, true);
            }
            value = value / total * 100;
        } else if (valueMode == 1) {
            value = value / this.maxColumnTotal(index, index, true) * 100;
        }
        labelStyle.numericValue = value;
    }

    /**
     * Every value read goes through the sheet; paintLines reads sheet.lastValueEmpty right after
     * each call.
     */
    public double getValue(int row, int col, boolean returnComputed) {
        return sheet.getNumber(row, col, returnComputed);
    }

    /**
     * Grows scratch just enough to contain the point. Example: left 10, width 100 and x 5 give
     * left 5, width 105; x 130 gives width 120.
     */
    public void clampProbe(int x, int y) {
        if (x < scratch.left) {
            scratch.width = scratch.width + (scratch.left - x);
            scratch.left = x;
        } else if (x > scratch.right()) {
            scratch.width = x - scratch.left;
        }

        if (y < scratch.top) {
            scratch.height = scratch.height + (scratch.top - y);
            scratch.top = y;
        } else if (y > scratch.bottom()) {
            scratch.height = y - scratch.top;
        }
    }

    /**
     * Builds a ChartEditor for this chart and does not keep a reference to it.
     */
    public void openEditor() {
        new ChartEditor(this);
    }
}
