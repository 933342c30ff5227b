/*
 * Drives a ticker applet end to end by hosting it in a real AWT window. start fills the parameter
 * map, gives the applet a stub whose context proxy records showDocument calls, and runs init on
 * the event thread. Tests then act through mouse, hold, click and setParameter, and judge results
 * by painting into an off-screen image that runs and has scan. params, shown, documentBase, ticker
 * and pointerX are per-test state; documentBase must be set before start, and hold comes first
 * wherever item positions must stay put.
 */
package com.bridalix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the real applet in a shown Frame; the test is its host: it hands out parameters and records
 * showDocument calls. Results are read from what paint draws, the cursor and the recorded calls.
 */
class HNewsTickerTest {

    /**
     * W and H size both the applet bounds and every snapshot image, so pixel scans cover exactly
     * the applet's area.
     */
    private static final int W = 400, H = 40;

    private final Map<String, String> params = new HashMap<>();
    private final List<String> shown = new ArrayList<>();
    private URL documentBase;
    private HNewsTicker ticker;
    private Frame frame;
    /**
     * The last x passed to mouse; hold and the drag tests compute the next x from it, so each drag
     * is a delta from where the pointer is.
     */
    private int pointerX;

    @AfterEach
    void closeFrame() {
        // frame stays null when a test fails before start creates it.
        if (frame != null) {
            frame.dispose();
        }
    }

