import java.awt.Color;
import java.awt.Point;

/**
 * A drawable chart shape, which includes point, line, area, bar, etc.
 */
public class CurveShape extends ChartElement {

  CurveShape parent;

  /* style information */
  short colorIndex;
  byte kind; // 0 bar, 1 line, 2 area, 4 line + scatter, 5 scatter, 6 tick, 7 stars, 8 label
  byte size;
  ReportField style = new ReportField();
  boolean highlight;

  /* used for 3D effects */
  int depthX, depthY;

  /* used for dividing up the points and stars */
  int originX, originY;

  /* shape boundaries */
  Box box = new Box();

  /* shape intersection points */
  int[] xs, ys; /* point array */
  int pointCount; /* used for shapes with multiple points */

  /* additional parameters */
  boolean filled; /* used for area and stars */
  float arc; /* arc size used for stars */

  /* temporary, used to store the intersection points calculated in intersect() */
  Point labelOffset = new Point(0, 0);

  /**
   * The label style is set up before the color, because setColorIndex writes style.stringIndex.
   */
  CurveShape(int color, float depth) {
    style.kind = 2;
    style.enabled = true;
    style.color = new Color(0xff000000);
    style.format = new Cell(9, 0, 1);
    style.fontSize = 9;
    this.width = depth;
    setColorIndex(color);
  }

  /**
   * Sets the color of this shape based on an index in the palette
   */
  public void setColorIndex(int index) {
    // Sixteen palette entries, all opaque. Indexes are 1-based: index 1 selects the first entry
    // and 17 wraps back to it.
    int[] rgb = { 
      0xff009933, 0xff9900cc, 0xffff9900, 0xff993333, 0xff1e1edc, 0xff666600, 0xffff6600, 0xff0066cc, 
      0xffcccc00, 0xff006e00, 0xff6699ff, 0xffc81e1e, 0xffcc99ff, 0xff875400, 0xffdc0a82, 0xff005500
    };
    this.colorIndex = (short)index;
    int max = rgb.length;
    // Reduces index into 1..16. Index 16 stays 16 because the test is strictly greater. An index
    // of 0 or less is not wrapped and fails after the decrement.
    while (index > max) {
      index -= max;
    }
    index--; // start index from 0
    color = new Color(rgb[index]);
    // The label style follows the unreduced palette index kept in colorIndex, not the wrapped array
    // position.
    style.stringIndex = colorIndex;
  }

  /**
   * Set everything but the points.
   */
  public void configure(short color, Color drawColor, float depth, byte size) {
    style.stringIndex = color;
    this.colorIndex = color;
    this.color = drawColor;
    this.width = depth;
    this.size = size;
  }

