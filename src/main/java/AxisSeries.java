/*
 * Reads an axis description from a binary stream and draws its parts: a line segment at each item
 * boundary, tick marks every stepCount items, and labels that are either numeric values counting
 * up from baseX or series indexes. measureExtent sizes the labels by probing them through
 * tryLayout, and leaves multiColumn, state.wrap, stepCount and extraGap set. layoutVertical then
 * reads those same fields to place ticks and labels, so it should follow measureExtent.
 * layoutHorizontal adds subdivision marks inside each cell, and drawHeader redraws the first
 * segment from positions layoutVertical saved. Every boundary segment goes through drawSegment,
 * which adds an offset copy when the renderer enables offsets.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Keeps the settings read from the stream together with layout state that one call leaves for the
 * next, such as stepCount, multiColumn, extraGap and the saved first-segment position.
 */
public class AxisSeries
{
    AxisSeries parent;

        /** True when the labels alternate between two columns.
         */
    boolean multiColumn;

        /** Extra offset of every second label in two-column layout.
         */
    int extraGap;

        /** Index of the item to focus on.
         */
    int focusIndex;

        /** Position of the focus item, after layout. */
    int focusPos;

        /** Saved position of the first segment.
         */
    int savedLeft;
        /** Saved position
         */
    int savedTop;
        /** Saved position
         */
    int savedRight;
        /** Saved position
         */
    int savedBottom;

        /** Label field drawn for the items.
         */
    ReportField state = new ReportField();
    ReportField labelSegment;


    /**
     * Series mode: 0 labels cellCount numeric items, and 1 labels the renderer's series and stops
     * labelling at seriesCount; layoutHorizontal draws nothing in mode 1, and measureExtent sizes
     * labels only in mode 1.
     */
    byte mode;
    boolean suppressed;
    boolean showBorder;
    /**
     * Value 2 lays items out across the box width; any other value stacks them up the box height,
     * and 3 moves ticks and labels to the right edge.
     */
    byte kind;
    boolean trailing;
    /**
     * Major tick direction: 0 gives dy = size + padding, other values the opposite sign, and 2
     * also draws a mirrored second tick.
     */
    byte align;
    /**
     * Minor tick direction in layoutHorizontal, following the same 0 / other / 2 rule as align but
     * with length spacing.
     */
    byte side;
    /**
     * Major tick length, read as one signed byte, so it lies in -128..127; it doubles as the label
     * offset when the tick is shown.
     */
    short size;
    /**
     * Minor tick length, also read as a signed byte; layoutVertical uses it as the label offset
     * when leftSegment is shown.
     */
    short spacing;
    boolean hasHeader;
    boolean hasSpecial;
    boolean allowWide;
    boolean forceOne;
    boolean autoStep;
    byte shadowStyle;
    boolean decimalsEnabled;
    byte decimalPlaces;
    boolean fitPage;
    boolean fitLimit;
    /**
     * Starting countdown for ticks and labels in layoutVertical, and the first index probed by
     * tryLayout.
     */
    short startIndex;
    /**
     * Step that fitLimit copies into stepCount and that autoStep adds on each failed fit.
     */
    short stepSize;
    boolean autoRange;
    short minSize;
    short maxSize;
    /**
     * Value of the first numeric label in mode 0.
     */
    double baseX;
    double stepX;
    double spanX;
    byte numberType;
    boolean useComma;
    byte precision;
    boolean parentheses;
    /**
     * layoutHorizontal walks cellCount*rowCount subdivisions, so rowCount is the number of
     * subdivisions per cell.
     */
    short cellCount;
    short rowCount;
    /**
     * Boundary segments: first, last, focus and inner lines, blockSegment for major ticks,
     * leftSegment for minor ticks and edgeSegment for minor lines.
     */
    ChartElement firstSegment = new ChartElement();
    ChartElement lastSegment = new ChartElement();
    ChartElement focusSegment = new ChartElement();
    ChartElement blockSegment = new ChartElement();
    ChartElement leftSegment = new ChartElement();
    ChartElement innerSegment = new ChartElement();
    ChartElement edgeSegment = new ChartElement();

        /** True when drawing compact series */
    boolean compactMode;

        /** Item position in series as it is drawn.
         */
    int curLeft;
    int curTop;
    int curRight;
    int curBottom;