    /** Starts the applet as its host does: stub set, shown in a window, then init on the event thread. */
    private void start(String... nameValues) throws Exception {
        // Arguments are read as name, value pairs; an odd count throws on the last, unpaired name.
        for (int i = 0; i < nameValues.length; i += 2) {
            params.put(nameValues[i], nameValues[i + 1]);
        }
        AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppletContext.class}, (proxy, method, args) -> {
                    if (method.getName().equals("showDocument")) {
                        // Only showDocument is recorded; every other context method gets null back
                        // from the proxy.
                        shown.add(args[0] + (args.length > 1 ? " " + args[1] : ""));
                    }
                    return null;
                });
        ticker = new HNewsTicker();
        // getParameter reads params when called, so values put in the map later are seen too.
        ticker.setStub(new AppletStub() {
            public boolean isActive() {
                return true;
            }

            // Both bases are documentBase, which stays null unless a test sets it before start.
            public URL getDocumentBase() {
                return documentBase;
            }

            public URL getCodeBase() {
                return documentBase;
            }

            public String getParameter(String name) {
                return params.get(name);
            }

            public AppletContext getAppletContext() {
                return context;
            }

            public void appletResize(int width, int height) {
            }
        });
        frame = new Frame();
        // With no layout manager, setBounds below pins the applet at exactly W by H; the larger
        // frame leaves room for its decorations.
        frame.setLayout(null);
        frame.add(ticker);
        ticker.setBounds(0, 0, W, H);
        frame.setSize(W + 50, H + 80);
        frame.setVisible(true);
        // init runs only after the applet is in a visible frame, and on the event thread.
        EventQueue.invokeAndWait(ticker::init);
        // The first paint makes the buffer and puts the strip at the right edge; a drag before it would be lost.
        snapshot();
    }

    private BufferedImage snapshot() throws Exception {
        BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        // Painting into an off-screen image keeps results independent of where the window lands;
        // invokeAndWait also lets pending events finish first.
        EventQueue.invokeAndWait(() -> ticker.paint(img.getGraphics()));
        return img;
    }

    private void mouse(int id, int x, int y) throws Exception {
        pointerX = x;
        // The event is dispatched synchronously with no modifiers and a click count of 1.
        EventQueue.invokeAndWait(() -> ticker.dispatchEvent(new MouseEvent(ticker, id, 0, 0, x, y, 1, false)));
    }

    /** Presses the button below the text and drags the strip so that its ink starts at x = 10. */
    private void hold() throws Exception {
        mouse(MouseEvent.MOUSE_PRESSED, W - 1, H - 1);
        mouse(MouseEvent.MOUSE_DRAGGED, W / 2, H - 1);
        // Example: pointer at 200 and ink starting at 230 gives a drag to 200 + 10 - 230 = -20,
        // moving the ink 30 left to x = 10.
        mouse(MouseEvent.MOUSE_DRAGGED, pointerX + 10 - runs(snapshot()).get(0)[0], H - 1);
    }

    /** Column ranges of the drawn items: columns with ink, split where 8 or more blank columns lie between. */
    private static List<int[]> runs(BufferedImage img) {
        List<int[]> runs = new ArrayList<>();
        for (int x = 0; x < W; x++) {
            for (int y = 0; y < H; y++) {
                // Pixel (0, 0) is taken as background; a column counts as ink once any pixel
                // differs, then the scan moves to the next column.
                if (img.getRGB(x, y) != img.getRGB(0, 0)) {
                    // Example: a run ending at 50 grows with ink at 57 (gap 7) but a new run
                    // starts with ink at 58.
                    if (!runs.isEmpty() && x - runs.get(runs.size() - 1)[1] < 8) {
                        runs.get(runs.size() - 1)[1] = x;
                    } else {
                        runs.add(new int[] {x, x});
                    }
                    break;
                }
            }
        }
        return runs;
    }

    private static boolean has(BufferedImage img, Color color) {
        for (int x = 0; x < W; x++) {
            for (int y = 0; y < H; y++) {
                // Only an exact colour match counts, so blended edge pixels are ignored; one
                // matching pixel is enough.
                if (img.getRGB(x, y) == color.getRGB()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The middle column of item i as it is drawn now. */
    private int middle(int i) throws Exception {
        int[] run = runs(snapshot()).get(i);
        // Integer mean of the ends, e.g. a run from 10 to 41 gives 25.
        return (run[0] + run[1]) / 2;
    }

    private void click(int i) throws Exception {
        // Clicks at the strip's vertical middle, over the text rather than below it.
        mouse(MouseEvent.MOUSE_CLICKED, middle(i), H / 2);
    }

    @Test
    void scrollDrawsTheItemsAndMovesThemLeft() throws Exception {
        start("news_0", "AAAA", "news_1", "BBBB", "speed", "100");
        List<int[]> runs = runs(snapshot());
        // Polls up to ten seconds until both items are in view.
        for (long end = System.currentTimeMillis() + 10000; runs.size() < 2 && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
            runs = runs(snapshot());
        }
        assertEquals(2, runs.size());
        Thread.sleep(200);
        // Compared with the runs captured before the sleep, so leftward motion means a smaller
        // start column.
        assertTrue(runs(snapshot()).get(0)[0] < runs.get(0)[0]);

        // destroy ends the scroll thread: the strip moves at most the tick that was under way.
        ticker.destroy();
        int x = runs(snapshot()).get(0)[0];
        Thread.sleep(200);
        // One pixel of tolerance covers the tick already under way.
        assertTrue(x - runs(snapshot()).get(0)[0] <= 1);
    }

    @Test
    void styleParametersShowInWhatIsDrawn() throws Exception {
        start("news_0", "XX", "news_1", "XX", "background", "#0000FF", "fontColor", "yellow", "font", "Dialog,bold,24",
                "space", "50");
        hold();
        BufferedImage img = snapshot();
        // Column 0 lies left of the ink at x = 10, so it shows the background.
        assertEquals(Color.blue.getRGB(), img.getRGB(0, 0));
        assertTrue(has(img, Color.yellow));
        List<int[]> runs = runs(img);
        int width = ticker.getFontMetrics(new Font("Dialog", Font.BOLD, 24)).stringWidth("XX");
        // Start-to-start distance is the text width in the requested font plus the space of 50.
        assertEquals(width + 50, runs.get(1)[0] - runs.get(0)[0]);
    }

    @Test
    void hoverHighlightsOnlyLinkedItems() throws Exception {
        start("news_0", "AAAA", "newsLink_0", "http://example.test/a.html", "news_1", "BBBB");
        hold();
        mouse(MouseEvent.MOUSE_MOVED, middle(0), H / 2);
        assertTrue(has(snapshot(), Color.red));
        assertEquals(Cursor.HAND_CURSOR, ticker.getCursor().getType());

        mouse(MouseEvent.MOUSE_MOVED, middle(1), H / 2);
        assertFalse(has(snapshot(), Color.red));
        assertEquals(Cursor.DEFAULT_CURSOR, ticker.getCursor().getType());

        mouse(MouseEvent.MOUSE_MOVED, middle(0), H / 2);
        mouse(MouseEvent.MOUSE_EXITED, -1, -1);
        assertFalse(has(snapshot(), Color.red));
        assertEquals(Cursor.DEFAULT_CURSOR, ticker.getCursor().getType());
    }

    @Test
    void clickOpensTheLinkInTheTarget() throws Exception {
        start("news_0", "AAAA", "newsLink_0", "http://example.test/a.html", "news_1", "BBBB", "target", "");
        hold();
        // Clicking the unlinked item first must record nothing.
        click(1);
        click(0);
        // An empty target shows up as "news" in the recorded call.
        assertEquals(List.of("http://example.test/a.html news"), shown);
    }

    @Test
    void heldButtonStopsTheStripAndDragMovesIt() throws Exception {
        start("news_0", "AAAA", "speed", "100");
        hold();
        int x = runs(snapshot()).get(0)[0];
        Thread.sleep(200);
        // With the button held, the strip stays still through the sleep.
        assertEquals(x, runs(snapshot()).get(0)[0]);
        mouse(MouseEvent.MOUSE_DRAGGED, pointerX + 30, H - 1);
        // A drag of 30 moves the ink by exactly 30.
        assertEquals(x + 30, runs(snapshot()).get(0)[0]);
        // Dragged out below the strip: the exit does not make the strip jump.
        mouse(MouseEvent.MOUSE_EXITED, pointerX, H + 10);
        mouse(MouseEvent.MOUSE_DRAGGED, pointerX, H + 10);
        assertEquals(x + 30, runs(snapshot()).get(0)[0]);
    }

    @Test
    void setParameterOnARunningTickerAddsAnItem() throws Exception {
        start("news_0", "AA", "news_1", "BB");
        hold();
        ticker.setParameter("news_2", "CC");
        // The new item is drawn without restarting the applet.
        assertEquals(3, runs(snapshot()).size());
    }

    @Test
    void colourSpecs() throws Exception {
        start("news_0", "AA");
        ticker.setParameter("background", "#00FF00");
        assertEquals(Color.green.getRGB(), snapshot().getRGB(0, 0));
        ticker.setParameter("background", "LightGray");
        assertEquals(Color.lightGray.getRGB(), snapshot().getRGB(0, 0));
        // An unparsable hex value leaves the previous colour in place.
        ticker.setParameter("background", "#GG0000");
        assertEquals(Color.lightGray.getRGB(), snapshot().getRGB(0, 0));
    }

    @Test
    void fontSpecs() throws Exception {
        start("news_0", "AA");
        // With no font parameter the font is Arial, plain, 11.
        assertEquals(new Font("Arial", Font.PLAIN, 11), ticker.getFont());
        ticker.setParameter("font", "Serif");
        assertEquals(new Font("serif", Font.PLAIN, 11), ticker.getFont());
        ticker.setParameter("font", "Serif,BoldItalic");
        assertEquals(new Font("serif", Font.BOLD | Font.ITALIC, 11), ticker.getFont());
        ticker.setParameter("font", "Serif,wavy,20");
        // An unknown style word falls back to plain while the size still applies.
        assertEquals(new Font("serif", Font.PLAIN, 20), ticker.getFont());
    }

    @Test
    void linksResolveAgainstTheDocumentBase() throws Exception {
        documentBase = new URL("http://example.test/dir/page.html?x=1");
        start("news_0", "AA", "newsLink_0", "http://other.test/abs.html", "news_1", "BB", "newsLink_1", "b.html",
                "news_2", "CC", "newsLink_2", "/news/a.html", "news_3", "DD", "newsLink_3", "#top", "target", "main");
        hold();
        // The expected list still holds b.html for item 1, so this blank value does not replace
        // the link.
        ticker.setParameter("newsLink_1", " ");
        for (int i = 0; i < 4; i++) {
            click(i);
        }
        // Relative links resolve against the page's directory, root-relative ones against the
        // host, and a fragment replaces the query.
        assertEquals(List.of("http://other.test/abs.html main", "http://example.test/dir/b.html main",
                "http://example.test/news/a.html main", "http://example.test/dir/page.html#top main"), shown);
    }

    @Test
    void relativeLinkWithoutDocumentBaseIsNoLink() throws Exception {
        start("news_0", "AA", "newsLink_0", "b.html");
        hold();
        click(0);
        // With documentBase null, a relative link gives no link, so the click records nothing.
        assertEquals(List.of(), shown);
    }

    @Test
    void newsIndexes() throws Exception {
        start("news_0", "AA", "news_1", "BB", "news_3", "DD");
        hold();
        ticker.setParameter("news_x", "ZZ");
        // A non-numeric index is ignored, and news_3 is not drawn either, since news_2 is missing.
        assertEquals(2, runs(snapshot()).size());
    }
}