  /**
   * Draws the shape with the given renderer.
   */
  public void paint(ChartRenderer r) {
    int i;
    int[] xcps = new int[5];
    int[] ycps = new int[5];

    /* draw star circle rulers */
    if (kind == 7) {
      r.painter.drawArcWithTicks(r.plotBounds, 0, arc, originX, originY, color, filled, index, colorIndex);
    }

    /* draw tick overlay */
    if (kind == 6) {
      box.width = 2;
      r.painter.fillRectCell(box, color, 0, 0);
      // Zero in labelOffset means no tick mark on that side. A tick that really sits at coordinate
      // 0 is therefore never drawn.
      if (labelOffset.x != 0) {
        r.painter.drawLine(box.left - 2, labelOffset.x, box.left, labelOffset.x, color, true);
      }
      if (labelOffset.y != 0) {
        r.painter.drawLine(box.left + 1, labelOffset.y, box.left + 3, labelOffset.y, color, true);
      }
    }

    /* draw area plot */
    if (kind == 2) {
      if (filled) {
        // Each pair of neighbouring points gets a closed five-point quad that joins the point to
        // its copy shifted by depthX and depthY. This draws the 3D top strip of the area.
        for (i = 0; i < pointCount - 1; i++) {
          xcps[0] = xcps[4] = xs[i];
          ycps[0] = ycps[4] = ys[i];
          xcps[1] = xs[i] + depthX;
          ycps[1] = ys[i] + depthY;
          xcps[2] = xs[i + 1] + depthX;
          ycps[2] = ys[i + 1] + depthY;
          xcps[3] = xs[i + 1];
          ycps[3] = ys[i + 1];
          r.painter.fillPoly(xcps, ycps, 5, color.brighter(), false, 0);
        }

      } else {
        if (highlight) { // shade the middle segment
          // Shades the segment that ends at the middle point, pointCount/2 - 1. With 6 points it
          // shades segment 2 to 3. It needs pointCount of at least 2, or the index goes negative.
          i = (pointCount / 2) - 1;
          xcps[0] = xcps[4] = xs[i];
          ycps[0] = ycps[4] = ys[i];
          xcps[1] = xs[i] + depthX;
          ycps[1] = ys[i] + depthY;
          xcps[2] = xs[i + 1] + depthX;
          ycps[2] = ys[i + 1] + depthY;
          xcps[3] = xs[i + 1];
          ycps[3] = ys[i + 1];
          r.painter.fillPoly(xcps, ycps, 5, color.darker(), false, 0);
        }
        r.painter.fillPoly(xs, ys, pointCount, color, false, colorIndex);
      }
    }

    /* draw line plot */
    if (kind == 1 || kind == 4) {
      int[] xps = new int[7]; // outer bar corner points
      int[] yps = new int[7]; // outer bar corner points
      int next; // index of the segment end point
      int ix1 = 0, iy1 = 0, ix2, iy2; // points on the angled cutoff lines
      int ox1 = 0, oy1 = 0, ox2 = 0, oy2 = 0; // outer corner points kept from the previous segment
      boolean firstSeg; // first segment
      boolean capped; // the segment starts at a line bar of the previous one
      int halfWidth;
      float a1, a2, a3; // point angles
      float highlightAngle; // angle of the 3D depth offset
      float ca; // smooth angle at the end point
      float sa; // smooth angle at the start point
      boolean bottom; // previous segment ended with a line bar on the bottom
      boolean top; // previous segment ended with a line bar on top

      /* calculate highlight segment */
      highlightAngle = angleBetween(0, 0, depthX, depthY);

      /* calculate the middle of the width */
      bottom = false;
      top = false;
      // The cast binds before the division, so a thickness of 5.7 gives 5 / 2 = 2.
      halfWidth = (int)width / 2;

      /* draw each bar segment */
      if (width > 0) {
        for (i = 0, firstSeg = true, a1 = 0; i < pointCount - 1; i++) {
          next = i + 1;

          /* draw line */
          if (!highlight && width == 1) {
            r.painter.drawLine(xs[i], ys[i], xs[next], ys[next], color, false);

          } else { /* draw bar */

            /* get angles */
            a2 = angleBetween(xs[i], ys[i], xs[next], ys[next]);
            if (firstSeg) {
              a1 = a2;
            }
            // The last segment has no following point, so its end miter uses the segment's own
            // angle.
            if (i == pointCount - 2) {
              a3 = a2;
            } else {
              a3 = angleBetween(xs[next], ys[next], xs[i + 2], ys[i + 2]);
            }

            /* smooth out the concave angle */
            sa = (a1 + 3.141593f - a2) / 2.0f + a2;
            ca = (a2 + 3.141593f - a3) / 2.0f + a3;

            /* get line outside cutoffs per each point */
            r.painter.computeArrowhead(a2, xs[i], ys[i], xs[next], ys[next], xcps, ycps, width);

            /* find left intersection point where the bar is cut off */
            if (firstSeg) {
              // A point 100 pixels along the bisector gives a second point on the cut line.
              // intersect() needs it to find where each bar edge meets the cut.
              ix1 = Math.round(xs[i] + (float)Math.cos(sa) * 100.0f);
              iy1 = Math.round(ys[i] - (float)Math.sin(sa) * 100.0f);
              intersect(xcps[0], ycps[0], xcps[1], ycps[1], xs[i], ys[i], ix1, iy1, labelOffset, true);
            } else {
              // Later segments reuse the outer corners saved from the previous segment's end. This
              // keeps the joints of the polyline exactly shared.
              labelOffset.x = ox1;
              labelOffset.y = oy1;
            }
            xps[0] = xps[6] = labelOffset.x;
            yps[0] = yps[6] = labelOffset.y;

            /* find the left piece */
            if (firstSeg) {
              intersect(xcps[3], ycps[3], xcps[2], ycps[2], xs[i], ys[i], ix1, iy1, labelOffset, true);
              xps[5] = labelOffset.x;
              yps[5] = labelOffset.y;
            } else {
              xps[5] = ox2; // previous right
              yps[5] = oy2;
            }

            /* find right angled intersection point */
            ix2 = Math.round(xs[next] + (float)Math.cos(ca) * 100.0f);
            iy2 = Math.round(ys[next] - (float)Math.sin(ca) * 100.0f);
            intersect(xcps[0], ycps[0], xcps[1], ycps[1], xs[next], ys[next], ix2, iy2, labelOffset, true);

            /* set the outside left intersection point */
            if (!firstSeg && xs[i] == xs[next]) {
              labelOffset.x = ox1;
            }
            // ox1/oy1 and ox2/oy2 must be saved after each segment. The next iteration reads them
            // as its starting corners.
            ox1 = labelOffset.x;
            xps[2] = xps[1] = ox1;
            if (!firstSeg && ys[i] == ys[next]) {
              labelOffset.y = oy1;
            }
            oy1 = labelOffset.y;
            yps[2] = yps[1] = oy1;

            /* find the right angled line for the right point */
            intersect(xcps[3], ycps[3], xcps[2], ycps[2], xs[next], ys[next], ix2, iy2, labelOffset, true);

            /* set the outside right intersection point */
            if (!firstSeg && xs[i] == xs[next]) {
              labelOffset.x = ox2;
            }
            ox2 = labelOffset.x;
            xps[4] = xps[3] = ox2;
            if (!firstSeg && ys[i] == ys[next]) {
              labelOffset.y = oy2;
            }
            oy2 = labelOffset.y;
            yps[4] = yps[3] = oy2;

            /* continue a line bar on top of the previous segment */
            capped = false;
            // Steep climbs are finished with a flat cap of halfWidth around the data point instead
            // of a long spike. top and bottom carry that cap into the start of the next segment.
            if (top) {
              capped = true;
              xps[0] = xps[6] = xs[i];
              xps[1] = xs[i] + halfWidth;
              yps[6] = yps[1] = yps[0] = ys[i] - halfWidth;
            }

            /* draw line bar on top */
            top = false;
            // A cap is added only when the mitered corner strays more than one thickness from the
            // point. Lower y is higher on screen.
            if (a2 > 0 && ys[next] - yps[2] > width) {
              top = true;
              xps[2] = xs[next];
              xps[1] = xs[next] - halfWidth;
              yps[1] = yps[2] = ys[next] - halfWidth;
            }

            /* continue a line bar on the bottom of the previous segment */
            if (bottom) {
              capped = true;
              xps[5] = xs[i];
              xps[4] = xs[i] + halfWidth;
              yps[5] = yps[4] = ys[i] + halfWidth;
            }
            /* draw line bar on bottom */
            bottom = false;
            if (a2 < 0 && yps[3] - ys[next] > width) {
              bottom = true;
              xps[3] = xs[next];
              xps[4] = xs[next] - halfWidth;
              yps[3] = yps[4] = ys[next] + halfWidth;
            }

            /* draw the outside bar */
            r.painter.fillPoly(xps, yps, 7, color, false, colorIndex);

            /* store previous angle */
            a1 = a2;
            firstSeg = false;

            /* add side shading of the lines */
            if (highlight) {
              // Depth faces are drawn only on the sides that face the 3D offset direction. The
              // depth angle is compared with the segment angle to choose the lit upper edge or the
              // darker lower edge.
              if (highlightAngle > a2) {
                xcps[0] = xcps[4] = xps[0];
                ycps[0] = ycps[4] = yps[0];
                xcps[1] = xps[0] + depthX;
                ycps[1] = yps[0] + depthY;
                xcps[2] = xps[1] + depthX;
                ycps[2] = yps[1] + depthY;
                xcps[3] = xps[1];
                ycps[3] = yps[1];
                r.painter.fillPoly(xcps, ycps, 5, color.brighter(), false, 0);
              }
              if (highlightAngle > a2 && capped || top) {
                xcps[0] = xcps[4] = xps[1];
                ycps[0] = ycps[4] = yps[1];
                xcps[1] = xps[1] + depthX;
                ycps[1] = yps[1] + depthY;
                xcps[2] = xps[2] + depthX;
                ycps[2] = yps[2] + depthY;
                xcps[3] = xps[2];
                ycps[3] = yps[2];
                r.painter.fillPoly(xcps, ycps, 5, color.brighter(), false, 0);
              }
              if (highlightAngle < a2) {
                xcps[0] = xcps[4] = xps[3];
                ycps[0] = ycps[4] = yps[3];
                xcps[1] = xps[3] + depthX;
                ycps[1] = yps[3] + depthY;
                if (capped) {
                  xcps[2] = xps[4] + depthX;
                  ycps[2] = yps[4] + depthY;
                  xcps[3] = xps[4];
                  ycps[3] = yps[4];
                } else {
                  xcps[2] = xps[5] + depthX;
                  ycps[2] = yps[5] + depthY;
                  xcps[3] = xps[5];
                  ycps[3] = yps[5];
                }
                r.painter.fillPoly(xcps, ycps, 5, color.darker(), false, 0);
              }
              // The end face of the whole line is shaded once, on the last segment. 1.5707965 is
              // pi/2.
              if (i == pointCount - 2 && highlightAngle < a2 + 1.5707965) {
                xcps[0] = xcps[4] = xps[2];
                ycps[0] = ycps[4] = yps[2];
                xcps[1] = xps[2] + depthX;
                ycps[1] = yps[2] + depthY;
                xcps[2] = xps[3] + depthX;
                ycps[2] = yps[3] + depthY;
                xcps[3] = xps[3];
                ycps[3] = yps[3];
                r.painter.fillPoly(xcps, ycps, 5, color.darker(), false, 0);
              }
            }
          }
        }
      }
    }

    /* draw line scatters */
    if (kind == 5 || kind == 4) {
      for (i = 0; i < pointCount; i++) {
        // Scatter and line+scatter kinds add one marker per point, sized by size.
        r.document.dispatch((short) 4, Integer.valueOf(size), new Point(xs[i], ys[i]), color, null, false);
      }
    }

    /* 3D bar plot */
    if (kind == 0) {
      r.painter.fillRectCell(box, color, index, colorIndex);

      if (highlight) {

        /* smaller top side */
        buildTopFace(xcps, ycps);
        r.painter.fillPoly(xcps, ycps, 5, color.brighter(), true, 0);

        /* draw bigger side */
        buildSideFace(xcps, ycps);
        r.painter.fillPoly(xcps, ycps, 5, color.darker(), false, 0);
      }
    }

    /* custom label */
    if (kind == 8) {
      r.document.dispatch((short) 5, this, null, null, null, false);
    }

  }

