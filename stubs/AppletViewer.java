/*
 * Stand-in for the browser host, which these machines do not have. It reads an HTML page, finds
 * its applet tag (code, width, height, codebase) and param tags, creates the applet class, hands
 * it an AppletStub and an AppletContext, shows it in a Frame and calls init() and start(). Each
 * line read from standard input is a call the page's script makes: "print FILE.png" prints the
 * applet into a PNG image, "setPrintBugWA" calls that method, any other line goes to pcscript.
 * The context's showDocument and showStatus print to standard output; the rest answer empty.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

@SuppressWarnings("removal")
public class AppletViewer implements AppletStub, AppletContext {
    final Map<String, String> params = new HashMap<>();
    URL documentBase;
    URL codeBase;
    Applet applet;
    Frame frame;

    public static void main(String[] args) throws Exception {
        AppletViewer viewer = open(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            viewer.call(line.trim());
        }
    }

    /**
     * Reads the page, creates its applet, shows it and starts it.
     */
    public static AppletViewer open(File page) throws Exception {
        AppletViewer viewer = new AppletViewer();
        String html = Files.readString(page.toPath());
        Matcher tag = Pattern.compile("(?is)<applet\\b([^>]*)>(.*?)</applet>").matcher(html);
        if (!tag.find()) {
            throw new IllegalArgumentException("no applet tag in " + page);
        }
        Map<String, String> attributes = attributes(tag.group(1));
        Matcher param = Pattern.compile("(?is)<param\\b([^>]*)>").matcher(tag.group(2));
        while (param.find()) {
            Map<String, String> p = attributes(param.group(1));
            viewer.params.put(p.get("name").toLowerCase(), p.get("value"));
        }
        viewer.documentBase = page.getAbsoluteFile().toURI().toURL();
        String codebase = attributes.getOrDefault("codebase", ".");
        viewer.codeBase = new URL(viewer.documentBase, codebase.endsWith("/") ? codebase : codebase + "/");
        String code = attributes.get("code").replaceAll("\\.class$", "");
        viewer.applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        viewer.applet.setStub(viewer);
        int width = Integer.parseInt(attributes.get("width"));
        int height = Integer.parseInt(attributes.get("height"));
        viewer.frame = new Frame(page.getName());
        viewer.frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                viewer.applet.stop();
                System.exit(0);
            }
        });
        // the applet keeps the size its tag gives, whatever the window's frame turns out to be
        viewer.frame.setLayout(null);
        viewer.frame.add(viewer.applet);
        viewer.frame.addNotify();
        Insets insets = viewer.frame.getInsets();
        viewer.applet.setBounds(insets.left, insets.top, width, height);
        viewer.frame.setSize(width + insets.left + insets.right, height + insets.top + insets.bottom);
        viewer.frame.setVisible(true);
        viewer.applet.init();
        viewer.applet.start();
        return viewer;
    }

    static Map<String, String> attributes(String text) {
        Map<String, String> result = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(text);
        while (m.find()) {
            String value = m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5);
            result.put(m.group(1).toLowerCase(), value);
        }
        return result;
    }

    /**
     * One call of the page's script.
     */
    public void call(String line) throws Exception {
        if (line.startsWith("print ")) {
            BufferedImage image = new BufferedImage(applet.getWidth(), applet.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            // the page is printed on white paper
            g.setBackground(Color.white);
            g.clearRect(0, 0, image.getWidth(), image.getHeight());
            applet.print(g);
            g.dispose();
            ImageIO.write(image, "png", new File(line.substring(6).trim()));
        } else if (line.equals("setPrintBugWA")) {
            applet.getClass().getMethod("setPrintBugWA").invoke(applet);
        } else if (line.length() > 0) {
            applet.getClass().getMethod("pcscript", String.class).invoke(applet, line);
        }
    }

    /**
     * Always true in this stub, even before start() and after stop(), unlike a browser, where the
     * applet is active only between those calls.
     */
    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return documentBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return params.get(name.toLowerCase());
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int width, int height) {
        applet.setSize(width, height);
    }

    public void showDocument(URL url) {
        System.out.println("showDocument " + url);
    }

    public void showDocument(URL url, String target) {
        System.out.println("showDocument " + url + " " + target);
    }

    public void showStatus(String status) {
        System.out.println("showStatus " + status);
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    /**
     * Null in this stub, where a browser's context returns an Image for the URL.
     */
    public Image getImage(URL url) {
        return null;
    }

    /**
     * Null for any name in this stub, unlike a browser, which returns the page's applet of that
     * name.
     */
    public Applet getApplet(String name) {
        return null;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.emptyEnumeration();
    }

    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.emptyIterator();
    }
}
