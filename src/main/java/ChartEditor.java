/*
 * Turns a sheet's rows into XY, bubble or time-plot series, then draws or hit-tests them for a
 * ChartRenderer, which reaches it only through dispatch codes. Code 8 must come first. It runs
 * readPoints, which fills xs, ys and sizes, sizes each series' CurveShape arrays and fits both
 * axes, building calendar ticks for time plots. Code 10 then maps those values to pixels through
 * the chart's scale and draws or hit-tests every series. Codes 1, 2, 3, 6 and 7 read the tick
 * arrays that calendarTicks left for the time axis's labels and positions.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The plot module: XY (chart type 7), bubble (8) and time plots (14 with lines, 15 points only).
 * It is the chart's document. Each sheet row is one series: its name, then its points, pairs
 * (x, y) or, for bubbles, triples (x, y, size). A time plot's x is a date written as text.
 */
public class ChartEditor extends Document {

    ChartRenderer chart;

    // the date pattern of the appearance file's chunk 18
    String pattern;

    // each series' points in data units
    double[][] xs;
    /**
     * Indexed like xs: entry 0 stays null and entry i holds series i's y values, one per kept
     * point.
     */
    double[][] ys;
    /**
     * Bubble sizes per point; for other chart types each entry repeats the point's y.
     */
    double[][] sizes;
    /**
     * Largest size over all series, 0 when none is positive; diameter scales each bubble against
     * it.
     */
    double maxSize;

    // a time plot's calendar ticks, in milliseconds: the major ticks and every minor tick
    long[] major = new long[0];
    /**
     * Starts at major[0] and, since each major interval is stepped out to its end, ends on the
     * last major tick.
     */
    long[] minor = new long[0];
    /**
     * Entry k counts the minor steps inside major interval k, so it has one entry fewer than
     * major.
     */
    int[] minorPerMajor = new int[0];

    /**
     * Registering as the chart's document is how the chart's dispatch calls reach this object.
     */
    public ChartEditor(ChartRenderer chart) {
        this.chart = chart;
        chart.document = this;
    }

    boolean timePlot() {
        return chart.chartType == 14 || chart.chartType == 15;
    }

    public Object dispatch(short code, Object a, Object b, Object c, Object[] args, boolean flag) {
        switch (code) {
            case 1:
                // Code 1 formats major tick a as a date label, clamping an index past the end to
                // the last tick; here pattern is preferred over chart.title.
                return new SimpleDateFormat(datePattern(pattern, chart.title)).format(new Date(major[Math.min(((Integer) a).intValue(), major.length - 1)]));
            case 2:
                // Codes 2 and 3 shift the caller's index by one, so a of 0 gives the x of tick 1,
                // the second entry.
                return Float.valueOf(position(major, ((Integer) a).intValue() + 1, (Box) b));
            case 3:
                return Float.valueOf(position(minor, ((Integer) a).intValue() + 1, (Box) b));
            case 4:
                drawMarker(((Integer) a).intValue(), (Point) b, (Color) c);
                break;
            case 5: {
                CurveShape shape = (CurveShape) a;
                // Bubble charts always use a circle; other types take the mark kind from
                // shape.size, centred on the shape's box.
                drawMarker(chart.chartType == 8 ? PopChart.MARK_CIRCLE : shape.size,
                        new Point(shape.box.left + shape.box.width / 2, shape.box.top + shape.box.height / 2), shape.color);
                break;
            }
            case 6:
                return Integer.valueOf(minor.length - 1);
            case 7: {
                int k = ((Integer) a).intValue();
                // Indexes past the last major interval count as having no minor ticks.
                return Integer.valueOf(k < minorPerMajor.length ? minorPerMajor[k] : 0);
            }
            case 8:
                readPoints();
                break;
            case 9:
                pattern = (String) a;
                break;
            case 10:
                return Boolean.valueOf(paint(((Integer) a).byteValue()));
        }
        return Boolean.FALSE;
    }

    /**
     * The first pattern that is set, or none.
     */
    static String datePattern(String first, String second) {
        return first != null ? first : second != null ? second : "";
    }