  /**
   * Returns the atan of the slope with y flipped, in -pi/2..pi/2, so direction is lost for lines
   * pointing left. Equal x is moved by one pixel to avoid dividing by zero, which makes a vertical
   * line close to +/-pi/2.
   */
  float angleBetween(int p1x, int p1y, int p2x, int p2y) {
    if (p2x == p1x) {
      p2x++;
    }
    return (float)Math.atan((float)(p1y - p2y) / (p2x - p1x));
  }

  /**
   * build the top face of the 3D bar
   */
  void buildTopFace(int[] xcps, int[] ycps) {
    xcps[0] = xcps[4] = box.left;
    ycps[0] = ycps[4] = box.top;
    xcps[1] = box.left + depthX;
    ycps[1] = box.top + depthY;
    xcps[2] = box.right() + depthX;
    ycps[2] = box.top + depthY;
    xcps[3] = box.right();
    ycps[3] = box.top;
  }

  /**
   * build the side face of the 3D bar
   */
  void buildSideFace(int[] xcps, int[] ycps) {
    xcps[0] = xcps[4] = box.right();
    ycps[0] = ycps[4] = box.top;
    xcps[1] = box.right() + depthX;
    ycps[1] = box.top + depthY;
    xcps[2] = box.right() + depthX;
    ycps[2] = box.bottom() + depthY;
    xcps[3] = box.right();
    ycps[3] = box.bottom();
  }

