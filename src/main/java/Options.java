public class Options {

	// Further entries are chained through next.
	public Options next;

	int width, height;

	Object objectValue;
	short objectKey;

	String stringValue;

	public byte valueType;

	boolean fresh = true, active = true;

	public void setContent(Sheet sheet, char[] chars, String s, Object o) {

		// A new content call drops any chained entries.
		next = null;

		if (o != null) {
			objectValue = o;
			valueType = 4;
		} else if (s != null) {
			stringValue = s;
			valueType = 2;
			active = true;
		} else {
			valueType = 0;
		}

		// The entry is filled; later placeContent calls go to the chain after it.
		fresh = false;

		// Measure the text block and size the sheet to it; without text the sheet is emptied.
		int[] tmp = chars == null ? new int[2] : measureBlock(chars);
		width = tmp[0];
		height = tmp[1];

		sheet.reset(width, height);
		if (chars == null)
			return;
		writeText(sheet, chars, 1, 1, width, height);
	}

	public void placeContent(Sheet sheet, char[] chars, String s, Object o, int x, int y, int maxW, int maxH) {

		// Only the first call fills this entry; later calls walk or grow the chain and offset the
		// position by this entry's size.
		if (fresh) {
			fresh = false;

			if (o != null) {
				objectValue = o;
				valueType = 4;
			} else if (s != null) {
				stringValue = s;
				valueType = 2;
			} else {
				valueType = 0;
			}

			if (chars == null)
				return;

			// Measure the text block.
			int[] tmp = measureBlock(chars);
			width = tmp[0];
			height = tmp[1];

			// maxW and maxH are only widened locally; nothing below reads them.
			if (width > maxW)
				maxW = width;
			if (height > maxH)
				maxH = height;

			// Start at the first row or the first column, depending on the sheet's orientation.
			if (sheet.appendByColumn)
				y = 1;
			else
				x = 1;

			writeText(sheet, chars, x, y, x + width - 1, y + height - 1);

		} else {

			if (next != null) {
				next.placeContent(sheet, chars, s, o, x + width, y + height, maxW, maxH);

			} else {
				next = new Options();
				next.placeContent(sheet, chars, s, o, x + width, y + height, maxW, maxH);
			}
		}
	}

	public int[] measureBlock(char[] chars) {

		// Counts start at 1 because a block always has at least one cell; "a\tb\nc" measures 2
		// wide and 2 high.
		int txtPos = 0, textW = 0, h = 1, w = 1;
		int[] result = new int[2];

		while (txtPos < chars.length) {

			char ch = 0;
			while (ch != '\t' && ch != '\r' && ch != '\n' && txtPos < chars.length) {
				ch = chars[txtPos++];
			}

			// Tab separates columns; a tab right before a line break is blanked.
			if (ch == '\t' && txtPos < chars.length) {
				if (chars[txtPos] != '\n' && chars[txtPos] != '\r') {
					++w;
				} else {
					// The trailing tab is overwritten in the caller's array, so the text is
					// changed in place and writeText later sees a space there.
					chars[txtPos - 1] = ' ';
				}
			}

			// A CR directly followed by LF ends the line at the LF.
			if (ch == '\r' && txtPos < chars.length && chars[txtPos] == '\n'
					|| ch != '\r' && ch != '\n')
				continue;

			// Don't take account of last new-line.
			if (txtPos == chars.length)
				break;

			// A line break only adds a row when more text follows, so "a\n" is one row high, not
			// two.
			++h;
			if (textW < w)
				textW = w;
			w = 1;
		}

		// The last line never reaches the break above, so its width is folded in here.
		if (textW < w)
			textW = w;

		result[0] = textW;
		result[1] = h;

		return result;
	}

	public void writeText(Sheet sheet, char[] chars, int x, int y, int maxW, int maxH) {

		int txtPos = 0, charPos, startX = x, extremeX = 1;
		// Only the first 255 characters of a cell are kept; longer cells still advance charPos so
		// the trim below drops the overflow.
		char[] t = new char[255];

		while (txtPos < chars.length && x <= maxW && y <= maxH) {

			char ch = 0;
			charPos = 0;

			while (ch != '\t' && ch != '\r' && ch != '\n' && txtPos < chars.length) {

				ch = chars[txtPos++];

				if (charPos <= 254)
					t[charPos++] = ch;
				else
					charPos++;

				// Treat the end of the text as a line break.
				if (txtPos == chars.length && ch != '\r' && ch != '\n') {
					// Faking a CR at the end lets the last cell be written like any other; the
					// extra charPos++ offsets the decrement below so the final character survives.
					ch = '\r';
					charPos++;
				}
			}

			if (ch == '\r' && txtPos < chars.length && chars[txtPos] == '\n')
				++txtPos;

			// Drops the separator character itself from the cell text.
			--charPos;

			// Track the rightmost column reached.
			if (x > extremeX)
				extremeX = x;

			if (charPos > 0) {
				String str = String.copyValueOf(t, 0, Math.min(charPos, t.length)).trim();
				double num = Cell.parseNumber(str);
				// Cell.parseNumber returns Double.MIN_VALUE for text that is not a number, so that
				// value can never be stored as a number.
				if (num != Double.MIN_VALUE) {
					sheet.writeEntry(x, y, (byte) 1, null, num);
				} else {
					sheet.writeEntry(x, y, (byte) 2, str, 0);
				}

			} else {
				// An empty last field is not written as an empty entry.
				if (txtPos != chars.length)
					sheet.writeEntry(x, y, (byte) 0, null, 0);
			}

			// Advance horizontally at a tab.
			if (ch == '\t') {
				++x;
			}

			// Advance vertically at a new line.
			if (ch == '\r' || ch == '\n') {

				// Fill the rest of the row with empty entries.
				if (x < maxW) {
					for (int cp = x + 1; cp <= maxW; ++cp) {
						sheet.writeEntry(cp, y, (byte) 0, null, 0);
					}
				}

				x = startX;
				++y;
			}
		}

		// Write empty entries in the remaining rows.
		++y;
		for (int hp = y; hp < maxH; ++hp) {
			for (int cp = startX; cp <= maxW; ++cp) {
				sheet.writeEntry(cp, hp, (byte) 0, null, 0);
			}
		}
	}

	/**
	 * Fills the first unused entry in the chain, appending one when all are used.
	 */
	public void init(byte valType, short objKey, short w, short h) {

		if (fresh) {
			fresh = false;
			valueType = valType;
			objectKey = objKey;
			width = w;
			height = h;
		} else {

			if (next != null) {
				next.init(valType, objKey, w, h);
			} else {
				next = new Options();
				next.init(valType, objKey, w, h);
			}
		}
	}

	/**
	 * level counts from 1 at this entry; a level beyond the chain's end is ignored.
	 */
	public void setString(int level, String s) {
		if (level == 1) {
			stringValue = s;
		} else {
			if (next != null)
				next.setString(level - 1, s);
		}
	}

	public String getString() {

		// Returns the first active string entry; updateContent marks a matched entry inactive so
		// the next call finds the one after.
		if (valueType == 2 && active) {
			return stringValue;
		} else {
			if (next != null)
				return next.getString();
		}
		return null;
	}

	public void updateContent(Sheet sheet, char[] chars, String s, Object o, int x, int y, int maxW, int maxH) {

		// Strings match by equals, objects only by identity.
		if ((valueType == 2 && active && stringValue.equals(s)) || (valueType == 4 && o == objectValue)) {
			active = false;

			int[] tmp = measureBlock(chars);
			// Only the dimension matching the sheet's orientation is checked for growth before the
			// cells are shifted.
			if (sheet.appendByColumn) {
				y = 1;
				// Size changed: let the sheet shift the cells.
				if (tmp[0] != width)
					sheet.shiftCells(true, x, tmp[0] - width);
			} else {
				x = 1;
				// Size changed: let the sheet shift the cells.
				if (tmp[1] != height)
					sheet.shiftCells(false, y, tmp[1] - height);
			}
			width = tmp[0];
			height = tmp[1];

			if (width > maxW)
				maxW = width;
			if (height > maxH)
				maxH = height;
			writeText(sheet, chars, x, y, x + width - 1, y + height - 1);

		} else {
			if (next != null)
				next.updateContent(sheet, chars, s, o, x + width, y + height, maxW, maxH);
		}
	}

	/**
	 * Walks the whole chain and returns the largest width, at least testW.
	 */
	public int maxWidth(int testW) {

		int w = testW;

		if (width > w)
			w = width;

		if (next == null)
			return w;

		return next.maxWidth(w);
	}

	public int maxHeight(int testH) {

		int h = testH;

		if (height > h)
			h = height;

		if (next == null)
			return h;

		return next.maxHeight(h);
	}

	// Set the object indicated by the key to the specified value.
	public void setObject(Object val, short k) {
		if (valueType == 4 && k == objectKey) {
			objectValue = val;
		} else {
			if (next != null)
				next.setObject(val, k);
		}
	}
}
