/*
 * Draws charts in an applet from a binary appearance file plus a text command script, and can
 * rerun scripts on the loaded chart later. start() launches a loader thread that runs run(): it
 * reads the file parameter through loadAppearance, applies the pcscript parameter through
 * runScript, copies data between linked components and publishes the result in components. A
 * second thread named tt raises a time-out flag after two seconds. Painting goes through
 * paintChart, which renders the element list into an offscreen image with renderImage and
 * drawComponents and reuses that image until imageValid is cleared. Scripts passed later through
 * play or pcscript run against the loaded list inside paintChart.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class PopChart extends Applet implements Runnable {

	/**
	 * Set by the loader thread at the end of run() and polled by play() and the time-out thread;
	 * volatile so those threads see the write. Cleared by stop() and by a failed data load,
	 * appearance load or script.
	 */
	volatile boolean loaded;
	/**
	 * True once paintChart has drawn the chart; the mouse handlers ignore input until then.
	 */
	boolean drawn;
	Thread thread = null;
	/**
	 * Set by the main hide command; paintChart then only clears the area and draws nothing else.
	 */
	boolean clearOnDraw;
	/**
	 * When set, paintChart draws message in a framed box instead of the chart; runScript resets it
	 * at the start of every script.
	 */
	boolean showError;
	public String message = "Initializing Graph...";
	/**
	 * Set when a component runs the ddEnable command; start() clears it, so it must be enabled
	 * again by a script after a restart.
	 */
	boolean interactive;
	/**
	 * Last pointer position seen by mouseMove; mouseExit stores -1, -1.
	 */
	public int mouseX, mouseY;
	boolean started;
	boolean loadTimedOut;
	boolean preloading;
	/**
	 * Set by the categories and loadFile commands and passed to the next ddEnable dispatch, which
	 * then clears it.
	 */
	boolean firstCommand;
	boolean printBugWorkaround;

	public final static short CHUNK_COMPONENT_TYPE_1 = 1;
	public final static short CHUNK_COMPONENT_TYPE_2 = 2;
	public final static short CHUNK_COMPONENT_TYPE_3 = 3;
	public final static short CHUNK_COMPONENT_TYPE_4 = 4;
	public final static short CHUNK_COMPONENT_TYPE_5 = 5;
	public final static short CHUNK_COMPONENT_TYPE_6 = 6;
	public final static short CHUNK_COMPONENT_TYPE_7 = 7;
	public final static short CHUNK_COMPONENT_TYPE_8 = 8;
	public final static short CHUNK_COMPONENT_TYPE_9 = 9;
	public final static short CHUNK_COMPONENT_TYPE_10 = 10;
	public final static short CHUNK_COMPONENT_TYPE_11 = 11;
	public final static short CHUNK_COMPONENT_TYPE_12 = 12;
	public final static short CHUNK_COMPONENT_TYPE_13 = 13;
	public final static short CHUNK_COMPONENT_TYPE_14 = 14;
	public final static short CHUNK_COMPONENT_TYPE_15 = 15;
	public final static short CHUNK_COMPONENT_TYPE_16 = 16;
	public final static short CHUNK_COMPONENT_TYPE_17 = 17;
	public final static short CHUNK_COMPONENT_TYPE_18 = 18;
	public final static short CHUNK_SENTINEL_999 = 999;
	public final static short CHUNK_FLAG_1 = 1;
	/**
	 * Chunk type codes for readAppearance: component, link, text, number-symbol and currency
	 * chunks are decoded, and END_OF_COMPONENTS or END_OF_FILE ends the read.
	 */
	public final static short CHUNK_COMPONENT = 1236;
	public final static short CHUNK_LINK = 1240;
	public final static short CHUNK_TEXT = 1241;
	public final static short CHUNK_NUMBER_SYMBOLS = 1244;
	public final static short CHUNK_CURRENCY = 1245;
	public final static short CHUNK_END_OF_COMPONENTS = 1998;
	public final static short CHUNK_END_OF_FILE = 1999;
	public final static byte ALIGN_LEFT = 0;
	public final static byte ALIGN_CENTER = 1;
	public final static byte ALIGN_RIGHT = 2;
	public final static short COMMAND_CATEGORIES = 0;
	public final static short COMMAND_SERIES = 1;
	public final static short COMMAND_APPEND_BY_ROW = 2;
	public final static short COMMAND_LOAD_FILE = 3;
	public final static short COMMAND_FILTER_CATEGORY = 4;
	public final static short COMMAND_FILTER_SERIES = 5;
	public final static short COMMAND_SET_TEXT = 7;
	public final static short COMMAND_TRANSPOSED = 8;
	public final static short COMMAND_HIDE = 9;
	public final static short COMMAND_SHOW = 10;
	public final static short COMMAND_MESSAGE = 11;
	public final static short COMMAND_NUMBER_OF_LINES = 12;
	public final static short COMMAND_NEW_APFILE = 13;
	public final static short COMMAND_BEGIN_STORE = 14;
	public final static short COMMAND_END_STORE = 15;
	public final static byte SCALE_NONE = 0;
	public final static byte SCALE_FIT = 1;
	public final static byte TARGET_LEFT = 0;
	public final static byte TARGET_RIGHT = 1;
	public final static byte TARGET_TOP = 2;
	public final static byte STYLE_PLAIN = 1;
	public final static byte STYLE_BOLD = 2;
	public final static byte STYLE_ITALIC = 3;
	public final static byte KIND_GRAPH = 0;
	public final static byte KIND_LEGEND = 1;
	public final static byte KIND_TEXTBOX = 2;
	public final static byte KIND_PIE = 3;
	public final static byte KIND_AREA = 4;
	public final static byte POSITION_NONE = 0;
	public final static byte POSITION_TOP = 1;
	public final static byte POSITION_BOTTOM = 2;
	public final static byte LEGEND_NONE = 0;
	public final static byte LEGEND_TOP = 1;
	public final static byte LEGEND_BOTTOM = 2;
	public final static byte LEGEND_LEFT = 3;
	public final static byte LEGEND_RIGHT = 4;
	public final static byte LEGEND_INSIDE = 5;
	public final static byte FONT_PLAIN = 0;
	public final static byte FONT_BOLD = 1;
	public final static byte FONT_ITALIC = 2;
	public final static byte FONT_BOLD_ITALIC = 3;
	public final static byte FONT_LARGE = 4;
	public final static byte FONT_SMALL = 5;
	public final static byte FONT_HUGE = 6;
	public final static byte FONT_TINY = 7;
	public final static byte FONT_MEDIUM = 8;
	public final static byte BORDER_NONE = 0;
	public final static byte BORDER_RAISED = 2;
	public final static byte BORDER_SUNKEN = 3;
	public final static byte BORDER_ETCHED = 4;
	public final static byte BORDER_LINE = 5;
	public final static byte ORIENT_HORIZONTAL = 0;
	public final static byte ORIENT_VERTICAL = 1;
	public final static byte ORIENT_DIAGONAL = 2;
	public final static byte FILL_NONE = 0;
	public final static byte FILL_SOLID = 1;
	public final static byte FILL_HATCHED = 2;
	public final static byte MARK_NONE = 0;
	public final static byte MARK_SQUARE = 1;
	public final static byte MARK_CIRCLE = 2;
	public final static byte MARK_TRIANGLE = 3;
	public final static byte PATTERN_NONE = 0;
	public final static byte PATTERN_DOTS = 1;
	public final static byte PATTERN_STRIPES = 2;
	public final static byte SHAPE_NONE = 0;
	public final static byte SHAPE_ROUND = 1;
	public final static byte SHAPE_MAX = 13;
	public final static byte ANCHOR_NONE = 0;
	public final static byte ANCHOR_START = 1;
	public final static byte ANCHOR_END = 2;
	public final static byte DIRECTION_NONE = 0;
	public final static byte DIRECTION_UP = 1;
	public final static byte DIRECTION_DOWN = 2;
	public final static byte COLUMN_4 = 4;
	public final static byte COLUMN_5 = 5;
	public final static byte COLUMN_6 = 6;
	public final static byte COLUMN_7 = 7;
	public final static byte COLUMN_8 = 8;
	public final static byte DATA_1 = 1;
	public final static byte DATA_2 = 2;
	public final static byte DATA_3 = 3;
	public final static byte DATA_4 = 4;
	public final static byte DATA_5 = 5;
	public final static byte DATA_6 = 6;
	public final static byte DATA_7 = 7;
	public final static short EVENT_NONE = 0;
	public final static short EVENT_CLICK = 1;
	public final static short EVENT_HOVER = 2;
	public final static short EVENT_PRESS = 3;
	public final static short EVENT_RELEASE = 4;
	public final static short EVENT_DRAG = 5;
	public final static short EVENT_DROP = 6;
	public final static short EVENT_ENTER = 7;
	public final static short EVENT_EXIT = 8;
	public final static short EVENT_FOCUS = 9;
	public final static short EVENT_BLUR = 10;
	public final static short EVENT_SCROLL = 11;
	public final static short EVENT_RESIZE = 12;
	public final static short EVENT_LOAD = 13;
	public final static short EVENT_SAVE = 14;
	public final static short EVENT_OPEN = 15;
	public final static short EVENT_CLOSE = 16;
	public final static short EVENT_SELECT = 17;
	public final static short EVENT_CHANGE = 18;
	public final static short EVENT_UPDATE = 19;
	public final static short EVENT_REFRESH = 20;
	/**
	 * A command's position in this comma-separated list is its index in runScript, so categories
	 * is 0, execute is 16, paramDelimiter 17 and ddEnable 20; the COMMAND_ constants above use the
	 * same positions, and reordering the list changes which command runs.
	 */
	public final static String COMMAND_NAMES = "categories,series,appendByRow,loadFile,filterCategory,filterSeries,targetCategory,setText,transposed,hide,show,message,numberOfLines,newAPFile,beginstore,endstore,execute,paramDelimiter,dateInputFormat,setScale,ddEnable";
	public final static short ARG_COUNT_1 = 1;
	public final static short ARG_COUNT_2 = 2;
	public final static short ARG_COUNT_3 = 3;
	public final static short ARG_COUNT_4 = 4;
	public final static short ARG_COUNT_5 = 5;
	public final static short OPTION_1 = 1;
	public final static short OPTION_2 = 2;
	public final static short OPTION_3 = 3;
	public final static short OPTION_4 = 4;
	public final static short OPTION_5 = 5;
	public final static short OPTION_6 = 6;
	public final static short OPTION_7 = 7;
	public final static short OPTION_8 = 8;
	public final static short OPTION_9 = 9;
	public final static short OPTION_10 = 10;
	/**
	 * Head of the element list, linked through nextSibling; elements are drawn in list order, so
	 * later ones paint over earlier ones.
	 */
	public Element components;
	public Painter renderer;
	/**
	 * Link records from the last appearance file read, in file order; each holds a link index,
	 * fromId and toId.
	 */
	public Element linkList;
	/**
	 * Cached rendering of the chart; paintChart redraws it through renderImage only while
	 * imageValid is false.
	 */
	public Image offscreenImage;
	public Box clipBounds;
	public boolean imageValid;
	byte backgroundIndex;
	Color chartColor = new Color(0);
	public boolean hasTables;
	public boolean avoidOverlap = true;
	public Color backgroundColor;
	boolean whiteBackground = false;
	boolean noDefaultBackground = false;
	/**
	 * When set, renderImage scales every element's stored bounds by the ratio of the applet size
	 * to designWidth and designHeight.
	 */
	public boolean scaled;
	public boolean keepInside;
	public int width;
	public int height;
	public int designWidth;
	public int designHeight;
	/**
	 * Scripts captured by beginstore, indexed by its argument and run again by execute; an index
	 * outside 0 to 199 throws and is reported as a bad pcscript.
	 */
	String[] scriptLines = new String[200];
	boolean evaluation;

	public void init() {
		renderer = new Painter();
		backgroundColor = getBackground();
		String bgcolor = getParameter("bgcolor");
		if (bgcolor != null) {
			// The bgcolor parameter is read as hexadecimal RGB, so ff8800 gives 16746496.
			int rgb = Integer.parseInt(bgcolor, 16);
			backgroundColor = new Color(rgb);
			setBackground(backgroundColor);
		}
	}

	public void start() {
		interactive = false;
		if (!started) {
			started = true;
			// timer thread that shows the status message if loading takes too long
			new Thread(this, "tt").start();
		}
		// stop() clears thread, so each restart loads the chart again from scratch.
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public void run() {
		// Both threads enter here; the thread name selects the two-second time-out check instead
		// of loading.
		if (Thread.currentThread().getName().equals("tt")) {
			try {
				Thread.sleep(2000);
			} catch (Exception e) {
			}
			if (!loaded) {
				loadTimedOut = true;
				repaint();
			}
			return;
		}
		// With a preload parameter the thread only prepares renderer parts and returns without
		// loading a chart, so loaded stays false.
		String preload = getParameter("preload");
		if (preload != null) {
			preloading = true;
			ChartRenderer preloader = new ChartRenderer();
			if (preload.indexOf(100) != -1) {
				renderer.ensureCanvas();
			}
			if (preload.indexOf(115) != -1) {
				preloader.openEditor();
			}
			return;
		}
		// If neither file nor pcscript is given, components ends up null and paintChart draws only
		// the outer border.
		Element root = null;
		String file = getParameter("file");
		if (file != null) {
			root = loadAppearance(file);
			// A null root means the load failed and message already holds the reason.
			if (root == null) {
				repaint();
				return;
			}
		}
		String pcscript = getParameter("pcscript");
		if (pcscript != null) {
			root = runScript(root, pcscript);
			if (root == null) {
				repaint();
				return;
			}
		}
		linkComponents(root);
		imageValid = false;
		components = root;
		loaded = true;
		repaint();
	}

	/**
	 * Clearing started and loadTimedOut lets the next start() run a fresh time-out check.
	 */
	public void stop() {
		thread = null;
		offscreenImage = null;
		imageValid = false;
		loaded = false;
		started = false;
		loadTimedOut = false;
		drawn = false;
	}

	/**
	 * Blocks the caller, polling every 200 ms, until the loader thread has set loaded; the url
	 * argument is not read.
	 */
	public void play(URL url, String script) {
		while (!loaded) {
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}
		}
		paintChart(script, false);
	}

	public void pcscript(String s) {
		play(null, s);
	}

	public void setPrintBugWA() {
		printBugWorkaround = true;
	}

	/**
	 * A String target is a script to run on the current chart before drawing with the applet's own
	 * Graphics; any other target is the Graphics to draw on, from paint or print.
	 */
	public synchronized void paintChart(Object target, boolean printing) {
		Graphics graphics;
		if (target instanceof String) {
			graphics = getGraphics();
			renderer.graphics = graphics;
			String s = (String) target;
			// An empty script, sent by mouseMove, only dispatches a pointer event and returns
			// without redrawing.
			if (s.length() == 0) {
				renderer.document.dispatch((short) 4, this, null, null, null, false);
				return;
			}
			components = runScript(components, s);
			// On failure runScript returns null and sets showError, so the branch below draws the
			// error message.
			if (components != null) {
				linkComponents(components);
				imageValid = false;
			}
		} else {
			graphics = (Graphics) target;
		}
		if (loaded && !showError) {
			// After hide, the chart area is only cleared.
			if (clearOnDraw) {
				graphics.clearRect(0, 0, width, height);
			} else {
				Color background = backgroundColor;
				int w = width;
				int h = height;
				// Printing forces a white background unless whiteBackground is set, and
				// invalidates the image both before and after so the print rendering is never
				// reused on screen.
				if (printing) {
					imageValid = false;
					if (!whiteBackground) {
						backgroundColor = Color.white;
					}
					if (printBugWorkaround) {
						// The image is drawn scaled to three quarters of the size minus one pixel;
						// a 400 by 300 applet prints at 299 by 224.
						w = w * 3 / 4 - 1;
						h = h * 3 / 4 - 1;
					}
				}
				if (!imageValid) {
					offscreenImage = renderImage(graphics, components, offscreenImage, backgroundColor);
				}
				// renderImage returns null when there is no element list or when creating the
				// image ran out of memory; the chart is then drawn directly onto the target.
				if (offscreenImage != null) {
					graphics.drawImage(offscreenImage, 0, 0, w, h, this);
					imageValid = true;
				} else {
					graphics.clearRect(0, 0, width, height);
					drawComponents(graphics, components);
				}
				if (printing) {
					backgroundColor = background;
					imageValid = false;
				}
				drawn = true;
				if (interactive || renderer.popups != null) {
					renderer.document.dispatch((short) 5, this, null, null, null, false);
				}
			}
		} else if (showError || loadTimedOut && !preloading) {
			graphics.clearRect(0, 0, width, height);
			graphics.setColor(Color.black);
			// Text baseline at mid-height minus 5, capped at 210: height 100 gives 45, height 600
			// gives 210.
			int i = height / 2 - 5;
			if (i > 210) {
				i = 210;
			}
			graphics.drawRect(0, 0, width - 1, height - 1);
			graphics.drawString(message, 20, i);
		}
	}

	/**
	 * Overridden so repaint does not clear the area before paint; the offscreen image covers the
	 * whole applet.
	 */
	public void update(Graphics graphics) {
		paint(graphics);
	}

	public void paint(Graphics graphics) {
		// width and height are refreshed on every paint and used by the whole rendering pass.
		Dimension dimension = size();
		width = dimension.width;
		height = dimension.height;
		paintChart(graphics, false);
	}

	public void print(Graphics graphics) {
		paintChart(graphics, true);
	}

	public boolean mouseDown(Event event, int x, int y) {
		if (interactive && drawn) {
			renderer.document.dispatch((short) 2, this, null, null, null, false);
		}
		// Returning true marks the event as handled even when nothing is dispatched.
		return true;
	}

	public boolean mouseMove(Event event, int x, int y) {
		if ((interactive || renderer.popups != null) && drawn) {
			mouseX = x;
			mouseY = y;
			// The empty script makes paintChart only dispatch the pointer event.
			paintChart("", false);
		}
		return true;
	}

	public boolean mouseExit(Event event, int x, int y) {
		// Coordinates -1, -1 mark the pointer as outside the applet.
		return mouseMove(null, -1, -1);
	}

	/**
	 * Lays out every element for the current size and draws the list into image, creating it when
	 * null; returns the image, or null when element is null or creating the image ran out of
	 * memory.
	 */
	synchronized Image renderImage(Graphics graphics, Element element, Image image, Color accent) {
		renderer.graphics = graphics;
		renderer.accentColor = accent;
		Dimension dimension = size();
		width = dimension.width;
		height = dimension.height;
		if (element == null) {
			return null;
		}
		// Box fields map to Rectangle as left=x, top=y, width, height, as the Rectangle
		// constructors below show. Each box is scaled from the design size to the current size.
		// For example, designWidth 400 and width 600 give xScale 1.5, so an original x of 100
		// becomes 150. The image is discarded because its size may have changed.
		if (scaled) {
			float xScale = (float) width / designWidth;
			float yScale = (float) height / designHeight;
			for (Element current = element; current != null; current = current.nextSibling) {
				current.currentBounds.width = Math.round(current.bounds.width * xScale);
				current.currentBounds.height = Math.round(current.bounds.height * yScale);
				current.currentBounds.left = Math.round(current.bounds.left * xScale);
				current.currentBounds.top = Math.round(current.bounds.top * yScale);
				current.savedBounds = new Box(current.currentBounds);
				current.content.setBounds(current.type, current.currentBounds);
				current.updateBounds();
			}
			image = null;
		}
		for (Element current = element; current != null; current = current.nextSibling) {
			// Limits a text box to the applet width minus 16 and minus its shadow offset, and
			// marks it dirty so it lays out again.
			if (keepInside && current.type == KIND_TEXTBOX) {
				int shift = width - 16;
				ChartBase chartBase = current.content;
				if (chartBase.bordered) {
					shift -= chartBase.shadowOffset;
				}
				chartBase.maxWidth = (short) shift;
				chartBase.dirty = true;
			}
			// Every pass starts again from savedBounds, so the keepInside and overlap adjustments do
			// not accumulate across repaints.
			current.currentBounds = new Box(current.savedBounds);
			Box box = current.currentBounds;
			current.content.setBounds(current.type, box);
			current.updateBounds();
			if (keepInside) {
				// Pulls a box back to leave an 8-pixel margin: with width 500 and a box ending at
				// 520, overRight is 28 and the box ends at 492. The clamps below then keep left
				// and top at least 8, so on a box too large to fit, the left and top margins win.
				int overRight = box.right() - width + 8;
				if (overRight > 0) {
					box.left -= overRight;
				}
				int overBottom = box.bottom() - height + 8;
				if (overBottom > 0) {
					box.top -= overBottom;
				}
				if (box.left < 8) {
					box.left = 8;
				}
				if (box.top < 8) {
					box.top = 8;
				}
				current.content.setBounds(current.type, box);
				current.content.layout(current.type);
			}
		}
		// Moves each graph away from every legend and text box it overlaps, with an 8-pixel gap.
		// When the overlap is wider than it is tall, the graph is first shrunk from the top or
		// the bottom. Otherwise it is trimmed from the left or right side. Graphs are never
		// checked against each other.
		if (avoidOverlap) {
			for (Element current = element; current != null; current = current.nextSibling) {
				if (current.type == KIND_GRAPH) {
					for (Element other = element; other != null; other = other.nextSibling) {
						if (other.type != KIND_GRAPH) {
							Rectangle first = new Rectangle(current.currentBounds.left, current.currentBounds.top, current.currentBounds.width, current.currentBounds.height);
							Rectangle second = new Rectangle(other.currentBounds.left, other.currentBounds.top, other.currentBounds.width, other.currentBounds.height);
							if (first.intersects(second)) {
								Rectangle overlap = first.intersection(second);
								int moved = 0;
								if (overlap.width > overlap.height) {
									if (overlap.y == current.currentBounds.top) {
										// The overlap spans the graph's top edge, so the top moves
										// down by the overlap height plus the gap; an overlap 20
										// high moves it by 28.
										current.currentBounds.moveTop(overlap.height + 8);
										moved = 1;
									} else if (overlap.y + overlap.height == current.currentBounds.bottom()) {
										current.currentBounds.height -= overlap.height + 8;
										moved = 1;
									}
								}
								if (moved == 0) {
									if (overlap.x == current.currentBounds.left) {
										current.currentBounds.left += overlap.width + 8;
										current.currentBounds.width -= overlap.width + 8;
									} else if (overlap.x + overlap.width == current.currentBounds.right()) {
										current.currentBounds.width -= overlap.width + 8;
									} else if (overlap.y == current.currentBounds.top) {
										current.currentBounds.moveTop(overlap.height + 8);
									} else if (overlap.y + overlap.height == current.currentBounds.bottom()) {
										current.currentBounds.height -= overlap.height + 8;
									}
								}
							}
						}
					}
					// Kind 0 is KIND_GRAPH, the only kind adjusted in this loop.
					current.content.setBounds((byte) 0, current.currentBounds);
					current.updateBounds();
				}
			}
		}
		// The clip covers the whole applet.
		clipBounds = new Box();
		Box clip = clipBounds;
		clipBounds.top = 0;
		clip.left = 0;
		clipBounds.width = width;
		clipBounds.height = height;
		try {
			if (image == null) {
				// The image is created only after layout, at the current size, since scaling
				// discards the old one.
				image = createImage(clipBounds.width, clipBounds.height);
			}
			Graphics offscreen = image.getGraphics();
			offscreen.setColor(accent);
			offscreen.fillRect(0, 0, clipBounds.width, clipBounds.height);
			drawComponents(offscreen, element);
		} catch (OutOfMemoryError e) {
		}
		return image;
	}

	public void drawComponents(Graphics graphics, Element element) {
		renderer.graphics = graphics;
		// pageIndex counts graphs up to and including the current element, hidden ones too, so
		// each graph draws with its 1-based position among graphs.
		renderer.pageIndex = 0;
		for (; element != null; element = element.nextSibling) {
			if (element.type == KIND_GRAPH) {
				renderer.pageIndex++;
			}
			if (!element.hidden) {
				element.content.draw(element.type);
			}
		}
		Box box = new Box();
		box.setBounds(0, 0, width - 1, height - 1);
		// Frames the whole applet with the chart color and background index read from the
		// appearance file.
		renderer.drawBorder(box, chartColor, backgroundIndex);
		if (evaluation) {
			renderer.drawText(0, 0, "Evaluation Version of PopChart Builder", (byte) 5, false, null, Color.white, (byte) 2, (short) 0, (short) 0, false, (byte) 0);
		}
	}

	/**
	 * Reads an appearance file, wires links and legends, loads each graph's data files and copies
	 * linked data; returns null with message set on any failure.
	 */
	public Element loadAppearance(String s) {
		DataInputStream stream = openStream(s, true);
		if (stream != null) {
			try {
				Element root = readAppearance(stream);
				// Each link record becomes a new element appended through the source graph's
				// appendSibling, with parent set to the target graph, and registered in the
				// target's options under the link index. An id that matches no graph gives a null
				// element, and the resulting exception ends in the corrupt-file message.
				for (Element link = linkList; link != null; link = link.nextSibling) {
					Element copy = new Element(link.index);
					Element from = findComponent(link.fromId, root);
					Element to = findComponent(link.toId, root);
					copy.parent = to;
					from.appendSibling(copy);
					to.content.sheet.options.setObject(copy, link.index);
				}
				for (Element current = root; current != null; current = current.nextSibling) {
					if (current.type == KIND_LEGEND) {
						// A legend shares the content object of the graph whose id equals the
						// legend's index, then takes its own bounds.
						current.content = findComponent(current.index, root).content;
						current.content.setBounds(KIND_LEGEND, current.currentBounds);
					}
				}
				// loadData returns true on failure; loaded has been cleared and message already
				// names the file that could not be read.
				if (loadData(root)) {
					return null;
				}
				linkComponents(root);
				return root;
			} catch (Exception e) {
				message = "ERROR: corrupt appearance file";
			} finally {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	public DataInputStream openStream(String s, boolean isAppearance) {
		DataInputStream stream = null;
		// A name without a scheme separator is relative: a leading slash is dropped and the name
		// is appended to the applet's code base.
		if (s.indexOf(":/") == -1) {
			if (s.charAt(0) == '/') {
				s = s.substring(1);
			}
			s = getCodeBase().toString() + s;
		}
		try {
			URL url = new URL(s);
			stream = new DataInputStream(new BufferedInputStream(url.openStream()));
		} catch (Exception e) {
			if (isAppearance) {
				message = "ERROR: couldn't load appearance file";
			} else {
				message = "ERROR: couldn't load data file";
			}
			if (e instanceof SecurityException) {
				message += " - Security Exception";
			}
		}
		return stream;
	}

	/**
	 * Reads a fixed header and then chunks until an end marker, returning the first element of the
	 * sibling list. The header and chunk values that are read and ignored must still be read to
	 * keep the stream aligned.
	 */
	public Element readAppearance(DataInputStream stream) throws IOException {
		Element current = new Element();
		Element firstElement = current;
		int hasElement = 0;
		String pendingName = null;
		linkList = null;
		// These defaults stay in force unless the file contains number-symbol or currency chunks.
		renderer.currencyFirst = true;
		renderer.currencySymbol = "$";
		renderer.decimalPoint = '.';
		renderer.groupSeparator = ',';
		renderer.unitSuffixes = "kmbt";
		stream.readShort();
		stream.readByte();
		stream.readInt();
		stream.readByte();
		stream.readByte();
		whiteBackground = stream.readBoolean();
		backgroundIndex = stream.readByte();
		chartColor = new Color(stream.readInt());
		scaled = stream.readBoolean();
		keepInside = stream.readBoolean();
		stream.readByte();
		evaluation = stream.readBoolean();
		designWidth = stream.readShort();
		designHeight = stream.readShort();
		avoidOverlap = stream.readBoolean();
		short chunkType;
		do {
			chunkType = stream.readShort();
			stream.readByte();
			// Every chunk header is a type, one unused byte and a body length; only text and
			// currency chunks use the length, as a count of two-byte characters.
			int chunkLength = stream.readInt();
			switch (chunkType) {
			case CHUNK_COMPONENT: {
				stream.readInt();
				byte kind = stream.readByte();
				short id = stream.readShort();
				Box box = new Box();
				box.read(stream);
				byte flags = stream.readByte();
				// The element created at the start is filled by the first component chunk; each
				// later one gets a new element at the end of the list. With no component chunks
				// the result is one empty element.
				if (hasElement != 0) {
					current.nextSibling = new Element();
					current = current.nextSibling;
				}
				hasElement = 1;
				current.index = id;
				current.load(kind, box, flags, pendingName, renderer, stream);
				// A text chunk names only the component chunk that follows it.
				pendingName = null;
				break;
			}
			case CHUNK_LINK: {
				Element link = new Element(stream.readShort());
				link.fromId = stream.readShort();
				link.toId = stream.readShort();
				if (linkList == null) {
					linkList = link;
				} else {
					Element last;
					for (last = linkList; last.nextSibling != null; last = last.nextSibling) {
					}
					last.nextSibling = link;
				}
				break;
			}
			case CHUNK_TEXT:
				pendingName = Cell.readString(stream, chunkLength / 2);
				break;
			case CHUNK_NUMBER_SYMBOLS:
				renderer.currencyFirst = stream.readBoolean();
				renderer.decimalPoint = stream.readChar();
				renderer.groupSeparator = stream.readChar();
				renderer.unitSuffixes = Cell.readString(stream, 4);
				break;
			case CHUNK_CURRENCY:
				renderer.currencySymbol = Cell.readString(stream, chunkLength / 2);
				break;
			case CHUNK_END_OF_COMPONENTS:
				return firstElement;
			default:
				break;
			}
		} while (chunkType != CHUNK_END_OF_FILE);
		return firstElement;
	}

	/**
	 * Matches only elements of kind 0 (KIND_GRAPH) with the given id. Returns null if there is
	 * none.
	 */
	public Element findComponent(short id, Element list) {
		Element found;
		for (found = list; found != null && (found.type != 0 || found.index != id); found = found.nextSibling) {
		}
		return found;
	}

	/**
	 * Reads a data file byte by byte until readByte throws at the end of the stream, then returns
	 * the bytes as chars; a byte above 127 is sign-extended, so 0xE9 becomes the char 0xFFE9.
	 * Returns null if the file cannot be opened.
	 */
	public char[] readText(String s) {
		DataInputStream stream = openStream(s, false);
		if (stream != null) {
			StringBuffer buffer = new StringBuffer();
			try {
				for (;;) {
					buffer.append((char) stream.readByte());
				}
			} catch (IOException e) {
				char[] chars = new char[buffer.length()];
				buffer.getChars(0, buffer.length(), chars, 0);
				return chars;
			} finally {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	/**
	 * Returns true on the first data file that cannot be read and false when every file was
	 * loaded. Each graph's options hand out file names until getString returns null, and each
	 * file's text is inserted into that graph.
	 */
	public boolean loadData(Element list) {
		for (Element current = list; current != null; current = current.nextSibling) {
			if (current.type == KIND_GRAPH) {
				String fileName;
				do {
					fileName = current.content.sheet.options.getString();
					if (fileName != null) {
						char[] chars = readText(fileName);
						if (chars == null) {
							loaded = false;
							return true;
						}
						current.content.insertText(chars, fileName, null);
					}
				} while (fileName != null);
			}
		}
		return false;
	}

	/**
	 * For each element with linked children, exports its sheet once and inserts that text into
	 * each link's parent. Run again after any script or data change so linked graphs see the new
	 * data.
	 */
	public void linkComponents(Element list) {
		for (Element current = list; current != null; current = current.nextSibling) {
			Element link = current.firstChild;
			if (link != null) {
				char[] chars = current.content.sheet.exportText();
				while (link != null) {
					link.parent.content.insertText(chars, null, link);
					link = link.nextSibling;
				}
			}
		}
	}

	/**
	 * Runs a command script against the element list and returns the list, which newAPFile may
	 * replace. Returns null, with message, showError and loaded set for the error display, when
	 * the script fails, a file cannot be loaded or a data file is missing.
	 */
	public synchronized Element runScript(Element element, String script) {
		Element cursor = element;
		String[] args = new String[20];
		char ch = 0;
		int inStore = 0;
		int storeIndex = 0;
		char separator = ',';
		showError = false;
		clearOnDraw = false;
		hasTables = false;
		for (; cursor != null; cursor = cursor.nextSibling) {
			cursor.modified = false;
		}
		try {
			// Line breaks and tabs count as spaces, so commands can span lines.
			String rest = script.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ');
			do {
				// length is taken before leading spaces are skipped; endstore uses it to cut the
				// stored text just ahead of its own command.
				int length = rest.length();
				int skipping = 0;
				while (skipping == 0) {
					ch = rest.charAt(0);
					if (ch != ' ') {
						skipping = 1;
						continue;
					}
					rest = rest.substring(1);
					if (rest.length() == 0) {
						break;
					}
				}
				if (rest.length() == 0) {
					break;
				}
				int dot = rest.indexOf(46);
				String componentName = rest.substring(0, dot);
				String commandPart = rest.substring(dot + 1);
				Element target = element;
				int isMain;
				found: {
					// main addresses the applet itself; any other name selects the first element
					// whose describe() text matches it, ignoring case.
					if (!componentName.equalsIgnoreCase("main")) {
						isMain = 0;
						do {
							if (componentName.equalsIgnoreCase(target.describe())) {
								break found;
							}
							target = target.nextSibling;
						} while (target != null);
						throw new Exception("no such component: " + componentName);
					}
					isMain = 1;
				}
				int paren = commandPart.indexOf(40);
				String commandName = commandPart.substring(0, paren);
				String argText = commandPart.substring(paren + 1);
				short commandIndex = -1;
				int nameOffset = 0;
				// Walks the comma-separated names with nameOffset at the start of each; the first
				// entry whose text begins with the given name, ignoring case, wins, and after 21
				// failed tries the command is unknown.
				while (true) {
					commandIndex++;
					if (commandIndex > 20) {
						throw new Exception("unknown command: " + commandName);
					}
					if (commandName.regionMatches(true, 0, COMMAND_NAMES, nameOffset, commandName.length())) {
						break;
					}
					nameOffset = COMMAND_NAMES.indexOf(44, nameOffset + 1) + 1;
				}
				for (int clear = 0; clear < 20; clear++) {
					args[clear] = null;
				}
				if (commandIndex == COMMAND_LOAD_FILE) {
					hasTables = true;
					firstCommand = true;
				}
				int argFlag = 0;
				// categories, series and setText take their whole argument text as one argument,
				// separators and all.
				if (commandIndex == 0 || commandIndex == 1) {
					argFlag = 1;
					if (commandIndex == 0) {
						firstCommand = true;
					}
				}
				if (commandIndex == COMMAND_SET_TEXT) {
					argFlag = 1;
				}
				int argIndex = 0;
				int argStart = 0;
				int pos = 0;
				int depth = 1;
				// Splits arguments at the separator at nesting depth 1 and stops at the closing
				// parenthesis that brings depth to 0. With separator ',', setScale(1,2) gives args
				// 1 and 2, and the rest of the script starts after the closing parenthesis.
				do {
					int done = 0;
					while (done == 0) {
						ch = argText.charAt(pos);
						if (ch == '(') {
							depth++;
						}
						if (ch == ')') {
							depth--;
						}
						if (depth != 0 && (ch != separator || argFlag != 0 || depth > 1)) {
							pos++;
						} else {
							done = 1;
						}
					}
					args[argIndex++] = argText.substring(argStart, pos).trim();
					pos++;
					argStart = pos;
				} while (ch != ')');
				rest = argText.substring(pos);
				// While storing, only endstore is looked at; every other command, on main or a
				// component, is skipped and kept in the stored text.
				if (inStore != 0) {
					if (commandIndex == COMMAND_END_STORE) {
						// keep only the commands between beginstore and endstore
						scriptLines[storeIndex] = scriptLines[storeIndex].substring(0, scriptLines[storeIndex].length() - length);
						inStore = 0;
					}
				} else if (isMain != 0) {
					if (commandIndex == COMMAND_HIDE) {
						clearOnDraw = true;
					}
					if (commandIndex == 17) {
						// paramDelimiter replaces the argument separator with the first character
						// of its argument for the rest of this script.
						separator = args[0].charAt(0);
					}
					if (commandIndex == COMMAND_MESSAGE) {
						showError = true;
						message = args[0];
					}
					if (commandIndex == COMMAND_NEW_APFILE) {
						// Later commands look up components in the newly loaded list.
						element = loadAppearance(args[0]);
						if (element == null) {
							loaded = false;
							showError = true;
							return null;
						}
					}
					if (commandIndex == COMMAND_BEGIN_STORE) {
						storeIndex = Integer.parseInt(args[0]);
						// Stores the script text that follows beginstore; endstore trims it to the
						// commands in between.
						scriptLines[storeIndex] = rest;
						inStore = 1;
					}
					if (commandIndex == 16) {
						// Runs the stored script recursively, which resets showError, clearOnDraw
						// and hasTables for that run.
						element = runScript(element, scriptLines[Integer.parseInt(args[0])]);
					}
				} else if (commandIndex == 20) {
					renderer.ensureCanvas();
					// ddEnable on a component prepares the canvas, dispatches the component's name
					// and arguments with the first-command flag, and turns on interactive mode.
					renderer.document.dispatch(EVENT_CLICK, element, target.describe(), null, args, firstCommand);
					interactive = true;
					firstCommand = false;
				} else {
					target.applyCommand(commandIndex, args, separator);
				}
			} while (rest.length() > 0);
			// loadFile commands only set hasTables; the data files are read once after the whole
			// script has run.
			if (hasTables && loadData(element)) {
				showError = true;
				return null;
			}
			return element;
		} catch (Exception e) {
			message = "ERROR: bad pcscript - " + e.getMessage();
			loaded = false;
			showError = true;
			return null;
		}
	}

	/**
	 * Calls skip until count bytes have been skipped, subtracting what each call reports.
	 */
	public static void skipFully(InputStream stream, long count) throws IOException {
		for (; count > 0; count -= stream.skip(count)) {
		}
	}
}
