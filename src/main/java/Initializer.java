import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.geom.Line2D;
import java.net.URL;

/**
 * The interaction module: drill-down links and pop-up labels. It is the painter's document and
 * answers the codes PopChart, ChartElement and the painters send it.
 */
public class Initializer extends Document {

    Painter painter;

    // the drill-down links, chained through next
    Link links;

    // the pointer position being tested
    int pointerX, pointerY;

    // the item under the pointer: its chart, page, position and series
    ChartRenderer hitChart;
    int hitPage;
    int hitIndex;
    int hitSeries;

    static class Link {
        ChartRenderer chart;
        int[] categories;
        int[] series;
        String url;
        String target;
        Link next;
    }

    public Initializer(Painter painter) {
        this.painter = painter;
        painter.document = this;
    }

    /**
     * Codes sent by PopChart, ChartElement and the painters. Every code answers Boolean.FALSE
     * except 3.
     */
    public Object dispatch(short code, Object a, Object b, Object c, Object[] args, boolean flag) {
        switch (code) {
            case 1:
                addLink((Element) a, (String) b, (String[]) args, flag);
                break;
            case 2:
                openLink((PopChart) a);
                break;
            case 3:
                return Boolean.valueOf(hit((ChartRenderer) a, (ChartElement) b));
            case 4: {
                ChartRenderer chart = hitChart;
                // The earlier hit is kept so that a repaint happens only when the item under the
                // pointer changes.
                int page = hitPage, index = hitIndex, series = hitSeries;
                findItem((PopChart) a);
                if (chart != hitChart || page != hitPage || index != hitIndex || series != hitSeries) {
                    ((PopChart) a).repaint();
                }
                break;
            }
            case 5:
                drawLabel((PopChart) a);
                break;
        }
        return Boolean.FALSE;
    }

    /**
     * ddEnable(category, series, url[, target]) on the named graph; the first one after new data
     * drops the graph's earlier links.
     */
    void addLink(Element components, String name, String[] args, boolean first) {
        Element element = components;
        // A component with this name must exist. The match ignores case.
        while (!name.equalsIgnoreCase(element.describe())) {
            element = element.nextSibling;
        }
        Link link = new Link();
        link.chart = (ChartRenderer) element.content;
        link.categories = range(args[0]);
        link.series = range(args[1]);
        link.url = args[2];
        // args must hold four entries. A null target opens the link without one.
        link.target = args[3];
        if (first) {
            // The head run is unlinked first, since the head has no predecessor. Later runs are
            // then unlinked through l.next.
            while (links != null && links.chart == link.chart) {
                links = links.next;
            }
            for (Link l = links; l != null; l = l.next) {
                while (l.next != null && l.next.chart == link.chart) {
                    l.next = l.next.next;
                }
            }
        }
        // New links go to the front, so the newest match is found first.
        link.next = links;
        links = link;
    }

    /**
     * An index or a "min-max" range, as filterCategory and filterSeries take them.
     */
    static int[] range(String s) {
        // "3" gives {3, 3} and "2-5" gives {2, 5}. Both bounds are inclusive.
        int dash = s.indexOf('-');
        if (dash == -1) {
            int i = Integer.parseInt(s.trim());
            return new int[] {i, i};
        }
        return new int[] {Integer.parseInt(s.substring(0, dash).trim()), Integer.parseInt(s.substring(dash + 1).trim())};
    }

    void openLink(PopChart applet) {
        findItem(applet);
        // With no item under the pointer, no link opens.
        for (Link l = links; l != null && hitChart != null; l = l.next) {
            if (l.chart == hitChart && hitIndex >= l.categories[0] && hitIndex <= l.categories[1]
                    && hitSeries >= l.series[0] && hitSeries <= l.series[1]) {
                try {
                    URL url = new URL(applet.getDocumentBase(), l.url);
                    if (l.target != null) {
                        applet.getAppletContext().showDocument(url, l.target);
                    } else {
                        applet.getAppletContext().showDocument(url);
                    }
                } catch (java.net.MalformedURLException e) {
                    applet.showStatus(e.getMessage());
                }
                return;
            }
        }
    }

