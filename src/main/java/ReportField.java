/*
 * Text label of a chart. read loads visibility, alignment, colour and a Cell format from a stream.
 * getDisplayText picks head text, tail text, a dispatched document value or a formatted number,
 * depending on kind and displayMode. paint hands that text to the painter's drawText, and measure
 * widens the renderer's probe bounds with the measured box.
 */
import java.awt.Color;
import java.io.DataInputStream;
import java.io.IOException;

class ReportField extends ChartElement {

	byte kind;
	byte align;

	boolean wrap;

	Cell format;

	short stringIndex;

	double numericValue;
	byte numericType;
	boolean useComma;
	byte precision;
	boolean fixedDecimals;
	boolean parentheses;

	byte opaque;

	boolean popup;

	public short fontSize;
	public boolean decimalsEnabled;
	public byte decimalPlaces;
	public boolean thousandsSeparator;
	public byte displayMode;

	/**
	 * kind, level and stringIndex come from the caller rather than the stream; version is not
	 * read.
	 */
	public void read(byte version, DataInputStream dis, byte k, byte lev, short idx) throws IOException {

		kind = k;

		level = lev;
		stringIndex = idx;

		hidden = dis.readBoolean();
		align = dis.readByte();
		color = new Color(dis.readInt());

		format = new Cell();
		format.read(dis);
		fontSize = format.type;
	}

	/**
	 * Writes into ln.format, which must already exist; kind, wrap and the numeric fields are not
	 * copied.
	 */
	public void copyTo(ReportField ln) {

		ln.hidden = hidden;
		ln.level = level;
		ln.align = align;
		ln.color = new Color(color.getRGB());

		format.copyTo(ln.format);
	}

	public String getDisplayText(ChartRenderer g) {

		String drawText = "";

		// Only kind 2 keeps its opaque background; every other kind draws without one.
		if (kind != 2)
			opaque = 0;

		if (kind == 1 || kind == 3) {
			drawText = g.sheet.getHeadText(index, g.chartType != 9);
		}

		// For these display modes tail text replaces any head text chosen above.
		if (kind == 4 || displayMode == 1 || displayMode == 3
				|| displayMode == 4 || displayMode == 5) {
			drawText = g.sheet.getTailText(stringIndex, true);
		}

		if (kind == 0 && (g.chartType == 14 || g.chartType == 15) && numericType == 3) {
			drawText = (String) g.document.dispatch((short) 1, Integer.valueOf(index), this, null,
					null,
					false);
		} else if (kind != 0 && kind != 2 || displayMode == 1
				|| displayMode == 3 || displayMode == 4
				|| displayMode == 5) {

			// Shorten over-long text and mark the cut with a dot.
			if (decimalsEnabled && drawText.length() > decimalPlaces) {
				// With decimalPlaces 5, "Revenue" becomes "Reve." and stays five characters long.
				drawText =
						drawText.substring(0, decimalPlaces - 1).concat(".");
			}

		} else if (kind != 2 || numericValue != 0.0) {

			// Reached for kind 0, and for kind 2 only when its value is nonzero; a zero kind 2
			// leaves the text empty, so the painter draws nothing.
			byte groups = 0;
			double value = numericValue;
			if (decimalsEnabled) {
				// Scales a copy, so the stored value stays; 12345 with 2 places draws 123.45.
				value = numericValue / Math.pow(10, decimalPlaces);
				if (thousandsSeparator) {
					// Passes decimalPlaces on to formatNumber as the groups argument.
					groups = decimalPlaces;
				}
			}

			drawText =
					Cell.formatNumber(value, numericType, useComma, precision, fixedDecimals, parentheses,
							true, g.painter,
							groups);

			if (displayMode == 2 || displayMode == 6
					|| displayMode == 7) {
				drawText = drawText.concat("  ").concat(g.sheet.getTailText(stringIndex, true));
			}
		}

		return drawText;
	}

	public void paint(ChartRenderer g) {

		String drawText = getDisplayText(g);

		// With popup set, drawText records the text as a pop-up label instead of drawing it.
		if (drawText != null)
			g.painter.drawText(startX, startY, drawText, align, wrap, format, color, opaque, (short) index,
					stringIndex, popup, kind);
	}

	public void measure(ChartRenderer g) {

		String drawText = getDisplayText(g);

		if (drawText != null) {
			Box region = g.painter.measureText(startX, startY, drawText, align, wrap, format);
			// Kind 1 labels that are not right-aligned get zero height, so only their top counts
			// vertically.
			if (kind == 1 && align != 3) {
				region.height = 0;
			}
			// Both corners go to clampProbe so the whole text box is covered.
			g.clampProbe(region.left, region.top);
			g.clampProbe(region.right(), region.bottom());
		}
	}
}
