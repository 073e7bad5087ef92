/*
 * A line segment in a chart, read from a stream and driven by command codes. handleEvent ignores
 * hidden elements; command 0 draws the line between its end points, command 1 passes both points
 * to the chart's clampProbe, and command 13 forwards to the painter's document dispatcher with
 * code 3. Other commands return false.
 */
import java.awt.Color;
import java.io.DataInputStream;
import java.io.IOException;

public class ChartElement {
    boolean hidden;
    boolean enabled;
    Color color;
    int startX;
    int startY;
    int endX;
    int endY;
    byte elementType;
    int index;
    float width;
    byte level;

    public ChartElement() {
    }

    /**
     * The type comes from the argument; the end points are not read here, and the colour is read
     * as one int.
     */
    public void read(DataInputStream in, byte b) throws IOException {
        this.elementType = b;
        this.hidden = in.readBoolean();
        this.width = in.readFloat();
        this.level = in.readByte();
        this.color = new Color(in.readInt());
    }

    public void measure(ChartRenderer chart) {
        chart.clampProbe(this.startX, this.startY);
        chart.clampProbe(this.endX, this.endY);
    }

    public void paint(ChartRenderer chart) {
        chart.painter.drawLine(this.startX, this.startY, this.endX, this.endY, this.color, true);
    }

    public boolean handleEvent(byte cmd, ChartRenderer chart, boolean b) {
        if (this.hidden) {
            return false;
        }
        switch (cmd) {
            case 0:
                paint(chart);
                break;
            case 1:
                measure(chart);
                break;
            case 13:
                // The dispatcher's result is unboxed, so it must be a non-null Boolean.
                return (Boolean) chart.painter.document.dispatch((short) 3, chart, this, null, null, false);
        }
        return false;
    }
}
