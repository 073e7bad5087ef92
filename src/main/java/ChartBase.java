/*
 * A padded, bordered text box with an optional shadow. load reads its flags, sizes, colours, font
 * and text from a stream in a fixed order, and setBounds stores a copy of the box and marks it
 * dirty. While dirty, layout picks the border inset, measures and word-wraps the text into lines
 * and sizes the bounds. draw then paints shadow, fill, border and those lines. layout needs load
 * and setBounds first, because it reads painter, font and bounds.
 */
import java.awt.Color;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public class ChartBase {
    public Sheet sheet;
    public Painter painter;
    Color fillColor;
    Color textColor;
    Color borderColor;
    Color shadowColor;
    /**
     * Owned copy set by setBounds; layout rewrites its width and height in place.
     */
    Box bounds;
    byte alignment;
    byte borderStyle;
    byte verticalAlign;
    public boolean bordered;
    boolean resizable;
    boolean autoHeight;
    boolean shadowed;
    boolean noWrap;
    /**
     * Overwritten by every measurement during wrapping, so after layout it holds the last probe
     * rather than the whole text.
     */
    Box measured;
    short padLeft;
    short padRight;
    short padTop;
    short padBottom;
    public boolean dirty;
    public short maxWidth;
    short preferredWidth;
    public short shadowOffset;
    Cell font;
    public String text;
    /**
     * Total height of the wrapped lines, or the single measured height when noWrap is set.
     */
    int textHeight;
    int lineHeight;
    String[] lines;
    /**
     * Border thickness from 0 to 4, chosen by the highest set bit among the low four bits of
     * borderStyle.
     */
    int borderInset;
    /**
     * Subtracted from the box height in layout; with noWrap it becomes -(descent + 1), so the
     * height grows by descent plus one instead.
     */
    int descent;

    public ChartBase() {
        this.dirty = true;
        this.measured = new Box();
        // Layout stores lines by index and grows the array to keep a null after the last line,
        // where draw stops.
        this.lines = new String[60];
    }

    public void load(Painter painter, DataInputStream in) throws IOException {
        this.painter = painter;
        // A leading short, byte and int are read and dropped so the following fields line up with
        // the stream.
        in.readShort();
        in.readByte();
        in.readInt();
        this.resizable = in.readBoolean();
        this.autoHeight = in.readBoolean();
        this.shadowed = in.readBoolean();
        this.bordered = in.readBoolean();
        this.alignment = in.readByte();
        this.verticalAlign = in.readByte();
        this.borderStyle = in.readByte();
        // The stored width starts as both the preferred width and the cap; layout lowers a larger
        // maxWidth back to preferredWidth.
        this.maxWidth = (this.preferredWidth = in.readShort());
        this.padLeft = in.readShort();
        this.padRight = in.readShort();
        this.padTop = in.readShort();
        this.padBottom = in.readShort();
        this.shadowOffset = in.readShort();
        this.noWrap = in.readBoolean();
        // Three bytes between the flags and the colours are skipped.
        PopChart.skipFully(in, 3L);
        this.fillColor = new Color(in.readInt());
        this.textColor = new Color(in.readInt());
        this.borderColor = new Color(in.readInt());
        this.shadowColor = new Color(in.readInt());
        PopChart.skipFully(in, 16L);
        (this.font = new Cell()).read(in);
        in.readShort();
        in.readByte();
        this.text = Cell.readString(in, in.readInt() / 2);
    }

    /**
     * Returns the updated bounds only while dirty and null otherwise, so a caller such as
     * Element.updateBounds can tell whether the size changed.
     */
    public Box layout(byte index) {
        if (this.dirty) {
            // Clearing every slot matters because draw walks lines up to the first null; lines
            // left over from a longer earlier layout would otherwise be drawn.
            for (int i = 0; i < this.lines.length; ++i) {
                this.lines[i] = null;
            }
            this.borderInset = 0;
            // Later tests override earlier ones, so style 0x5 gives inset 3 and 0x3 gives 2.
            if ((this.borderStyle & 0x1) > 0) {
                this.borderInset = 1;
            }
            if ((this.borderStyle & 0x2) > 0) {
                this.borderInset = 2;
            }
            if ((this.borderStyle & 0x4) > 0) {
                this.borderInset = 3;
            }
            if ((this.borderStyle & 0x8) > 0) {
                this.borderInset = 4;
            }
            if (this.preferredWidth < this.maxWidth) {
                this.maxWidth = this.preferredWidth;
            }
            this.dirty = false;
            // The returned Box holds the text's horizontal extent in width and its vertical
            // extent in height.
            this.measured = this.painter.measureText(0, 0, this.text, (byte) 3, this.noWrap, this.font);
            // i is minus the horizontal padding, borders and shadow, so available is the room left
            // for text. Example: pads 2 and 2, inset 1, size 50 gives 45.
            int i = -(this.padLeft + this.padRight + 2 * this.borderInset);
            // size is the text width plus padding and borders, the box width needed to hold the
            // text on one line.
            int size = this.measured.width - i;
            // The shadow widens the needed box and takes the same amount from the room left for
            // text.
            if (this.bordered) {
                size += this.shadowOffset;
                i -= this.shadowOffset;
            }
            // A fixed box keeps its width; a resizable one is capped at maxWidth.
            if (!this.resizable) {
                size = this.bounds.width;
            } else if (size > this.maxWidth) {
                size = this.maxWidth;
            }
            this.bounds.width = size;
            final int available = i + (size + 1);
            int j = 0;
            int skip = 0;
            final int length = this.text.length();
            // Both values come from getFontHeight with different flags; lineHeight spaces the
            // wrapped lines and descent adjusts the box height.
            this.lineHeight = this.painter.getFontHeight(this.font, true);
            this.descent = this.painter.getFontHeight(this.font, false);
            // With noWrap the whole text is the only line at its measured height; the wrap loop
            // replaces both.
            this.lines[0] = this.text;
            this.textHeight = this.measured.height;
            if (!this.noWrap) {
                // word wrap: extend each line word by word while it still fits
                int lineCount = 0;
                while (j < length) {
                    final int lineStart = j;
                    int lineEnd;
                    boolean fits;
                    // Each pass saves the previous word end in lineEnd, moves j past the next run
                    // without spaces and measures lineStart to j. For "ab cd" where only "ab"
                    // fits, the line ends at 2 and the next starts at 3.
                    do {
                        lineEnd = j++;
                        while (j < length && this.text.charAt(j) != ' ') {
                            ++j;
                        }
                        final String substring = this.text.substring(lineStart, j);
                        this.measured = this.painter.measureText(0, 0, substring, (byte) 3, false, this.font);
                        fits = (this.measured.width < available);
                    } while (fits && j < length);
                    // When the rest of the text fits, the line runs to the end.
                    if (fits) {
                        lineEnd = length;
                    }
                    // lineEnd still equals lineStart only when the first word alone was too wide.
                    if (lineStart == lineEnd) {
                        // a single word wider than the box is broken by characters
                        do {
                            lineEnd++;
                            final String substring2 = this.text.substring(lineStart, lineEnd);
                            this.measured = this.painter.measureText(0, 0, substring2, (byte) 3, false, this.font);
                        } while (this.measured.width < available);
                        // At least one character goes on a line, even where none fits.
                        if (--lineEnd == lineStart) {
                            ++lineEnd;
                        }
                        // After a character break the next line starts at lineEnd; after a word
                        // break skip steps over the space that ended the line.
                        skip = 0;
                    } else {
                        skip = 1;
                    }
                    // With 60 slots the array doubles to 120 just before index 59 is written, so a
                    // null slot always follows the last line.
                    if (lineCount == this.lines.length - 1) {
                        this.lines = Arrays.copyOf(this.lines, 2 * this.lines.length);
                    }
                    this.lines[lineCount] = this.text.substring(lineStart, lineEnd);
                    j = lineEnd + skip;
                    // One more space is also skipped, so a double blank between words does not
                    // begin a line with a space.
                    if (j < length && this.text.charAt(j) == ' ') {
                        j++;
                    }
                    ++lineCount;
                }
                // Three wrapped lines at lineHeight 14 give textHeight 42.
                this.textHeight = this.lineHeight * lineCount;
            } else {
                this.descent = -(this.descent + 1);
            }
            // Height covers text, padding, borders and shadow, less descent; it only grows unless
            // autoHeight is set.
            int w = this.textHeight + (this.padTop + this.padBottom + 2 * this.borderInset) - this.descent;
            if (this.bordered) {
                w += this.shadowOffset;
            }
            if (this.autoHeight || w > this.bounds.height) {
                this.bounds.height = w;
            }
            return this.bounds;
        }
        return null;
    }

    /**
     * Works on a copy of bounds so the laid-out box stays unchanged.
     */
    public void draw(byte a) {
        final Box box = new Box(this.bounds);
        if (this.bordered) {
            box.left += this.shadowOffset;
            box.top += this.shadowOffset;
            box.height -= this.shadowOffset;
            box.width -= this.shadowOffset;
            this.painter.fillRectCell(box, this.shadowColor, 0, 0);
            // Only left and top are restored, so fill and border keep the reduced size and the
            // shadow shows on the right and bottom.
            box.left -= this.shadowOffset;
            box.top -= this.shadowOffset;
        }
        box.height--;
        box.width--;
        this.painter.fillRectCell(box, this.fillColor, 0, 0);
        this.painter.drawBorder(box, this.borderColor, this.borderStyle);
        // Text starts inside the top padding and border; its x is the left padding plus the inset,
        // less one.
        int top = this.bounds.top + this.padTop + this.borderInset;
        for (int n = 0; this.lines[n] != null; ++n) {
            this.painter.drawText(this.bounds.left + this.padLeft + this.borderInset - 1, top, this.lines[n], (byte) 5, this.noWrap, this.font, this.textColor, (byte) 0, (short) 0, (short) 0, false, (byte) 0);
            // Successive lines advance the top coordinate by lineHeight.
            top += this.lineHeight;
        }
    }

    /**
     * Copies the box so later changes by the caller do not reach this one, and marks dirty so the
     * next layout recomputes.
     */
    public void setBounds(byte a, Box bounds) {
        this.dirty = true;
        this.bounds = new Box(bounds);
    }

    /**
     * Only ChartRenderer instances may call these; a plain ChartBase throws ClassCastException at
     * the cast. sheet must be set.
     */
    public void insertText(char[] text, String path, Object receiver) {
        // Passes 1, 1 and the options' maxWidth(1) and maxHeight(1) limits, then recomputes the
        // chart so the new data shows.
        this.sheet.options.updateContent(this.sheet, text, path, receiver, 1, 1, this.sheet.options.maxWidth(1), this.sheet.options.maxHeight(1));
        ((ChartRenderer) this).computeLayout();
    }

    /**
     * whole replaces all content through setContent; otherwise placeContent takes the same 1, 1
     * and limits as insertText.
     */
    public void replaceText(char[] text, String path, Object receiver, boolean whole) {
        if (whole) {
            this.sheet.options.setContent(this.sheet, text, path, receiver);
        } else {
            this.sheet.options.placeContent(this.sheet, text, path, receiver, 1, 1, this.sheet.options.maxWidth(1), this.sheet.options.maxHeight(1));
        }
        ((ChartRenderer) this).computeLayout();
    }
}