        /** Size of contents. */
    int contentSize;

        /** Number of items between drawn labels and tick marks.
         */
    short stepCount;

        /** Vertical offset of the labels.
         */
    int offsetY;

        /** Header height, reduced by offsetY and subtracted from the measured content size.
         */
    int headerHeight;

    /**
     * Added to the tick length and to the label offset on kind 2 axes in layoutVertical.
     */
    int padding;

        /** Increment of the tick value per item.
         */
    double growth;


        /** Read item from stream.
         */
    public void read(byte type, DataInputStream inp, byte md, boolean sup, byte knd) throws IOException
    {
        // The mode, suppression flag and kind come from the caller. Everything after them must be
        // read in exactly this order, because the stream carries no field tags and any change
        // shifts every later value.
        mode = md;
        suppressed = sup;
        kind = knd;
            showBorder = inp.readBoolean();
            trailing = inp.readBoolean();
            align = inp.readByte();
            side = inp.readByte();
            size = inp.readByte();
            spacing = inp.readByte();
            hasHeader = inp.readBoolean();
            hasSpecial = inp.readBoolean();
            allowWide = inp.readBoolean();
            forceOne = inp.readBoolean();
            autoStep = inp.readBoolean();
            shadowStyle = inp.readByte();
            decimalsEnabled = inp.readBoolean();
            decimalPlaces = inp.readByte();
            fitPage = inp.readBoolean();
            fitLimit = inp.readBoolean();
            startIndex = inp.readShort();
            stepSize = inp.readShort();
            autoRange = inp.readBoolean();
            minSize = inp.readShort();
            maxSize = inp.readShort();
            baseX = inp.readDouble();
            stepX = inp.readDouble();
            numberType = inp.readByte();
            useComma = inp.readBoolean();
            precision = inp.readByte();
            parentheses = inp.readBoolean();
            cellCount = inp.readShort();
            rowCount = inp.readShort();

            // Each segment reads its own block in this fixed order, using the same kind.
            firstSegment.read(inp, knd);
            lastSegment.read(inp, knd);
            focusSegment.read(inp, knd);
            blockSegment.read(inp, knd);
            leftSegment.read(inp, knd);
            innerSegment.read(inp, knd);
            edgeSegment.read(inp, knd);
    }