    /**
     * The x of tick i along the axis box; past the last tick, the box's right edge.
     */
    float position(long[] ticks, int i, Box box) {
        // Fewer than two major ticks leave no span to divide by, so every tick falls on the right
        // edge.
        if (i >= ticks.length || major.length < 2) {
            return box.right();
        }
        // Scales the tick's offset from the first major tick by the whole major span: for major
        // ticks 0, 100 and 200 with left 10 and width 50, tick 1 lands at 10 + 100 / 200 × 50 =
        // 35.
        return box.left + (float) (ticks[i] - major[0]) / (major[major.length - 1] - major[0]) * box.width;
    }

    AxisSeries axis(boolean x) {
        AxisSeries axis = chart.axisHead;
        // Follows the parent chain to the first mode-0 axis whose kind-2 test matches x; the
        // result is null when none does.
        while (axis != null && (axis.mode != 0 || (axis.kind == 2) != x)) {
            axis = axis.parent;
        }
        return axis;
    }

    /**
     * computeScale's id of the x or the y axis: its place among the mode-0 axes.
     */
    int axisId(boolean x) {
        // Only mode-0 axes are counted, so for a chain holding a kind-2 then a kind-1 value axis,
        // the x axis gets id 1 and the y axis id 2.
        int id = 0;
        for (AxisSeries axis = chart.axisHead; axis != null; axis = axis.parent) {
            if (axis.mode == 0) {
                id++;
                if ((axis.kind == 2) == x) {
                    return id;
                }
            }
        }
        return 1;
    }

    /**
     * Code 8: reads every series' points and fits the axes to them.
     */
    void readPoints() {
        int n = chart.categoryCount;
        // Bubbles take three cells per point (x, y, size), the other types two.
        int step = chart.chartType == 8 ? 3 : 2;
        // Time plots parse x text with chart.title as the pattern when it is set, otherwise with
        // pattern.
        SimpleDateFormat input = new SimpleDateFormat(datePattern(chart.title, pattern));
        double minX = 0, maxX = 0, minY = 0, maxY = 0;
        boolean seen = false;
        // Sized n + 1 so series i sits at index i.
        xs = new double[n + 1][];
        ys = new double[n + 1][];
        sizes = new double[n + 1][];
        maxSize = 0;
        for (int i = 1; i <= n; i++) {
            int columns = chart.sheet.columnCount;
            // Each point uses at least two columns, so columns bounds the point count; the arrays
            // are trimmed to count below.
            double[] px = new double[columns], py = new double[columns], ps = new double[columns];
            int count = 0;
            // Groups start at column 2, after the name column, and a group that would run past the
            // last column is dropped.
            for (int col = 2; col + step - 1 <= columns; col += step) {
                CellContent x = chart.sheet.getEntry(col, false, i, true);
                CellContent y = chart.sheet.getEntry(col + 1, false, i, true);
                // Without a size column the y cell stands in for size, so the checks and maxSize
                // below see the y value.
                CellContent size = step == 3 ? chart.sheet.getEntry(col + 2, false, i, true) : y;
                // A point is skipped unless y and size are numbers (type 1).
                if (x == null || y == null || size == null || y.type != 1 || size.type != 1) {
                    continue;
                }
                if (timePlot()) {
                    // Only text cells (type 2) are read as dates; parse with a ParsePosition
                    // returns null rather than throwing on a mismatch, and ignores any text after
                    // the date.
                    Date date = x.type == 2 ? input.parse(x.text, new ParsePosition(0)) : null;
                    if (date == null) {
                        continue;
                    }
                    // Time x values are kept in milliseconds, the unit the tick arrays use.
                    px[count] = date.getTime();
                } else if (x.type == 1) {
                    px[count] = x.number;
                } else {
                    continue;
                }
                py[count] = y.number;
                ps[count] = size.number;
                // seen lets the first kept point set all four bounds; with no points at all they
                // stay 0.
                if (!seen || px[count] < minX) {
                    minX = px[count];
                }
                if (!seen || px[count] > maxX) {
                    maxX = px[count];
                }
                if (!seen || py[count] < minY) {
                    minY = py[count];
                }
                if (!seen || py[count] > maxY) {
                    maxY = py[count];
                }
                seen = true;
                maxSize = Math.max(maxSize, ps[count]);
                count++;
            }
            xs[i] = java.util.Arrays.copyOf(px, count);
            ys[i] = java.util.Arrays.copyOf(py, count);
            sizes[i] = java.util.Arrays.copyOf(ps, count);
            CurveShape shape = chart.seriesAt(i);
            shape.xs = new int[count];
            shape.ys = new int[count];
        }
        AxisSeries x = axis(true);
        AxisSeries y = axis(false);
        if (timePlot()) {
            // The time axis is laid on calendar ticks instead of a fitted range: baseX takes the
            // first major tick, stepX the last, one cell per major interval and growth the mean
            // interval length.
            calendarTicks((long) minX, (long) maxX);
            x.focusIndex = -1;
            x.baseX = major[0];
            x.stepX = major[major.length - 1];
            x.cellCount = (short) (major.length - 1);
            x.growth = (x.stepX - x.baseX) / x.cellCount;
        } else {
            chart.fitAxisRange(x, maxX, minX, false, 0, 0, null);
        }
        chart.fitAxisRange(y, maxY, minY, false, 0, 0, null);
    }

