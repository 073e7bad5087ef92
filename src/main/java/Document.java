/**
 * Abstract hook through which chart parts send coded requests and get untyped results.
 */
public abstract class Document {
    public abstract Object dispatch(short code, Object a, Object b, Object c, Object[] args, boolean flag);
}
