/*
 * An integer rectangle stored as left, top, width and height, with right and bottom derived on
 * demand. The edge-moving methods shift an origin coordinate and shrink the matching extent by the
 * same amount, so the opposite edge stays put. read fills the four fields from a stream in the
 * order left, top, width, height.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Box {
    public int left;
    public int top;
    public int width;
    public int height;

    public Box() {
    }

    public Box(Box old) {
        this.left = old.left;
        this.top = old.top;
        this.width = old.width;
        this.height = old.height;
    }

    /**
     * Converts edges to extents: left 10 and right 30 give width 20. A right edge left of left
     * yields a negative width.
     */
    public void setBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.width = right - left;
        this.height = bottom - top;
    }

    public void trimLeft(int d) {
        this.left += d;
        this.width -= d;
    }

    /**
     * Moves the top edge down by d and keeps the bottom where it was.
     */
    public void moveTop(int d) {
        this.top += d;
        this.height -= d;
    }

    public int bottom() {
        return this.top + this.height;
    }

    public int right() {
        return this.left + this.width;
    }

    /**
     * Shrinks every side by d: inset 2 on a 10 by 10 box at 0,0 gives 6 by 6 at 2,2.
     */
    public void inset(int d) {
        this.left += d;
        this.top += d;
        this.width -= 2 * d;
        this.height -= 2 * d;
    }

    public void read(DataInputStream in) throws IOException {
        this.left = in.readInt();
        this.top = in.readInt();
        this.width = in.readInt();
        this.height = in.readInt();
    }
}