        /** Draws the items, their tick marks and their labels along the axis.
         */
    public void layoutVertical(Box box, byte mode, ChartRenderer rpt)
    {
            int dx = 0;         // Horizontal extent of tick mark
            int dy = 0;         // Vertical extent of tick mark
            int labelX = 0;     // Horizontal offset of label
            int x0 = 0;         // Offset of tick mark
            int y0 = 0;
            int gap = 0;        // Extra offset of every second label

            float expandLeft, expandRight, expandBottom, expandTop;
            float deltaX = 0;
            float deltaY = 0;
            int count = startIndex;         // Items left until next tick mark
            int labelCount = startIndex;    // Items left until next label
            int i;          // Item loop index
            int j;
            int itemCount;
            double val;
            // Alternating placement is used for two columns, a step above one, or wrapped labels.
            // Under this placement the first item gets no tick mark (the tick test in the loop)
            // unless the series is compact or trailing.
            boolean alternate = multiColumn || stepCount > 1 || state.wrap;
            Box axisBox = new Box(box);
            int seriesCount = 0;
            // The decimal settings are copied before any label draws, so mode 1 labels use them as
            // well.
            state.decimalsEnabled = decimalsEnabled;
            state.decimalPlaces = decimalPlaces;
            state.fixedDecimals = fitLimit;
            // offsetY is a field reset on every call; tryLayout later subtracts headerHeight minus
            // its current value.
            offsetY = 0;
            // With offsets enabled, the drawing area loses offsetX of width and is moved by
            // offsetY, which leaves room for the shifted copies that drawSegment draws.
            if (rpt.offsetEnabled)
            {
                axisBox.width -= rpt.offsetX;
                axisBox.moveTop(-rpt.offsetY);
            }

            // Mode 0 walks cellCount items. Mode 1 walks the renderer's visible items and returns
            // without drawing when there are no series.
            if (this.mode == 0)
                itemCount = cellCount;
            else
            {
                seriesCount = rpt.seriesCount;
                if (seriesCount <= 0)
                    return;
                itemCount = rpt.visibleCount;
            }
            // On kind 2 each boundary line runs from the box bottom to its top and steps right by
            // width/itemCount; for example, width 300 with 3 items gives deltaX 100 and lines at
            // left+0, 100, 200 and 300.
            if (kind == 2)
            {
                    expandLeft = axisBox.left;
                    expandBottom = axisBox.bottom();
                    expandRight = axisBox.left;
                    expandTop = axisBox.top;
                    deltaX = ((float)axisBox.width)/itemCount;
                    if (align == 0)
                        dy = size + padding;
                    else
                        dy = -size;
                    // Mode 1 labels drop by size+3 when trailing items are hidden; otherwise they
                    // are shifted half a slot across, so they sit centred in the item.
                    if (this.mode == 1)
                    {
                        if (rpt.trailingHidden)
                            offsetY = size + 3;
                        else
                        {
                            labelX = (int)(rpt.slotSize/2);
                            offsetY = 3;
                        }
                    }
                    // When ticks sit before the labels, offsetY is replaced by the visible tick
                    // length and then padding+2 is added; block size wins over spacing because it
                    // is assigned last. In mode 1 the tick is shifted by -labelX.
                    if (this.mode == 0 || (this.mode == 1 && alternate))
                    {
                        if (this.mode == 1)
                            x0 = -labelX;
                        if (!leftSegment.hidden && side != 1)
                            offsetY = spacing;
                        if (!blockSegment.hidden && align != 1)
                            offsetY = size;
                        offsetY += padding + 2;
                    }
            }
            else
            {
                // Other kinds draw each boundary line across the full box width and step upward by
                // height/itemCount, with deltaY negative, so item 0 sits at the bottom.
                expandLeft = axisBox.left;
                expandBottom = axisBox.bottom();
                expandRight = axisBox.right();
                expandTop = axisBox.bottom();
                if (align == 0)
                    dx = -size;
                else
                    dx = size;
                deltaY = -(((float)axisBox.height)/itemCount);
                // Mode 1 labels sit 5 to the left of the axis and move half a slot so they centre
                // in their item.
                if (this.mode == 1)
                {
                    labelX = -5;
                    offsetY = -(int)(rpt.slotSize/2);
                }
                // A visible tick pushes the label out by its length plus 4; in mode 1 the tick is
                // moved by -offsetY so it stays on the boundary line.
                if (this.mode == 0 || (this.mode == 1 && trailing))
                {
                    if (this.mode == 1)
                        y0 = -offsetY;
                    if (!leftSegment.hidden && side != 1)
                        labelX = -spacing;
                    if (!blockSegment.hidden && align != 1)
                        labelX = -size;
                    labelX -= 4;
                }
                // Kind 3 moves ticks to the right edge, which is the width plus offsetX, mirrors
                // the label offset about that edge and flips the tick direction.
                if (kind == 3)
                {
                    x0 = axisBox.width + rpt.offsetX;
                    y0 = rpt.offsetY;
                    labelX = -labelX + x0;
                    offsetY = rpt.offsetY;
                    dx = -dx;
                }
            }


        val = baseX;
        // b is a shared toggle used both for the compact tick stagger and for the label stagger
        // below.
        boolean b = false;

        // Runs over itemCount+1 boundaries, 0..itemCount inclusive, so both ends of the axis get a
        // segment.
        for (i=0; i<=itemCount; i++)
        {
            // In compact two-column layout, gap toggles so that every second tick mark is pushed
            // out by extraGap. The label toggle further down reuses the same flag b.
            if (multiColumn && compactMode)
            {
                if (b && count == 1)
                {
                    gap = extraGap;
                    b = false;
                }
                else
                {
                    gap = 0;
                    b = true;
                }
            }
                // The cur fields take the line from (expandLeft, expandBottom) to (expandRight,
                // expandTop), and drawSegment reads them.
                curLeft = Math.round(expandLeft);
                curTop = Math.round(expandBottom);
                curRight = Math.round(expandRight);
                curBottom = Math.round(expandTop);
                // A suppressed series draws no boundary segments but still records focusPos; ticks
                // and labels are still drawn.
                if (suppressed)
                {
                    if (i == focusIndex)
                        focusPos = Math.round(expandBottom);
                }
                else
                {
                    // The first line's coordinates are saved so drawHeader can redraw it later.
                    if (i == 0)
                    {
                        firstSegment.index = i;
                        savedLeft = curLeft;
                        savedTop = curTop;
                        savedRight = curRight;
                        savedBottom = curBottom;
                        drawSegment(firstSegment, mode, rpt, true, true);
                    }
                    else if (i==itemCount)
                    {
                        // The last line passes firstElement false, so with offsets enabled
                        // drawSegment draws only the shifted line and no connector.
                        lastSegment.index = i;
                            drawSegment(lastSegment, mode, rpt, false, true);
                    }
                    else if (i == focusIndex)
                    {
                        focusSegment.index = i;
                        // The focus line is moved one pixel at its far end on kind 2 and records
                        // its position along the axis.
                        if (kind == 2)
                        {
                            focusPos = Math.round(expandLeft);
                            curBottom++;
                        }
                        else
                            focusPos = Math.round(expandBottom);
                        drawSegment(focusSegment, mode, rpt, true, true);
                    }
                    else
                    {
                        // Inner lines are moved one pixel at their far end, curBottom on kind 2
                        // and curRight otherwise; the line just before the end is flagged as last.
                        if (kind == 2)
                            curBottom++;
                        else
                            curRight--;
                        innerSegment.index = i;
                        drawSegment(innerSegment, mode, rpt, true, i == itemCount-1);
                    }
                }
                // count falls from startIndex, and a tick is drawn when it reaches 1, after which
                // it restarts at stepCount. For example, startIndex 1 and stepCount 3 give ticks
                // at items 0, 3 and 6, or at 1, 4 and 7 when item 0 is skipped under alternate
                // placement.
                if (!alternate || compactMode || trailing || i != 0)
                {
                    if (count == 1)
                    {
                        count = stepCount;
                        // The stagger gap lengthens the tick only when align is 0.
                        if (align == 0)
                            j = gap;
                        else
                            j = 0;
                        blockSegment.startX = Math.round(expandLeft) + x0;
                        blockSegment.startY = Math.round(expandBottom) + y0;
                        blockSegment.endX = Math.round(expandLeft) + x0 + dx;
                        blockSegment.endY = Math.round(expandBottom) + y0 + j + dy;
                        blockSegment.index = i;
                        blockSegment.handleEvent(mode, rpt, i == itemCount);
                        // With align 2, a second tick is drawn in the opposite direction; it
                        // always adds gap.
                        if (align == 2)
                        {
                            blockSegment.endX = Math.round(expandLeft) + x0 - dx;
                            blockSegment.endY = Math.round(expandBottom) + y0 + gap - dy;
                            blockSegment.handleEvent(mode, rpt, i == itemCount);
                        }
                    }
                    else
                        count--;
                }
            // This test uses the mode parameter, the renderer's draw mode, and not the series
            // mode. When b is set and labelCount is 1, the label drops by extraGap, which staggers
            // labels between two rows.
            if (alternate && mode != 1 && !compactMode)
            {
                if (b && labelCount == 1)
                {
                    gap = extraGap;
                    b = false;
                }
                else
                {
                    gap = 0;
                    b = true;
                }
            }
                // In mode 0 every item gets a numeric label: val starts at baseX and grows by
                // growth per item, so baseX 0 with growth 25 gives 0, 25, 50 and so on. autoStep
                // is passed on as the thousands-separator flag.
                if (this.mode == 0)
                {
                    state.numericValue = val;
                    state.numericType = numberType;
                    state.useComma = useComma;
                    state.precision = precision;
                    state.parentheses = parentheses;
                    state.decimalsEnabled = decimalsEnabled;
                    state.decimalPlaces = decimalPlaces;
                    state.thousandsSeparator = autoStep;
                    state.startX = Math.round(expandLeft) + labelX;
                    state.startY = Math.round(expandBottom) + offsetY + gap;
                    state.index = i;
                    // For chart types 14 and 15 on kind 2, deltaX is replaced so that the next
                    // boundary lands on the position the document returns for item i, which makes
                    // the spacing uneven.
                    if ((rpt.chartType == 14 || rpt.chartType == 15) && kind == 2)
                       {
                        state.numericType = 3;
                        deltaX = ((Float)rpt.document.dispatch((short)2,
                                                      Integer.valueOf(i), axisBox, null, null, false)).floatValue() - expandLeft;
                        }

                    state.handleEvent(mode, rpt, i == itemCount);
                    val += growth;
                }
                else if (this.mode == 1 && i < seriesCount)
                {
                    // labelCount counts down like count, so labels fall every stepCount items.
                    if (labelCount == 1)
                    {
                        labelCount = stepCount;
                        state.startX = Math.round(expandLeft) + labelX;
                        state.startY = Math.round(expandBottom) + offsetY + gap;
                        // Labels number from 1 left to right on kind 2, but run from seriesCount
                        // downward on other kinds because items are stacked from the bottom.
                        if (kind == 2)
                            state.index = i + 1;
                        else
                            state.index = seriesCount - i;
                        // A label is last when no later label will be drawn; for example, with
                        // seriesCount 10 and stepCount 3, i = 7 leaves 3 items, so it is last.
                        boolean last;
                        if (stepCount == 1)
                            last = seriesCount-1 == i;
                        else if (seriesCount - i <= stepCount)
                            last = true;
                        else
                            last = false;
                        state.handleEvent(mode, rpt, last);
                    }
                    else
                        labelCount--;
                }
            // All four edges advance together, keeping the line's length and direction fixed.
            expandLeft += deltaX;
            expandBottom += deltaY;
            expandRight += deltaX;
            expandTop += deltaY;
        }
    }


