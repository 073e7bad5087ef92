/*
 * Wraps an AWT Graphics to draw lines, rectangles, polygons, arcs with arrowheads, nested borders
 * and text for chart elements. Text and line positions can instead be recorded in the popups list
 * of Cell entries, each tagged with pageIndex. Text drawing first sets the font with applyFont
 * from a Cell format, then places a Box with computeTextBounds according to an align code. setClip
 * calls must come in pairs: a non-null box swaps in a clipped child Graphics, and a null box
 * disposes it and restores the saved one.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

public class Painter {

	public Graphics graphics;
	/**
	 * Holds the Graphics that setClip replaced, so setClip(null) can restore it; a second non-null
	 * call before restoring overwrites it.
	 */
	Graphics savedGraphics;

	// Constants
	float degToRad = 0.017453333F;

	public Color accentColor;

	public boolean currencyFirst;

	public String currencySymbol;
	public char decimalPoint, groupSeparator;
	public String unitSuffixes;

	public Document document;

	// Recorded pop-up labels, kept instead of being drawn.
	public Cell popups;
	/**
	 * Stamped into minX of each recorded pop-up; drawLineSegment only updates entries with the
	 * current page.
	 */
	public int pageIndex;

	public void drawLine(int x, int y, int x2, int y2, Color col, boolean showGlyph) {

		graphics.setColor(col);
		graphics.drawLine(x, y, x2, y2);
	}

	/**
	 * When recording, finds the first pop-up whose align equals chartIndex on this page (drawText
	 * stores series there) and keeps the five values in minY, maxX, maxY, offsetX and offsetY;
	 * with no match nothing is kept. Otherwise draws in black, e.g. endX 100 and slant 30 give a
	 * line to 130 and a stroke back to 110.
	 */
	public void drawLineSegment(int startX, int startY, int endX, int endY, int slant, int chartIndex, boolean record) {

		if (record) {

			// Update the recorded entry for this chart index on the current page.
			Cell s = popups;
			while (s != null) {
				if (s.align == chartIndex && s.minX == pageIndex) {
					s.minY = startX;
					s.maxX = startY;
					s.maxY = endX;
					s.offsetX = endY;
					s.offsetY = slant;
					return;
				}
				s = s.next;
			}

		} else {

			graphics.setColor(Color.black);

			graphics.drawLine(startX, startY, endX + slant, endY);
			graphics.drawLine(endX + slant, endY, endX + (slant / 3), endY);
		}
	}

	public void fillRectCell(Box region, Color c, int bar, int chart) {
		graphics.setColor(c);
		graphics.fillRect(region.left, region.top, region.width, region.height);
	}

	public void drawRectCell(Box region, Color c) {
		graphics.setColor(c);
		graphics.drawRect(region.left, region.top, region.width, region.height);
	}

	public void fillPoly(int[] x, int[] y, int n, Color color, boolean showGlyph, int chart) {
		graphics.setColor(color);
		graphics.fillPolygon(x, y, n);
	}

	public void drawText(int x, int y, String text, byte align, boolean wrap, Cell format, Color color, byte opaque,
						 short index, short series, boolean popup, byte kind) {

		// Empty text returns before anything else, so no pop-up entry is recorded either.
		if (text.length() == 0)
			return;

		// Pop-up label text is queued onto popups with its position and page instead of being
		// drawn now.
		if (popup) {
			// Creates an Initializer for this painter when document is still null.
			ensureCanvas();
			Cell cmd = new Cell();

			// The format is copied first, so the fields set afterwards overwrite the copied
			// values.
			format.copyTo(cmd);
			cmd.text = text;

			cmd.layer = index;
			cmd.align = series;

			// The position goes into spacing and width, opaque into decimals and align into unit.
			cmd.spacing = x;
			cmd.width = y;

			cmd.decimals = opaque;
			cmd.unit = align;
			cmd.color = color;
			cmd.minX = pageIndex;

			// Appends at the tail, so labels keep the order of the calls; each append walks the
			// whole list.
			if (popups != null) {
				Cell s = popups;
				while (s.next != null)
					s = s.next;
				s.next = cmd;
			} else {
				popups = cmd;
			}
		} else {
			applyFont(format);
			FontMetrics fm = graphics.getFontMetrics();
			Box box = computeTextBounds(x, y, text, align, wrap, fm);
			// The background box starts one pixel further left and is two pixels wider than the
			// text; opaque 1 fills it white, 2 black, and other values draw no background.
			Box opq = new Box(box);
			opq.left--;
			opq.width += 2;
			if (opaque == 1) {
				fillRectCell(opq, Color.white, 0, 0);
			}
			if (opaque == 2) {
				fillRectCell(opq, Color.black, 0, 0);
			}
			graphics.setColor(color);
			if (wrap) {
				// One character per line, each centred in the widest advance.
				int dy = fm.getAscent() + fm.getDescent() - 2;
				// The first baseline; each later character moves down by dy, matching the height
				// computeTextBounds gives for wrapped text.
				int ay = box.top + fm.getAscent();
				int w = fm.getMaxAdvance();
				for (int i = 0; i < text.length(); i++) {
					String st = text.substring(i, i + 1);
					int len = fm.stringWidth(st);
					graphics.drawString(st, box.left + (w - len) / 2, ay);
					ay = ay + dy;
				}
			} else {
				graphics.drawString(text, box.left, box.top + fm.getAscent());
			}
		}
	}

	public Box measureText(int x, int y, String text, byte align, boolean wrap, Cell format) {
		applyFont(format);
		return computeTextBounds(x, y, text, align, wrap, graphics.getFontMetrics());
	}

	// Height or leading of the font described by the supplied format.
	public int getFontHeight(Cell format, boolean full) {
		// The font stays set on graphics for later drawing calls.
		applyFont(format);
		FontMetrics fm = graphics.getFontMetrics();
		if (full) {
			return fm.getHeight();
		} else {
			return fm.getLeading();
		}
	}

	/**
	 * With no format the font is Helvetica, plain, size 9. Otherwise format.style picks only the
	 * family (ITALIC gives TimesRoman, PLAIN gives Courier, anything else keeps Helvetica), while
	 * the Font style comes from format.value and the size from format.type.
	 */
	public void applyFont(Cell format) {

		String fontName = "Helvetica";
		int fontStyle = Font.PLAIN;
		short fontSize = 9;

		if (format != null) {
			if (format.style == Font.ITALIC) {
				fontName = "TimesRoman";
			} else if (format.style == Font.PLAIN) {
				fontName = "Courier";
			}

			fontStyle = format.value;
			fontSize = format.type;
		}

		graphics.setFont(new Font(fontName, fontStyle, fontSize));
	}

	/**
	 * Wrapped text is a vertical stack of characters: its width is the widest advance minus one,
	 * and its height is ascent plus descent minus two per character. Align 2 or 5 puts the left
	 * edge at x, 3 the right edge, and any other value centres it. Align 0 or 5 puts the top at y,
	 * 1 the bottom, and any other value centres it. For example, w 40, align 3 and x 100 give left
	 * 60, then 61 after the shift.
	 */
	public Box computeTextBounds(int x, int y, String text, byte align, boolean wrap, FontMetrics fm) {
		Box box = new Box();
		int w, h;

		if (wrap) {
			w = fm.getMaxAdvance() - 1;
			h = (fm.getAscent() + fm.getDescent() - 2) * text.length();
		} else {
			w = fm.stringWidth(text);
			h = fm.getAscent() + fm.getDescent();
		}

		box.width = w;
		box.height = h;

		switch (align) {
			case 2:
			case 5:
				box.left = x;
				break;
			case 3:
				box.left = x - w;
				break;
			default:
				box.left = x - w / 2;
				break;
		}

		switch (align) {
			case 0:
			case 5:
				box.top = y;
				break;
			case 1:
				box.top = y - h;
				break;
			default:
				box.top = y - h / 2;
				break;
		}
		box.left++;
		return box;
	}

	/**
	 * Fills an arc from angle from over an extent of to degrees, with width box.height /
	 * ellipticity. With ticks, arrowheads in accentColor mark both ends, at from and from + to, at
	 * radius focalX + 1 around a centre whose y also uses focalX.
	 */
	public void drawArcWithTicks(Box box, int y0, float ellipticity, int from, int to, Color col, boolean ticks, int linear,
								 int chart) {

		graphics.setColor(col);

		graphics.fillArc(box.left, (box.top + y0), (int) (box.height / ellipticity),
				box.height, from, to);

		if (ticks) {

			float focalX = (box.width / 2.0F);
			float x0 = box.left + focalX, y1 = box.top + focalX;

			graphics.setColor(accentColor);

			// Arrows
			float[] arr = computeArrowPoint((focalX + 1), from, x0, y1, 1);
			fillArrowhead(from, x0, y1, arr[0], arr[1], 3);

			arr = computeArrowPoint((focalX + 1), from + to, x0, y1, 1);
			fillArrowhead(from + to, x0, y1, arr[0], arr[1], 3);
		}
	}

	/**
	 * Screen y grows downward, so the sine is subtracted; x alone is divided by v. At angle 90 the
	 * cosine snaps to 0 and the sine to 1, giving (x0, y0 - length).
	 */
	public float[] computeArrowPoint(float length, int angle, float x0, float y0, float v) {

		float a = degToRad * angle;
		float[] result = new float[2];

		result[0] = x0 + snapUnit(Math.cos(a)) * length / v;
		result[1] = y0 - snapUnit(Math.sin(a)) * length;

		return result;
	}

	// Snap values close to -1, 0 or 1 onto them.
	float snapUnit(double d) {
		// Zero falls to the else branch and stays zero.
		if (d > 0.0) {
			if (d > 0.999)
				d = 1.0;
			if (d < 0.0001)
				d = 0.0;
		} else {
			if (d < -0.999)
				d = -1.0;
			if (d > -0.0001)
				d = 0.0;
		}
		return (float) d;
	}

	/**
	 * The polygon has five points, the last repeating the first.
	 */
	void fillArrowhead(int angle, float x0, float y0, float x1, float y1, float l) {

		float a = degToRad * angle;
		int[] xp = new int[5];
		int[] yp = new int[5];

		computeArrowhead(a, x0, y0, x1, y1, xp, yp, l);
		graphics.fillPolygon(xp, yp, 5);
	}

	/**
	 * Offsets run perpendicular to the angle (a + 90°). Points 0 and 1 sit half the length to one
	 * side of the start and end points, and points 2 and 3 a full length back across, making a
	 * strip of that width along the segment; length 3 gives a half-offset of 1.5.
	 */
	public void computeArrowhead(float a, float x0, float y0, float x1, float y1, int[] xPoly, int yPoly[],
								 float length) {

		float ca = (float) Math.cos(a + 1.5708), sa = (float) Math.sin(a + 1.5708);
		float xa = (ca * length) / 2, ya = (sa * length) / 2;

		xPoly[0] = xPoly[4] = (int) (x0 + xa);
		yPoly[0] = yPoly[4] = (int) (y0 - ya);
		xPoly[1] = (int) (x1 + xa);
		yPoly[1] = (int) (y1 - ya);

		xa = xa * 2;
		ya = ya * 2;

		xPoly[2] = Math.round(xPoly[1] - xa);
		yPoly[2] = Math.round(yPoly[1] + ya);

		xPoly[3] = Math.round(xPoly[0] - xa);
		yPoly[3] = Math.round(yPoly[0] + ya);
	}

	/**
	 * Bits 1, 2, 4 and 8 draw rectangles nested one pixel further in each time. The caller's
	 * region is always left inset by 3, whichever bits are set.
	 */
	public void drawBorder(Box region, Color borderColor, byte borderSide) {

		if ((borderSide & 1) == 1)
			drawRectCell(region, borderColor);

		region.inset(1);
		if ((borderSide & 2) == 2)
			drawRectCell(region, borderColor);

		region.inset(1);
		if ((borderSide & 4) == 4)
			drawRectCell(region, borderColor);

		region.inset(1);
		if ((borderSide & 8) == 8)
			drawRectCell(region, borderColor);
	}

	public void setClip(Box clipBox) {

		if (clipBox != null) {
			savedGraphics = graphics;
			graphics = graphics.create();
			graphics.clipRect(clipBox.left, clipBox.top, clipBox.width, clipBox.height);
		} else {
			// Must follow a non-null call, whose saved Graphics is restored here.
			graphics.dispose();
			graphics = savedGraphics;
		}
	}

	public void ensureCanvas() {

		if (document == null) {
			new Initializer(this);
		}

	}

}
