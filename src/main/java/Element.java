/*
 * A node in a tree of chart parts, linked by firstChild and nextSibling, that owns one ChartBase
 * content. load keeps three copies of the given box and creates a ChartRenderer for type 0 or a
 * ChartBase for type 2. updateBounds reruns the content's layout and shifts currentBounds by align
 * so the resized box stays anchored. applyCommand maps numbered commands with string arguments
 * onto the content, its sheet and its chart fields.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Element {

    public byte type;
    public Element parent;
    public Element firstChild;
    public Element nextSibling;
    public short index;
    public String name;
    public String[] texts;
    public String[] names;
    public int[] sizes;
    public int[] offsets;
    public int count;
    public Box bounds;
    /**
     * All three boxes start as separate copies of the loaded box; only currentBounds is moved by
     * updateBounds.
     */
    public Box savedBounds;
    public Box currentBounds;
    public short fromId;
    public short toId;
    public byte align;
    public ChartBase content;
    public boolean modified;
    public boolean hidden;

    public Element() {
    }

    public Element(short index) {
        this.index = index;
    }

    public void load(byte type, Box box, byte align, String name, Painter painter, DataInputStream in) throws IOException {
        this.type = type;
        this.align = align;
        this.name = name;
        this.bounds = new Box(box);
        this.savedBounds = new Box(box);
        this.currentBounds = new Box(box);
        // Other types leave content unset here.
        if (type == 0) {
            this.content = new ChartRenderer();
            this.content.load(painter, in);
            this.content.setBounds(type, box);
        } else if (type == 2) {
            this.content = new ChartBase();
            this.content.load(painter, in);
            this.content.setBounds(type, box);
        }
    }

    public boolean updateBounds() {
        // A null result means the content was not dirty, and nothing moves.
        Box box = this.content.layout(this.type);
        if (box != null) {
            int dh = box.height - this.currentBounds.height;
            // Heights anchor by align: 1, 4 and 7 keep the centre, 2, 5 and 8 keep the bottom,
            // others keep the top. Growing from 40 to 50 with align 4 moves top up by 5.
            if (this.align == 1 || this.align == 4 || this.align == 7) {
                this.currentBounds.top -= dh / 2;
            }
            if (this.align == 2 || this.align == 5 || this.align == 8) {
                this.currentBounds.top -= dh;
            }
            // Above 2 shifts left by half the width change and above 5 by all of it: 100 to 120
            // with align 7 moves left by 20, keeping the right edge.
            dh = (box.width - this.currentBounds.width) / 2;
            if (this.align > 2) {
                this.currentBounds.left -= dh;
            }
            if (this.align > 5) {
                this.currentBounds.left -= dh;
            }
            this.currentBounds.height = box.height;
            this.currentBounds.width = box.width;
            // Handing the box back also marks the content dirty again.
            this.content.setBounds(this.type, this.currentBounds);
            return true;
        }
        return false;
    }

    /**
     * name wins; only a null name falls back to a label by type, and an unknown type still gives
     * null.
     */
    public String describe() {
        String desc = this.name;
        if (this.name == null) {
            if (this.type == 0) {
                desc = "graph";
            } else if (this.type == 1) {
                desc = "legend";
            } else if (this.type == 2) {
                desc = "textbox";
            }
        }
        return desc;
    }

    public void applyCommand(short cmd, String[] args, char sep) {
        int i = 1;
        // args[0] is read for every command, so it must be non-null even where unused.
        boolean val = args[0].equalsIgnoreCase("true");
        boolean redraw = false;
        switch (cmd) {
            case 0: {
                // Command 0 turns sep into tabs and puts one more tab in front before replacing
                // all content.
                String text = args[0].replace(sep, '\t');
                char[] data = new char[text.length() + 1];
                text.getChars(0, text.length(), data, 1);
                data[0] = '\t';
                this.content.sheet.appendByColumn = false;
                this.content.replaceText(data, null, null, true);
                this.modified = true;
                break;
            }
            case 1: {
                // Command 1 also turns ';' into '\r', and replaces everything only on the first
                // change; later calls add through placeContent.
                String text = args[0].replace(sep, '\t').replace(';', '\r');
                char[] data = new char[text.length()];
                text.getChars(0, text.length(), data, 0);
                this.content.replaceText(data, null, null, !this.modified);
                this.modified = true;
                break;
            }
            case 2:
                this.content.sheet.appendByColumn = !val;
                break;
            case 3:
                // A null second argument asks for a whole replacement from the path.
                this.content.replaceText(null, args[0], null, args[1] == null);
                break;
            case 4:
            case 5:
                // each argument is a single index or a "min-max" range
                while (args[i] != null) {
                    int min = args[i].indexOf('-');
                    int max;
                    if (min != -1) {
                        max = Integer.parseInt(args[i].substring(min + 1, args[i].length()).trim());
                        min = Integer.parseInt(args[i].substring(0, min).trim());
                    } else {
                        max = min = Integer.parseInt(args[i]);
                    }
                    // Incrementing first means the tries start at min + 1 and stop when
                    // setCellFlag returns true or min passes max: "3-5" tries 4, 5 and 6, and "2"
                    // tries only 3.
                    do {
                        min++;
                    } while (!this.content.sheet.setCellFlag(min, !val, cmd == 4, false) && min <= max);
                    i++;
                }
                redraw = true;
                break;
            case 6:
                ((ChartRenderer) this.content).seriesIndex = (short) Integer.parseInt(args[0]);
                redraw = true;
                break;
            case 7:
                this.content.dirty = true;
                this.content.text = args[0];
                // Command 7 replaces the text and resets the content to currentBounds, marking it
                // dirty for the next layout.
                this.content.setBounds((byte) 0, this.currentBounds);
                break;
            case 8:
                this.content.sheet.columnMajor = val;
                redraw = true;
                break;
            case 9:
                this.hidden = true;
                break;
            case 10:
                this.hidden = false;
                break;
            case 12:
                ((ChartRenderer) this.content).offsetCount = (byte) Integer.parseInt(args[0]);
                redraw = true;
                break;
            case 18:
                ((ChartRenderer) this.content).title = args[0];
                break;
            case 19:
                AxisSeries axis = ((ChartRenderer) this.content).axisHead;
                // "y" takes the head's parent and any name over five characters takes its
                // grandparent; other names keep axisHead.
                if (args[0].equalsIgnoreCase("y")) {
                    axis = axis.parent;
                }
                if (args[0].length() > 5) {
                    axis = axis.parent.parent;
                }
                // A four-character second argument sets autoRange and forceOne, and any other
                // length clears both.
                axis.autoRange = axis.forceOne = (args[1].length() == 4);
                // The third argument sets spanX and stepX alike; a null fourth or fifth argument
                // leaves its field unchanged.
                axis.spanX = axis.stepX = Cell.parseNumber(args[2]);
                if (args[3] != null) {
                    axis.baseX = Cell.parseNumber(args[3]);
                }
                if (args[4] != null) {
                    axis.cellCount = (short) Integer.parseInt(args[4]);
                }
                redraw = true;
                break;
        }
        // Commands that change the plotted data recompute the layout here, which needs content to
        // be a ChartRenderer.
        if (redraw) {
            ((ChartRenderer) this.content).computeLayout();
        }
    }

    /**
     * Adds e at the end of this element's child list; e keeps its own nextSibling, so a chain can
     * be added at once.
     */
    public void appendSibling(Element e) {
        if (this.firstChild != null) {
            Element last = this.firstChild;
            while (last.nextSibling != null) {
                last = last.nextSibling;
            }
            last.nextSibling = e;
        } else {
            this.firstChild = e;
        }
    }
}