        /** Draws the subdivision marks of the cells and their labels.
         */
    public void layoutHorizontal(Box box, byte mode, ChartRenderer rpt)
    {

        int dx = 0;
        int dy = 0;
        float expandLeft, expandRight, expandBottom, expandTop;
        float deltaX = 0;
        float deltaY = 0;
        int i;              // Item loop index
        int itemCount;      // Number of items
        int offsetX = 0;
        int offsetY = 0;
        Box axisBox = new Box(box);

        // Subdivisions exist only for mode 0 with more than one row per cell.
        if (this.mode == 1 || rowCount == 1)
            return;
            if (rpt.offsetEnabled)
            {
                axisBox.width -= rpt.offsetX;
                axisBox.moveTop(-rpt.offsetY);
            }

            // For example, cellCount 3 and rowCount 4 give 12 subdivisions.
            itemCount = cellCount*rowCount;
                // Chart types 14 and 15 on kind 2 take the subdivision count from the document
                // instead.
                if ((rpt.chartType == 14 || rpt.chartType == 15) && kind == 2)
                {
                    itemCount = ((Integer)rpt.document.dispatch((short)6,
                                                      null, null, null, null, false)).intValue();
                }
            // The geometry matches layoutVertical; minor ticks use spacing as their length, with a
            // direction set by side.
            if (kind == 2)
            {
                    expandLeft = axisBox.left;
                    expandBottom = axisBox.bottom();
                    expandRight = axisBox.left;
                    expandTop = axisBox.top;
                    deltaX = ((float)axisBox.width)/itemCount;
                    if (side == 0)
                        dy = spacing;
                    else
                        dy = -spacing;
             }
             else
               {
                    expandLeft = axisBox.left;
                    expandBottom = axisBox.bottom();
                    expandRight = axisBox.right();
                    expandTop = axisBox.bottom();
                    deltaY = -(((float)axisBox.height)/itemCount);
                    if (side == 0)
                        dx = -spacing;
                    else
                        dx = spacing;
                    // Kind 3 puts the minor ticks on the right edge pointing the other way, as in
                    // layoutVertical.
                    if (kind == 3)
                    {
                        dx = -dx;
                        offsetX = rpt.offsetX + axisBox.width;
                        offsetY = rpt.offsetY;
                    }
            }


        int stackCount = 0;     // Number of completed rows
        boolean drawEdge = false;
        boolean edgeLast = false;
        // Index of the current cell, passed to the document to get that cell's row count.
        int tableIdx = 0;
        int count;

        // This overwrites the rowCount field with the document's row count for cell 0, and the new
        // value persists after the call.
        if ((rpt.chartType == 14 || rpt.chartType == 15) && kind == 2)
        {
            rowCount = (short)((Integer)rpt.document.dispatch((short)7,
                                  Integer.valueOf(0), null, null, null, false)).intValue();
        }
        // count falls once per subdivision and hits 0 at a cell boundary. With rowCount 4 and 12
        // items, boundaries fall at i = 4 and 8.
        count = rowCount;
        for (i=0; i<=itemCount; i++)
        {
            drawEdge = false;
            edgeLast = false;
            boolean drawTick = false;
            boolean tickLast = false;
            // At the two ends and at cell boundaries, minor marks stand in only where the matching
            // major segment or tick is hidden.
            if (i == 0)
            {
                if (firstSegment.hidden)
                    drawEdge = true;
                if (blockSegment.hidden)
                    drawTick = true;
            }
            else if (i == itemCount)
            {
                if (lastSegment.hidden)
                {
                    drawEdge = true;
                    edgeLast = true;
                }
                if (blockSegment.hidden)
                {
                    drawTick = true;
                    tickLast = true;
                }
            }
            else if (count == 0)
            {
                // At a cell boundary the countdown restarts with the next cell's row count; the
                // focus cell is matched by its boundary number, stackCount.
                tableIdx++;
                count = rowCount;
                if ((rpt.chartType == 14 || rpt.chartType == 15) && kind == 2)
                {
                   count = ((Integer)rpt.document.dispatch((short)7,
                                              Integer.valueOf(tableIdx), null, null, null, false)).intValue();
                }
                if (blockSegment.hidden)
                    drawTick = true;
                stackCount++;
                if (stackCount == focusIndex)
                {
                    if (focusSegment.hidden)
                        drawEdge = true;
                }
                else if (innerSegment.hidden)
                    drawEdge = true;
            }
            else
            {
                // Interior subdivisions always draw both a tick and a line. The one before the end
                // is flagged last when the end itself will draw nothing minor.
                drawTick = true;
                drawEdge = true;
                if (i == itemCount-1 && !lastSegment.hidden)
                    edgeLast = true;
                if (i == itemCount-1 && !blockSegment.hidden)
                    tickLast = true;
            }
            // Suppression removes the minor lines only; minor ticks are still drawn.
            if (suppressed)
                drawEdge = false;
                if (drawEdge)
                {
                    edgeSegment.index = i;
                    curLeft = Math.round(expandLeft);
                    curTop = Math.round(expandBottom);
                    curRight = Math.round(expandRight);
                    curBottom = Math.round(expandTop);
                    drawSegment(edgeSegment, mode, rpt, true, edgeLast);
                }

                if ((rpt.chartType == 14 || rpt.chartType == 15) && kind == 2)
                {
                    // The label index restarts at 0 and then rises once per subdivision, whether
                    // or not a label is drawn.
                    if (i == 0)
                        labelSegment.index = 0;
                    // The step to the next subdivision comes from the document's position for i,
                    // so labels follow the uneven spacing.
                    deltaX = ((Float)rpt.document.dispatch((short)3,
                                                  Integer.valueOf(i), axisBox, null, null, false)).floatValue() - expandLeft;

                    labelSegment.startY = Math.round(expandBottom) + 2;    // Gap between line and label
                    // thousandsSeparator is used here as a placement flag: when set, the label
                    // sits on the boundary, pushed down by dy when dy is positive; otherwise it is
                    // centred in the interval.
                    if (labelSegment.thousandsSeparator)
                    {
                        labelSegment.startX = Math.round(expandLeft);
                        if (dy > 0)
                            labelSegment.startY += dy;
                    }
                    else
                        labelSegment.startX = Math.round(expandLeft) + (int)(deltaX / 2.0F);


                    // && binds tighter than ||, so the label is drawn where a tick is drawn or at
                    // a cell start for centred labels. A centred label is never drawn at the final
                    // boundary, since no interval follows it.
                    if ((drawTick || count == rowCount && !labelSegment.thousandsSeparator) &&
                        (labelSegment.thousandsSeparator || i != itemCount))
                    {
                        labelSegment.handleEvent(mode, rpt, tickLast);
                    }
                    labelSegment.index++;
                }


            if (drawTick)
            {
                leftSegment.startX = Math.round(expandLeft) + offsetX;
                leftSegment.startY = Math.round(expandBottom) + offsetY;
                leftSegment.endX = Math.round(expandLeft) + dx + offsetX;
                leftSegment.endY = Math.round(expandBottom) + dy + offsetY;
                leftSegment.index = i;
                if (i <= itemCount)
                {
                    leftSegment.handleEvent(mode, rpt, tickLast);
                    // With side 2, a mirrored second minor tick is drawn.
                    if (side == 2)
                    {
                        leftSegment.endX = Math.round(expandLeft) - dx + offsetX;
                        leftSegment.endY = Math.round(expandBottom) - dy + offsetY;
                        leftSegment.handleEvent(mode, rpt, tickLast);
                    }
                }
            }

            expandLeft += deltaX;
            expandBottom += deltaY;
            expandRight += deltaX;
            expandTop += deltaY;
            // count falls on every pass, including the ends, which keeps the boundaries at every
            // rowCount items.
            count--;
        }
    }


