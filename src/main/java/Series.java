/**
 * Series contains the data and graphical parameters in a single chart plot.
 */
public class Series {

  /* data */
  public CellContent head;
  public Series sibling;

  /* styling parameters */
  public boolean counted = true;
  String name; // name of plot element
  public double[] values;

  public Series() {
  }

  /**
   * Add an element to the hierarchical list containing the data,
   * creating missing nodes up to the given depth.
   */
  public void addEntry(int depth, byte type, String stringValue, double doubleValue) {
    if (head == null) {
      head = new CellContent();
    }
    CellContent p = head;

    // Depth is 1-based. Depth 1 is head, and missing nodes in between are created empty.
    for (int i = 1; i < depth; i++) {
      if (p.next == null) {
        p.next = new CellContent();
      }
      p = p.next;
    }
    p.setValue(type, stringValue, doubleValue);

  }

  /**
   * @param depth = find entry deep
   * @param entry = reference to entry to match
   * 
   * @return
   *    On success = cellcontent to matched entry
   *    On failure = null
   */
  public CellContent findEntry(int depth, Series entry) {
    CellContent p;
    int ind = 1;

    if (head == null) {
      return null;
    }
    p = head;
    // Moves along the data and the sibling list together. Uncounted siblings take a node but do
    // not advance the depth count.
    while (ind < depth || !entry.counted) {
      if (entry.counted) {
        ind++;
      }
      p = p.next;
      entry = entry.sibling;
      if (p == null || entry == null) {
        return null;
      }
    }
    return p;
  }

  /**
   *  find element by index: 1..max in same direction as added
   */
  public CellContent getNodeAt(int desiredIndex) {
    CellContent p = head;
    int arraypos = 1;

    while (p != null) {
      if (arraypos == desiredIndex) {
        return p;
      }
      p = p.next;
      arraypos++;
    }
    // If the index is not found, p is null here, so null is returned.
    return p;
  }

}
