public class Sheet {

    
    /********************************************************************/
    /*                                                                  */
    /* Data                                                             */
    /*                                                                  */
    /********************************************************************/

    /**
     * Set to true when a further data block goes beside the others, as
     * new columns, instead of below them.
     */

    public boolean appendByColumn;

    /**
     * The number of counted columns.
     */
 
    public int columnCount;

    /**
     * The column list.
     */

    public Series columnHeads;

    /**
     * If the columns are numbered starting from whether 0 or 1 as
     * seen by the user.
     */

    public boolean columnOffset;

    /**
     * If this flag is true the spreadsheet is commutated - ie
     * the x coordinate is interpreted as the row in a cell reference.
     */

    public boolean columnMajor;

    /**
     * True when the last cell getNumber read was empty or not a number.
     */

    public boolean lastValueEmpty;
    
    /**
     * The sheet options. Can be read and written by other
     * classes directly.
     */
    
    public Options options;
    
    /**
     * The number of counted rows.
     */
 
    public int rowCount;

    /**
     * The row list.
     */

    public Series rowHeads;

    /**
     * The origin of the rows. This is whether 1 or 0 it is
     * starting whether at row 1 or row 0.
     */

    public boolean rowOffset;

    /********************************************************************/
    /*                                                                  */
    /* Constructors                                                     */
    /*                                                                  */
    /********************************************************************/

    /**
     * Create a new calc sheet.
     */

    public Sheet() {
	options = new Options();
    }

    /**
     * Both head lists are grown before the lookup, so for any y of 1 or more findRowCell finds a
     * row head to hold the entry.
     */
    public void writeEntry(int x, int y, byte kind, String label, double number) {
        if (y > rowCount)
            setRowCount(y);
        if (x > columnCount)
            setColumnCount(x);
        findRowCell(y, false).addEntry(x, kind, label, number);
    }

    /**
     * Changes the head list after head number base (counted from 1). A negative shift unlinks that
     * many following heads; a positive one inserts that many empty heads after base. For example,
     * base 2 and shift -1 removes head 3.
     */
    public void shiftCells(boolean columns, int base, int shift) {

	int number = 1;
	int remaining = shift;
	Series series = columns ? columnHeads : rowHeads;
	
	// Walk to head number base. If the list is shorter than base, nothing changes and the count is
	// left as it was.
	while (series != null && number < base) {
	    number++;
	    series = series.sibling;
	}

	if (series == null)
	    return;

	// Each step unlinks the head right after base. Once base is the last head, further steps
	// remove nothing.
	if (remaining < 0) {
	    while (remaining < 0) {
		remaining++;
		if (series.sibling != null)
		    series.sibling = series.sibling.sibling;
	    }
	}
	else {
	    // Inserting after the last head is skipped, and the count is then left unchanged.
	    if (series.sibling == null)
		return;
	    while (remaining > 0) {
		remaining--;
		Series tail = series.sibling;
		series.sibling = new Series();
		series.sibling.sibling = tail;
	    }
	}

	// The count moves by the full shift, so it only matches the list when every step removed or
	// added a head.
	if (columns)
	    columnCount += shift;
	else
	    rowCount += shift;
	
    }
    
    /**
     * Existing heads and their names and flags are reused. Only missing heads are created, and any
     * heads past count are cut off. At least one head always remains, even for a count of 0 or
     * less, and columnCount is then set to that count as given.
     */
    public void setColumnCount(int count) {

        int n = 1;
        Series series;

        if (columnHeads == null)
            columnHeads = new Series();
        series = columnHeads;
        while (n < count) {
            n++;
            if (series.sibling == null) {
                series.sibling = new Series();
            }
            series = series.sibling;
        }
        // Cut the chain here so the list holds exactly count heads (one when count is 1 or less).
        series.sibling = null;
        columnCount = count;
    }

    /**
     * Same rule as setColumnCount, applied to the row heads.
     */
    public void setRowCount(int count) {

        int n = 1;
        Series series;

        if (rowHeads == null)
            rowHeads = new Series();
        series = rowHeads;
        while (n < count) {
            n++;
            if (series.sibling == null) {
                series.sibling = new Series();
            }
            series = series.sibling;
        }
        series.sibling = null;
        rowCount = count;
    }

    /**
     * Sets the counted flag of a column or row head. Returns true if
     * the index is out of range and the sheet may not be expanded.
     */

    public boolean setCellFlag(int n, boolean on, boolean column, boolean expand) {
        
        // Returns true only when n is past the current count and expand is false. Otherwise the
        // list is grown to n first, so the lookup cannot miss.
        if (column) {
            if (n > columnCount) { // defend against crazy inputs
                if (!expand)
                    return true;
                setColumnCount(n);
            }
	    findColumnCell(n, false).counted = on;
        }
        else {
            if (n > rowCount) {
                if (!expand)
                    return true;
                setRowCount(n);
            }
	    findRowCell(n, false).counted = on;
        }

	return false;
    }