        /** Redraws the first segment at its saved position.
         */
    public void drawHeader(Box box, byte mode, ChartRenderer rpt)
    {
            // This uses the line saved at item 0 by layoutVertical, which saves it only for an
            // unsuppressed series.
            firstSegment.startX = savedLeft;
            firstSegment.startY = savedTop;
            firstSegment.endX = savedRight;
            firstSegment.endY = savedBottom;
            firstSegment.handleEvent(mode, rpt, true);
            // With offsets enabled, the start moves to the saved far end plus the offset while the
            // end stays put, giving the connector to the shifted copy.
            if (rpt.offsetEnabled)
            {
                firstSegment.startX = savedRight + rpt.offsetX;
                firstSegment.startY = savedBottom + rpt.offsetY;
                firstSegment.handleEvent(mode, rpt, true);
            }
    }


        /** Measures the space the labels need. Returns 0 when there is nothing to measure.
         */
    public int measureExtent(float width, ChartRenderer rpt)
    {
            short sz;


            // extraGap and compactMode are recomputed on every call; layoutVertical reads both
            // later.
            extraGap = 0;
            compactMode = false;
            sz = 0;
            if (rpt.chartType == 5 || rpt.chartType == 4)
                compactMode = true;
            // The tick length counts toward the extent unless the series is compact or the tick is
            // hidden.
            if (!compactMode && !blockSegment.hidden)
                sz = size;
            // Only mode 1 series on kind 2 axes with a visible label field are measured.
            if (mode == 1 && kind == 2)
            {
                if (!state.hidden)
                {
                    if (!hasHeader)
                    {
                        // Without a header, fitPage wraps labels and fitLimit fixes the step; each
                        // runs a layout, and the result is whatever the last layout measured plus
                        // the tick size.
                        if (fitPage)
                        {
                            state.wrap = true;
                            tryLayout(width, rpt);
                        }
                        if (fitLimit)
                        {
                            // This repeats the test just above, so it always holds here;
                            // stepCount is taken over from stepSize unchanged.
                            if (fitLimit)
                                stepCount = stepSize;
                            // With one label per item, the tick length is left out of the extent.
                            if (stepCount == 1)
                                sz = 0;
                            tryLayout(width, rpt);
                        }
                        return contentSize + sz;
                    }
                    else
                    {
                            /* Case 1. Try fitting all entries into one column. */
                        if (tryLayout(width, rpt))
                            return contentSize;

                        if (hasSpecial)
                        {
                                /* Case 2. Try again with the special style. */
                            state.format.style = shadowStyle;
                            if (tryLayout(width, rpt))
                                return contentSize;
                        }
                        if (allowWide)
                        {
                                /* Case 3. Try fitting all entries into two alternating columns. */
                            multiColumn = true;
                            if (tryLayout(width, rpt))
                            {
                                // The stagger is the height of the last label probed, and it adds
                                // to the extent.
                                extraGap = rpt.scratch.height;
                                return contentSize + extraGap + sz;
                            }
                        }
                        if (forceOne)
                        {
                                /* Case 4: Try one wrapped column. */
                            multiColumn = false;
                            state.wrap = true;
                            // A wrapped column is accepted even when it overlaps, unless autoStep
                            // can still try wider steps.
                            if (tryLayout(width, rpt))
                                return contentSize + sz;
                            else if (!autoStep)
                                return contentSize + sz;
                        }
                        if(autoStep)
                        {
                                /* Case 5: Increase the step until the labels fit. */
                            stepCount = stepSize;
                            multiColumn = false;
                            // The space grows with the step; with stepSize 2, layouts are tried at
                            // width*2 with step 2, then width*4 with step 4, and so on until the
                            // labels fit.
                            while (!tryLayout(width*stepCount, rpt))
                                stepCount = (short)(stepCount+stepSize);
                            return contentSize + sz;
                        }
                    }
                }
            }
            // Any other mode or kind, a hidden label field, or labels with a header that fit in
            // none of the cases produce 0 here. A header-less series has returned its contentSize
            // from the last layout plus the tick size above.
            return 0;
    }


