/**
 * The plot module: XY, bubble and time plots (chart types 7, 8, 14 and 15). It is the chart's
 * document.
 */
public class ChartEditor extends Document {
    ChartRenderer chart;

    public ChartEditor(ChartRenderer chart) {
        this.chart = chart;
        chart.document = this;
    }

    public Object dispatch(short code, Object a, Object b, Object c, Object[] args, boolean flag) {
        return Boolean.FALSE;
    }
}