  /**
   * Get the intersection point between two lines.
   */
  public boolean intersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, Point intersection, boolean clip) {
    float slope, m2, m1;
    float invm1, invm2;
    float b1, b2;
    float y, t;

    /* m is the horizontal difference and invm the vertical difference */
    m2 = x4 - x3;
    invm2 = y4 - y3;
    // If the second line is horizontal, invm2 is 0 and slope becomes infinite. Callers pass cut
    // lines built from a bisector point that is 100 pixels away.
    slope = m2 / invm2;
    m1 = x2 - x1;
    invm1 = y2 - y1;

    /* the line is horizontal */
    if (invm1 == 0) {
      // For a horizontal first line, the intersection y is fixed at y2. It is located along the
      // second line by the fraction t = (y2 - y3) / (y4 - y3).
      t = (y2 - y3) / invm2;
      intersection.y = y2;
      intersection.x = Math.round(m2 * t) + x3;

      return true;
    }

    /* convert line into x = m * y + b */
    m1 = m1 / invm1; // slope for line 1
    if (m1 == slope) {
      return false;
    }
    b1 = -m1 * y1 + x1;

    /* convert line into x = m * y + b */
    b2 = -slope * y3 + x3;

    /* calculate intersection y */
    y = -(b1 - b2) / (m1 - slope);

    /* check if the point lies within the second segment */
    if (!clip) {
      if (y3 < y4) {
        if (y < y3 || y > y4) {
          return false;
        }
      } else {
        if (y < y4 || y > y3) {
          return false;
        }
      }
    }
    /* point found */
    intersection.y = Math.round(y);
    intersection.x = Math.round(m1 * y + b1);

    return true;
  }

  public void measure(ChartRenderer r) {
  }

}