        /** Lays out the labels in the given width. Returns false if neighbouring labels overlap.
         */
    boolean tryLayout(float width, ChartRenderer rpt)
    {
        // left and right hold the previous label box in each column, for overlap checks against
        // the next one.
        Box left = new Box();
        Box right = new Box();
        int seqL = 0;
        int seqR = 0;
        boolean fits = true;
        int j = 1;
        contentSize = 0;
        // Labels need 5 units between them, or 2 when wrapping.
        int gap = 5;
        if (state.wrap)
            gap = 2;
        state.startY = 0;
        state.startX = 0;
        state.align = 3;
        // Labels are probed at the origin with align 3 and draw mode 1, and the results go into
        // rpt.scratch; align 0 is restored after the loop so later real draws are not left in the
        // probe alignment.
        for (int i=startIndex; i<=rpt.seriesCount; i=i+stepCount)
        {
            rpt.scratch.left = 0;
            rpt.scratch.top = 0;
            rpt.scratch.width = 0;
            rpt.scratch.height = 0;
            state.index = i;
            // Draw mode 1 measures the label, and its box is read back from rpt.scratch, which is
            // zeroed before each probe.
            state.handleEvent((byte)1, rpt, false);
            // contentSize tracks the tallest label probed.
            if (rpt.scratch.height > contentSize)
                contentSize = rpt.scratch.height;
            if (multiColumn)
            {
                // j starts at 1, so the first label goes to the left column, and columns then
                // alternate.
                if (j != 0)
                {
                    // Neighbours in one column are two items apart, so they may use twice the
                    // width. For example, width 20 with widths 50 and 30 gives 25 + 15 + 5 = 45,
                    // which exceeds 40, so the labels overlap and probing stops.
                    if (seqL != 0 && rpt.scratch.width / 2 + left.width / 2 + gap > width * 2)
                    {
                        fits = false;
                        break;
                    }
                    else
                    {
                        seqL = 1;
                        left = new Box(rpt.scratch);
                    }
                }
                if (j == 0)
                {
                    if (seqR != 0 && rpt.scratch.width / 2 + right.width / 2 + gap > width * 2)
                    {
                        fits = false;
                        break;
                    }
                    else
                    {
                        seqR = 1;
                        right = new Box(rpt.scratch);
                    }
                }
                j ^= 1;   // Toggle left/right
            }
            else
            {
                // Adjacent labels overlap when half of each width plus the gap exceeds width.
                // Probing continues after a failure so contentSize still reaches the tallest
                // label.
                if (seqL != 0 && rpt.scratch.width / 2 + left.width / 2 + gap > width)
                    fits = false;
                left = new Box(rpt.scratch);
                seqL = 1;
            }
        }
        state.align = 0;
        // The header height net of the label offset is removed; for example, headerHeight 10 and
        // offsetY 4 subtract 6.
        contentSize = contentSize - (headerHeight - offsetY);
        return fits;
    }


        /** Draw series element.
         */
    public void drawSegment(ChartElement el, byte mode, ChartRenderer rpt, boolean firstElement, boolean lastInAxis)
    {
            // With offsets enabled, a connector runs from the line's start to the start shifted by
            // the offset (drawn only for firstElement). The line itself is then drawn shifted,
            // from its far end plus the offset back to that shifted start.
            if (rpt.offsetEnabled)
            {
                el.startX = curLeft;
                el.startY = curTop;
                el.endX = curLeft + rpt.offsetX;
                el.endY = curTop + rpt.offsetY;
                if (firstElement)
                    el.handleEvent(mode, rpt, lastInAxis);
                el.startX = curRight + rpt.offsetX;
                el.startY = curBottom + rpt.offsetY;
            }
            else
            {
                el.startX = curLeft;
                el.startY = curTop;
                el.endX = curRight;
                el.endY = curBottom;
            }
            // This single call draws the line in both cases: the plain line, or the shifted one.
            el.handleEvent(mode, rpt, lastInAxis);
    }

} // class AxisSeries