    /**
     * Major ticks on whole years, months or days, chosen from the span, and minor ticks one unit
     * finer: months in a year, days in a month, hours in a day.
     */
    void calendarTicks(long from, long to) {
        long days = (to - from) / 86400000L;
        // More than 730 days gives yearly majors, more than 60 monthly, otherwise daily; a 100-day
        // span gives month majors with day minors.
        int unit = days > 730 ? Calendar.YEAR : days > 60 ? Calendar.MONTH : Calendar.DAY_OF_MONTH;
        int finer = unit == Calendar.YEAR ? Calendar.MONTH : unit == Calendar.MONTH ? Calendar.DAY_OF_MONTH : Calendar.HOUR_OF_DAY;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(from);
        // Snaps the start down to local midnight, then to the first of the month and to January as
        // the unit needs, so the first major tick is at or before from.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (unit != Calendar.DAY_OF_MONTH) {
            c.set(Calendar.DAY_OF_MONTH, 1);
        }
        if (unit == Calendar.YEAR) {
            c.set(Calendar.MONTH, 0);
        }
        java.util.List<Long> majors = new java.util.ArrayList<Long>();
        java.util.List<Long> minors = new java.util.ArrayList<Long>();
        java.util.List<Integer> counts = new java.util.ArrayList<Integer>();
        majors.add(c.getTimeInMillis());
        minors.add(c.getTimeInMillis());
        // Each pass steps the finer field from one major tick to the next, recording every minor
        // tick, so a 30-day month gives count 30. The do-while yields at least one interval and
        // stops once a major tick reaches to.
        do {
            Calendar next = (Calendar) c.clone();
            next.add(unit, 1);
            int count = 0;
            while (c.before(next)) {
                c.add(finer, 1);
                minors.add(c.getTimeInMillis());
                count++;
            }
            counts.add(count);
            majors.add(c.getTimeInMillis());
        } while (c.getTimeInMillis() < to);
        major = majors.stream().mapToLong(Long::longValue).toArray();
        minor = minors.stream().mapToLong(Long::longValue).toArray();
        minorPerMajor = counts.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * Code 10: draws (pass 0) or hit-tests (pass 13) every series through its CurveShape; a pass
     * of 1 measures nothing.
     */
    boolean paint(byte pass) {
        // Pass 1, or a call before readPoints, does nothing.
        if (pass == 1 || xs == null) {
            return false;
        }
        Box bounds = chart.plotBounds;
        // Each axis's origin is read from chart.axisOrigin straight after that axis's computeScale
        // call, so the x origin is captured before the y call runs.
        double xRange = chart.computeScale(axisId(true), bounds.left, bounds.right());
        int xOrigin = chart.axisOrigin;
        double yRange = chart.computeScale(axisId(false), bounds.bottom(), bounds.top);
        int yOrigin = chart.axisOrigin;
        for (int i = 1; i < xs.length; i++) {
            CurveShape shape = chart.seriesAt(i);
            // Kind 4 (line with points) for chart type 14, kind 5 (points only) otherwise.
            shape.kind = (byte) (chart.chartType == 14 ? 4 : 5);
            shape.colorIndex = (short) i;
            int count = xs[i].length;
            for (int j = 0; j < count; j++) {
                // Value over range times plot size, offset from the origin; y is subtracted
                // because screen y grows downward. With range 200 and width 400, x = 50 lands 100
                // pixels right of the origin.
                shape.xs[j] = xOrigin + (int) Math.round(xs[i][j] / xRange * bounds.width);
                shape.ys[j] = yOrigin - (int) Math.round(ys[i][j] / yRange * bounds.height);
            }
            if (pass == 13) {
                // each point on its own, so the item under the pointer has the point's position
                int[] px = shape.xs, py = shape.ys;
                for (int j = 0; j < count; j++) {
                    int d = diameter(i, j);
                    // One-based point position, reported as the hit index.
                    shape.index = j + 1;
                    if (chart.chartType == 8) {
                        shape.kind = 0;
                        // A bubble is hit-tested as the square box around its circle.
                        shape.box.setBounds(px[j] - d / 2, py[j] - d / 2, px[j] + d / 2, py[j] + d / 2);
                    } else {
                        shape.kind = 5;
                        shape.xs = new int[] {px[j]};
                        shape.ys = new int[] {py[j]};
                        shape.pointCount = 1;
                    }
                    // The last argument is true only for the last series.
                    boolean hit = shape.handleEvent(pass, chart, i == xs.length - 1);
                    // The full arrays are restored before any return, so even after a hit the
                    // shape still holds every point.
                    shape.xs = px;
                    shape.ys = py;
                    if (hit) {
                        return true;
                    }
                }
            } else if (chart.chartType == 8) {
                Graphics g = chart.painter.graphics;
                g.setColor(shape.color);
                for (int j = 0; j < count; j++) {
                    int d = diameter(i, j);
                    g.fillOval(shape.xs[j] - d / 2, shape.ys[j] - d / 2, d, d);
                }
            } else {
                // Lines and plain points are drawn by the shape itself over its first count
                // points.
                shape.pointCount = count;
                shape.handleEvent(pass, chart, i == xs.length - 1);
            }
        }
        return false;
    }