    /**
     * This method returns the text descriptor for a header
     * cell. This is based on the first row for columns and the
     * first column for rows unless the origin is set accordingly.
     */
    
    public String getHeadText(int n, boolean counted) {

	CellContent entry = null;
	String result = "";

	// When the origin flag of the head axis is set, the text comes from the head name. Otherwise
	// it comes from the cell in the first row or column. The n + 1 accounts for that first line
	// holding the heads.
	if (columnMajor) {
	    // A sheet without an offset on the other axis numbers from 1, so n is moved up by one.
	    if (columnOffset) {
		if (!rowOffset)
		    n++;
		return getRowText(n, counted);
	    }
	    entry = getEntry(1, true, n + 1, counted);

	}
	else {
	    if (rowOffset) {
		if (!columnOffset)
		    n++;
		return getColumnText(n, counted);
	    }
	    entry = getEntry(n + 1, counted, 1, true);
	}

	return entry == null ? result :
	    entry.getText((byte)0, false, (byte)0,
			 false, false, false, null);
    }
	
    /**
     * This function return the text of the cell at the "end"
     * of the main series of head cells.
     */

    public String getTailText(int n, boolean counted) {

	CellContent entry = null;
	String result = "";

	// This is the mirror of getHeadText, with the two axes swapped.
	if (columnMajor) {
	    if (rowOffset) {
		if (!columnOffset)
		    n++;
		return getColumnText(n, counted);
	    }
	    entry = getEntry(n + 1, counted, 1, true);
	}
	else {
	    if (columnOffset) {
		if (!rowOffset)
		    n++;
		return getRowText(n, counted);
	    }
	    entry = getEntry(1, true, n + 1, counted);
	}

	return entry == null ? result : 
	    entry.getText((byte)0, false, (byte)0,
			 false, false, false, null);
    }

    /**
     * This fetches and evaluates the cell entry at the given point. 
     * The two coordinates may either be absolute (directly as entered
     * by the user and including the offsets) or they may be counted
     * (ie only respecting counted values and completely independent
     * of offset).
     * <p>
     * This function assumes that all arguments are within valid
     * bounds and not zero!
     */

    public double getNumber(int arg1, int arg2, boolean absolute) {

	CellContent entry;
	lastValueEmpty = true;
	
	// In column-major mode the two arguments are swapped, so arg1 selects the row. Both get + 1 to
	// step past the head line.
	if (columnMajor)
	    entry = getEntry(arg2 + 1, true, arg1 + 1, absolute);
	else
	    entry = getEntry(arg1 + 1, absolute, arg2 + 1, true);

	// A missing cell, or any kind other than 1, reads as 0.0.
	if (entry == null)
	    return 0.0;

	if (entry.type != 1)
	    return 0.0;

	lastValueEmpty = false;
	return entry.number;
    }
    
    /**
     * Fetch a cell entry. Any cell entry can be fetched. This function
     * takes care of moving from absolute to counted coordinates according
     * to the passed flags. The resulting two coordinates are further
     * modified by the offset flags.
     */

    public CellContent getEntry(int arg1, boolean flag1,
				int arg2, boolean flag2) {

	// A set offset flag means user coordinates include the head line. Subtracting 1 maps them back
	// to list positions.
	if (rowOffset)
	    arg2--;

	if (columnOffset)
	    arg1--;

	Series series = findRowCell(arg2, flag2);
	
	if (series == null)
	    return null;
	
	// flag1 false takes the plain position in the row. When it is true, the column heads decide
	// which position is meant.
	if (!flag1)
	    return series.getNodeAt(arg1);
	else
	    return series.findEntry(arg1, columnHeads);
    }

    /********************************************************************/
    /*                                                                  */
    /* Count Functions                                                  */
    /*                                                                  */
    /********************************************************************/
    
    /**
     * Return the number of cells left, ie without valid vectors.
     * For row major cells this returns the number of valid columns and
     * for column major cells it returns the number of valid rows. This
     * method will take care of the offset flag.
     */

    public int getRemainingCount() {
	// For example, 5 columns with 2 of them free give 5 - (1 + 2) = 2. With the column offset set,
	// that becomes 3.
	int count = 0;
	if (columnMajor) {
	    count = rowCount - (1 + countFreeRows());
	    if (rowOffset)
		count++;
	}
	else {
	    count = columnCount - (1 + countFreeColumns());
	    if (columnOffset)
		count++;
	}
	return count;
    }

    /**
     * Return the number of cells left in addition to a given offset base.
     * This is normally the number of cells left plus one, but can in
     * principle assume other values if the base is incremented. An incremented
     * base must be passed as true.
     * <p>
     * It counts the other axis than getRemainingCount: for row major cells
     * the number of valid rows and for column major cells the number of
     * valid columns. This
     * method will take care of the offset flag.
     */

    public int getRemainingCountOffset(boolean inc) {
	int count = 0;
	if (columnMajor) {
	    count = columnCount - (1 + countFreeColumns());
	    if (columnOffset)
		count++;
	}
	else {
	    count = rowCount - (1 + countFreeRows());
	    if (rowOffset)
		count++;
	}

	if (inc)
	    count++;

	return count;
    }

