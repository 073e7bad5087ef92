/**
 * The interaction module: pop-up labels and drill-down links. It is the painter's document.
 */
public class Initializer extends Document {
    Painter painter;

    public Initializer(Painter painter) {
        this.painter = painter;
        painter.document = this;
    }

    public Object dispatch(short code, Object a, Object b, Object c, Object[] args, boolean flag) {
        return Boolean.FALSE;
    }
}