    /**
     * A bubble's diameter: its area follows its size, and the largest is a sixth of the plot's
     * height across.
     */
    int diameter(int series, int point) {
        if (chart.chartType != 8 || maxSize <= 0) {
            // Seven pixels, the size of drawMarker's square and circle.
            return 7;
        }
        // The diameter grows with the square root of size, so area follows size: with height 300
        // and a size a quarter of the largest, the diameter is 50 × 0.5 = 25. A negative size
        // gives NaN, which rounds to 0.
        return (int) Math.round(chart.plotBounds.height / 6.0 * Math.sqrt(sizes[series][point] / maxSize));
    }

    /**
     * Code 4: one point's marker, 1 square, 2 circle, 3 triangle, 0 none.
     */
    void drawMarker(int mark, Point p, Color color) {
        Graphics g = chart.painter.graphics;
        g.setColor(color);
        if (mark == PopChart.MARK_SQUARE) {
            // Covers p.x - 3 to p.x + 3; a mark other than the three listed draws nothing.
            g.fillRect(p.x - 3, p.y - 3, 7, 7);
        } else if (mark == PopChart.MARK_CIRCLE) {
            g.fillOval(p.x - 3, p.y - 3, 7, 7);
        } else if (mark == PopChart.MARK_TRIANGLE) {
            // Upward triangle 8 pixels wide and 7 high around p.
            g.fillPolygon(new int[] {p.x - 4, p.x, p.x + 4}, new int[] {p.y + 3, p.y - 4, p.y + 3}, 3);
        }
    }
}