    /**
     * Count the number of columns whose counted flag is not set.
     */

    public int countFreeColumns() {
	Series series = columnHeads;
	int result = 0;
	// This assumes the list holds at least columnCount heads, which setColumnCount guarantees.
	for (int i = 1; i <= columnCount; i++) {
	    if (!series.counted)
		result++;
	    series = series.sibling;
	}
	return result;
	
    }

    public int countFreeRows() {
	Series series = rowHeads;
	int result = 0;
	for (int i = 1; i <= rowCount; i++) {
	    if (!series.counted)
		result++;
	    series = series.sibling;
	}
	return result;
    }

    /**
     * This function exports the contents of the calc sheet as
     * tab-seperated text, with rows separated by carriage returns.
     */

    public char exportText()[] {
	
	int row, column;
	int xOff = 0, yOff = 0;
	StringBuffer buffer = new StringBuffer();
	
	if (rowOffset)
	    yOff = 1;
	
	if (columnOffset)
	    xOff = 1;
	
	for (row = 1; row <= rowCount; row++) {
	    // The offsets are added here so that getEntry's subtraction brings the coordinates back to
	    // 1..count.
	    for (column = 1; column <= columnCount; column++) {
		CellContent entry =
		    getEntry(column + xOff, false, row + yOff, false);
		if (entry != null) {
		    String string = 
			entry.getText((byte)0, false, (byte)4, 
				     false, false, false, null);
		    buffer.append(string);
		}
		// Tabs and carriage returns go only between items, so there is no trailing separator.
		if (column < columnCount)
		    buffer.append('\t');
	    }
	    if (row < rowCount)
		buffer.append('\r');
        }

	char result[] = new char[buffer.length()];
	buffer.getChars(0, buffer.length(), result, 0);
	
	return result;
    }
    
    /********************************************************************/
    /*                                                                  */
    /* Text Functions                                                   */
    /*                                                                  */
    /********************************************************************/
    
    /**
     * Returns the text of a head.
     *
     * @param n start from 1
     */

    public String getColumnText(int n, boolean counted) {

	Series series = findColumnCell(n, counted);

	return series ==null ? "" : series.name;
    }
    
    public void setColumnText(int n, String text) {
	
	Series series = findColumnCell(n, false);

	if (series != null)
	    series.name = text;
    }

    public String getRowText(int n, boolean counted) {

	Series series = findRowCell(n, counted);

	return series ==null ? "" : series.name;
    }
    
    /**
     * Sets the text of a row cell.
     *
     */

    public void setRowText(int n, String text) {
	
	Series series = findRowCell(n, false);

	if (series != null)
	    series.name = text;
    }

    /**
     * Finds the column cell with the given x coordinate. This may
     * be measured either in absolute or counted valued (the later only
     * counts representative cells). The returned cell may not be used
     * for write access, but only to access its text element. If the
     * counted option is set only cells covered by the column flag
     * are considered in the search. This function returns null
     * if the index is out of range.
     *
     * @param n the column index to search for (from 1)
     * @param counted whether to search for a counted column.
     */

    Series findColumnCell(int n, boolean counted) {
	 
	// This requires columnHeads to be non-null, meaning setColumnCount has run at least once.
	Series series = columnHeads;
	int index = 1;

	// If the first head is not counted, searching starts at 0. The first counted head is then
	// found as index 1.
	if (counted && !series.counted)
	    index = 0;

	while (index < n) {
	    series = series.sibling;
	    // Returns null when n is past the end of the list, or past the last counted head in
	    // counted mode.
	    if (series == null) // Ride off the edge
		return null;
	    if (!counted)
		index++;
	    else {
		if (series.counted)
		    index++;
	    }
	}

	return  series;
    }

    Series findRowCell(int n, boolean counted) {
	 
	// Same rules as findColumnCell, applied to rows. rowHeads must be non-null.
	Series series = rowHeads;
	int index = 1;
	
	if (counted && !series.counted)
	    index = 0;

	while (index < n) {
	    series = series.sibling;
	    if (series == null) // Ride off the edge
		return null;
	    if (!counted)
		index++;
	    else
		if (series.counted)
		    index++;
	}

	return  series;
     }

    /********************************************************************/
    /*                                                                  */
    /* Miscellaneous                                                    */
    /*                                                                  */
    /********************************************************************/

    /**
     * Reset the sheet. This command zeroes out all cells. In addition to
     * this the row and column counts are set to the given initial values.
     */

    public void reset(int columns, int rows) {

	setColumnCount(columns);
	setRowCount(rows);
	
	int row, column;
	// Both loops stop before 1, so row 1 and column 1 are left untouched. Only the formula and
	// kind are cleared, and the remaining fields stay as they were.
	for (row = rows; row > 1; row--)
	    for (column = columns; column > 1; column--) {
		CellContent entry = getEntry(column, false, row, false);
		if (entry != null) {
		    entry.text = null;
		    entry.type = 0;
		}
	    }
    }

    }