    /**
     * Runs each shown graph's passes 13 at the pointer; the first element that answers true is the
     * item under it.
     */
    void findItem(PopChart applet) {
        pointerX = applet.mouseX;
        pointerY = applet.mouseY;
        hitChart = null;
        // Cleared first, so a miss leaves no earlier item behind.
        hitPage = hitIndex = hitSeries = 0;
        // Counts graphs (type 0) from 1, hidden ones included. hit stores this count as hitPage.
        painter.pageIndex = 0;
        for (Element e = applet.components; e != null; e = e.nextSibling) {
            if (e.type == 0) {
                painter.pageIndex++;
                ChartRenderer chart = (ChartRenderer) e.content;
                // Short-circuits, so the search stops at the first layer that reports a hit.
                if (!e.hidden && (chart.paintLayers((byte) 13) || chart.paintByType((byte) 13) || chart.paintOverlay((byte) 13))) {
                    return;
                }
            }
        }
    }

    /**
     * Code 3: whether the pointer is inside the element; when it is, the element is kept as the
     * item under the pointer.
     */
    boolean hit(ChartRenderer chart, ChartElement element) {
        if (!(element instanceof CurveShape)) {
            return false;
        }
        CurveShape shape = (CurveShape) element;
        boolean inside = false;
        switch (shape.kind) {
            case 0:
            case 6:
            case 8:
                inside = pointerX >= shape.box.left && pointerX <= shape.box.right()
                        && pointerY >= shape.box.top && pointerY <= shape.box.bottom();
                break;
            case 2:
                inside = !shape.filled && new Polygon(shape.xs, shape.ys, shape.pointCount).contains(pointerX, pointerY);
                break;
            case 1:
            case 4:
                double reach = Math.max(shape.width / 2, 2);
                for (int i = 0; i < shape.pointCount - 1 && !inside; i++) {
                    inside = Line2D.ptSegDist(shape.xs[i], shape.ys[i], shape.xs[i + 1], shape.ys[i + 1], pointerX, pointerY) <= reach;
                }
                if (shape.kind == 1) {
                    break;
                }
                // a line with points is hit at its points too
            case 5:
                for (int i = 0; i < shape.pointCount && !inside; i++) {
                    // A point is hit within size + 2 pixels of it on both axes.
                    inside = Math.abs(shape.xs[i] - pointerX) <= shape.size + 2 && Math.abs(shape.ys[i] - pointerY) <= shape.size + 2;
                }
                break;
            case 7: {
                Box b = chart.plotBounds;
                // A slice is hit inside the ellipse and within originY degrees after originX.
                float rx = b.height / shape.arc / 2, ry = b.height / 2.0F;
                double dx = (pointerX - b.left - rx) / rx, dy = (b.top + ry - pointerY) / ry;
                double angle = Math.toDegrees(Math.atan2(dy, dx)) - shape.originX;
                // Folds negative angles into 0 to 360: -30 becomes 330.
                inside = dx * dx + dy * dy <= 1 && ((angle % 360) + 360) % 360 <= shape.originY;
                break;
            }
        }
        if (inside) {
            hitChart = chart;
            hitPage = painter.pageIndex;
            hitIndex = shape.index;
            if (shape.kind == 1 || shape.kind == 2 || shape.kind == 6) {
                // lines, areas and sticks carry no position: it is the category slot under the
                // pointer, laid out as paintLines, paintArea and paintHighLow lay out their points
                float slot = (pointerX - chart.plotBounds.left) / chart.slotSize;
                // Example: left 40, slotSize 20, pointer at 95 gives slot 2.75. That is index 3,
                // or 4 when trailingHidden rounds it.
                hitIndex = (chart.trailingHidden ? Math.round(slot) : (int) Math.floor(slot)) + 1;
            }
            hitSeries = shape.colorIndex;
        }
        return inside;
    }

    /**
     * Code 5: draws on the applet's screen the pop-up label recorded for the item under the
     * pointer, as the chart would have drawn it, with its leader line.
     */
    void drawLabel(PopChart applet) {
        if (hitChart == null) {
            return;
        }
        for (Cell s = painter.popups; s != null; s = s.next) {
            // A pop-up cell records its index in layer, its series in align and its page in minX.
            if (s.layer == hitIndex && s.align == hitSeries && s.minX == hitPage) {
                // The painter draws on the applet's screen for this label only. That graphics is
                // disposed and the saved one restored.
                Graphics saved = painter.graphics;
                painter.graphics = applet.getGraphics();
                painter.drawText(s.spacing, s.width, s.text, s.unit, false, s, s.color, s.decimals, (short) 0, (short) 0, false, (byte) 0);
                // The leader line is drawn only when one of its coordinates is non-zero.
                if (s.minY != 0 || s.maxX != 0 || s.maxY != 0 || s.offsetX != 0) {
                    painter.drawLineSegment(s.minY, s.maxX, s.maxY, s.offsetX, s.offsetY, 0, false);
                }
                painter.graphics.dispose();
                painter.graphics = saved;
                return;
            }
        }
    }
}
