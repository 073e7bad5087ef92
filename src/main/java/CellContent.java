/**
 * Holds one cell value as a type tag with text and number. Type 2 keeps text, and empty text turns
 * it into type 0. Type 1 renders its number through Cell.formatNumber, and other types give empty
 * text.
 */
public class CellContent {
    public byte type;
    public String text;
    public double number;
    boolean dirty;
    CellContent next;

    public CellContent() {
        this.next = null;
        this.type = 0;
    }

    public void setValue(byte type, String text, double number) {
        this.type = type;
        this.number = number;
        if (this.type == 2) {
            this.text = text;
            if (text.length() == 0) {
                this.type = 0;
            }
        }
    }

    public String getText(byte c1, boolean b1, byte c2, boolean b2, boolean b3, boolean b4, Painter painter) {
        if (this.type == 2) {
            return this.text;
        }
        if (this.type == 1) {
            return Cell.formatNumber(this.number, c1, b1, c2, b2, b3, b4, painter, (byte) 0);
        }
        return "";
    }
}
