/*
 * A horizontally scrolling news ticker applet. init passes applet parameters through setParameter,
 * which fills the headline and link arrays and sets colours, font, speed and spacing; init then
 * takes font metrics and starts a thread. That thread's run loop decrements offset and calls
 * repaint, and paint draws every headline from offset onward into an offscreen image, wrapping
 * offset once the strip leaves the view. processEvent tracks the mouse: moving highlights a linked
 * headline, a held button pauses scrolling, dragging shifts offset, and a click opens the link
 * through the applet context. paint and getFocusIndex walk the same layout, each string width plus
 * space, so they must stay in step.
 */
package com.bridalix;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

public class HNewsTicker extends Applet implements Runnable {

    /**
     * Capacity of both the headline and link arrays; init stops reading news_N parameters at this
     * count and setParameter ignores indices at or above it.
     */
    private static final int MAX_NEWS_ITEMS = 1000;

    /**
     * Sets sentinels: focusIndex -1 means no headline under the pointer, label_y -1 means the
     * baseline is not yet computed, and mousePos at Integer.MAX_VALUE means the pointer is
     * outside. enableEvents sends focus, mouse and motion events to processEvent without any
     * listeners.
     */
    public HNewsTicker() {
        // news
        news = new String[MAX_NEWS_ITEMS];

        // links
        newsLinks = new URL[MAX_NEWS_ITEMS];

        // settings
        target = null;
        font = null;
        fontColor = null;
        focusColor = null;
        offset = 0;

        offscreen = null;
        focusIndex = -1;
        fm = null;
        label_y = -1;

        handCursor = new Cursor(Cursor.HAND_CURSOR);
        defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
        setCursor(defaultCursor);

        // Coordinates of Integer.MAX_VALUE lie beyond any headline, so getFocusIndex returns -1
        // until a real mouse event arrives.
        mousePos = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);

        enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    public void paint(Graphics g) {
        // The peer may paint while init sets the font or colours; nothing is drawn until init
        // has taken the font metrics.
        if (fm == null) {
            return;
        }

        // Focus is recomputed every frame because headlines move under a still pointer; the cursor
        // is only set when it differs, switching to the hand over a linked headline.
        focusIndex = getFocusIndex(mousePos.x, mousePos.y);
        if (focusIndex < 0 && getCursor() != defaultCursor) {
            setCursor(defaultCursor);

        } else if (focusIndex >= 0 && getCursor() != handCursor) {
            setCursor(handCursor);

        }

        Dimension d = getSize();
        // A new buffer is made on first paint and on every resize, and offset restarts at the
        // right edge so the text scrolls in from the right.
        if (offscreen == null || offscreen.getWidth(this) != d.width || offscreen.getHeight(this) != d.height) {
            offscreen = createImage(d.width, d.height);

            offset = offscreen.getWidth(this);

        }

        Graphics g_offscreen = offscreen.getGraphics();
        g_offscreen.setColor(getBackground());
        g_offscreen.fillRect(0, 0, d.width, d.height);

        g_offscreen.setColor(getForeground());
        g_offscreen.setFont(getFont());

        int tmp_x = offset;

        // The baseline is computed once to centre text vertically: height 30, max ascent 12 and
        // descent 4 give 15 + 6 - 2 = 19. It is not recomputed after a resize.
        if (label_y < 0) {
            label_y = (d.height / 2) + (fm.getMaxAscent() / 2) - (fm.getDescent() / 2);

        }

        // Headlines are drawn left to right from offset, each followed by space pixels; the first
        // null slot ends the list by forcing i to news.length.
        for (int i = 0; i < news.length; i++) {
            if (news[i] != null) {
                if (focusIndex == i) {
                    g_offscreen.setColor(focusColor);

                } else {
                    g_offscreen.setColor(getForeground());

                }
                g_offscreen.drawString(news[i], tmp_x, label_y);

                tmp_x += fm.stringWidth(news[i]) + space;

            } else {
                i = news.length;

            }
        }

        g_offscreen.dispose();

        // totalWidth covers the whole strip including the gap after the last headline, and end is
        // the x where the strip stops.
        totalWidth = tmp_x - offset;

        end = tmp_x;

        // Once the strip's right end passes the left edge it restarts at the right edge; if a drag
        // pushes it past the right edge it jumps to -totalWidth. With width 400 and totalWidth
        // 900, offset -901 gives end -1, so offset becomes 400 for the next frame.
        if (end < 0) {
            offset = offscreen.getWidth(this);

        } else if (offset > offscreen.getWidth(this)) {
            offset = -totalWidth;

        }

        g.drawImage(offscreen, 0, 0, this);
    }

    /**
     * Calling paint directly skips the default clearing of the component; paint already fills the
     * whole buffer before drawing.
     */
    public void update(Graphics g) {
        paint(g);

    }

    /**
     * Accepts "#rrggbb", two hex digits per channel taken from characters 1 to 6, or one of
     * thirteen colour names in any case. It returns null for null, empty, unknown or unparsable
     * input, and callers then keep their current colour.
     */
    private static Color createColor(String spec) {
        if (spec == null || spec.length() == 0) {
            return null;
        }

        Color c = null;

        if (spec.startsWith("#")) {
            try {
                c = new Color(Integer.parseInt(spec.substring(1, 3), 16),
                        Integer.parseInt(spec.substring(3, 5), 16),
                        Integer.parseInt(spec.substring(5, 7), 16));
            } catch (Exception e) {
                System.out.println("Invalid hex color: " + spec);
            }
        } else {
            spec = spec.toLowerCase();

            if (spec.equals("black")) {
                c = Color.black;
            } else if (spec.equals("blue")) {
                c = Color.blue;
            } else if (spec.equals("cyan")) {
                c = Color.cyan;
            } else if (spec.equals("darkgray")) {
                c = Color.darkGray;
            } else if (spec.equals("gray")) {
                c = Color.gray;
            } else if (spec.equals("green")) {
                c = Color.green;
            } else if (spec.equals("lightgray")) {
                c = Color.lightGray;
            } else if (spec.equals("magenta")) {
                c = Color.magenta;
            } else if (spec.equals("orange")) {
                c = Color.orange;
            } else if (spec.equals("pink")) {
                c = Color.pink;
            } else if (spec.equals("red")) {
                c = Color.red;
            } else if (spec.equals("white")) {
                c = Color.white;
            } else if (spec.equals("yellow")) {
                c = Color.yellow;
            }

        }

        return c;
    }

    /**
     * Replays paint's layout from offset to find the headline whose box holds the point: x within
     * its string width, y between the baseline minus the font height and the baseline. A hit on a
     * headline without a link counts as no hit, so only linked items are highlighted and get the
     * hand cursor.
     */
    private int getFocusIndex(int x, int y) {
        int index = -1;
        int tmp_x = offset;

        for (int i = 0; i < news.length && news[i] != null; i++) {
            int labelWidth = fm.stringWidth(news[i]);

            if (x >= tmp_x && x < (tmp_x + labelWidth) && y <= label_y && y >= (label_y - fm.getHeight())) {
                index = i;
                break;
            }

            tmp_x += labelWidth + space;

        }

        if (index >= 0 && newsLinks[index] == null) {
            index = -1;

        }

        return index;
    }

    /**
     * Each mouse event first records the new position, keeping the previous x so a drag can
     * compute its delta.
     */
    public void processEvent(AWTEvent e) {
        if (e instanceof FocusEvent) {
            switch (e.getID()) {
                case FocusEvent.FOCUS_LOST:
                    // Losing focus clears the highlight and parks the pointer off-screen like a
                    // mouse exit, but without a repaint.
                    focusIndex = -1;
                    mousePos.x = Integer.MAX_VALUE;
                    mousePos.y = Integer.MAX_VALUE;
                    break;
                case FocusEvent.FOCUS_GAINED:
                    break;
            }
        } else if (e instanceof MouseEvent) {
            int old_x = mousePos.x;
            mousePos.x = ((MouseEvent) e).getX();
            mousePos.y = ((MouseEvent) e).getY();

            switch (e.getID()) {
                case MouseEvent.MOUSE_PRESSED:
                    // While mouseButtonDown is set, run stops decrementing offset, so during a
                    // drag only the mouse moves the text.
                    mouseButtonDown = true;
                    break;
                case MouseEvent.MOUSE_RELEASED:
                    mouseButtonDown = false;
                    break;
                case MouseEvent.MOUSE_MOVED: {
                    int old_focusIndex = focusIndex;
                    focusIndex = getFocusIndex(mousePos.x, mousePos.y);
                    if (focusIndex != old_focusIndex) {
                        repaint();

                    }
                }
                break;
                case MouseEvent.MOUSE_DRAGGED:
                    // After an exit the old position is unknown, so this event moves nothing.
                    if (old_x != Integer.MAX_VALUE) {
                        // Dragging 15 pixels to the right adds 15 to offset and shifts every
                        // headline right; paint's wrap rules then bring the strip back into range.
                        offset += mousePos.x - old_x;
                    }
                    repaint();
                    break;
                case MouseEvent.MOUSE_ENTERED:
                    break;
                case MouseEvent.MOUSE_EXITED:
                    // Parking the pointer at Integer.MAX_VALUE makes the next drag skip its delta
                    // and stops paint from highlighting.
                    focusIndex = -1;
                    mousePos.x = Integer.MAX_VALUE;
                    mousePos.y = Integer.MAX_VALUE;
                    repaint();
                    break;
                case MouseEvent.MOUSE_CLICKED: {
                    // Focus is recomputed at the click point rather than taken from the last move
                    // event, since headlines may have scrolled since then. With no applet context
                    // nothing opens.
                    focusIndex = getFocusIndex(mousePos.x, mousePos.y);
                    if (focusIndex >= 0) {
                        if (newsLinks[focusIndex] != null) {
                            URL url = newsLinks[focusIndex];
                            AppletContext ac = getAppletContext();

                            if (ac != null && target == null) {
                                ac.showDocument(url);

                            } else if (ac != null && target != null) {
                                ac.showDocument(url, target);

                            }

                            // Pointer state is reset after opening a link, so no highlight remains
                            // until the mouse moves again.
                            focusIndex = -1;
                            mousePos.x = Integer.MAX_VALUE;
                            mousePos.y = Integer.MAX_VALUE;
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Names are trimmed and lower-cased, so both equals with lower-case literals and
     * equalsIgnoreCase match. news_N and newslink_N fill slot N; a non-numeric suffix is reported
     * and skipped.
     */
    public void setParameter(String name, String value) {
        if (name == null || name.trim().length() == 0) {
            return;
        }

        name = name.toLowerCase().trim();

        if (name.startsWith("news_")) {
            try {
                int i = Integer.parseInt(name.substring("news_".length()));
                if (i < news.length) {
                    news[i] = value;
                }
            } catch (NumberFormatException e) {
                System.out.println("Invalid index: " + name + " " + value);
            }

        } else if (name.startsWith("newslink_")) {
            // A blank link leaves the slot unchanged, so the headline stays plain and cannot be
            // clicked.
            if (value == null || value.trim().length() <= 0) {
                return;
            }

            try {
                int i = Integer.parseInt(name.substring("newslink_".length()));
                if (i < newsLinks.length) {
                    newsLinks[i] = createURL(value);
                }
            } catch (NumberFormatException e) {
                System.out.println("Invalid index: " + name + " " + value);
            } catch (MalformedURLException e) {
                System.out.println("Invalid URL: " + name + " " + value);
            }

        } else if (name.equals("target")) {
            // init always reaches this branch, so after init target is never null: links open in
            // the frame named "news" unless a target parameter is given.
            if (value == null || value.trim().length() <= 0) {
                target = "news";

            } else {
                target = value;

            }

        } else if (name.equals("background")) {
            // A missing or invalid colour keeps the current background; createColor runs twice,
            // once to test and once to set.
            if (createColor(value) != null) {
                setBackground(createColor(value));

            }

        } else if (name.equals("font")) {
            // createFont returns Arial plain 11 for a null value; init takes fm from getFont only
            // after this call.
            setFont(createFont(value));

        } else if (name.equalsIgnoreCase("fontColor")) {
            if (createColor(value) != null) {
                setForeground(createColor(value));

            }

        } else if (name.equalsIgnoreCase("focusColor")) {

            // focusColor is set only here, defaulting to red when missing or invalid, and paint
            // uses it for the highlighted headline.
            if (createColor(value) != null) {
                focusColor = createColor(value);

            } else {
                focusColor = Color.red;

            }

        } else if (name.equalsIgnoreCase("speed")) {
            // Speed is clamped to 0..100, default 75. run sleeps 110 - speed ms per pixel with a
            // linked headline under the pointer and half that otherwise, so 75 gives 35 ms and 17
            // ms.
            int speed = 75;

            if (value != null && value.trim().length() > 0) {
                try {
                    speed = Integer.parseInt(value);

                    speed = Math.min(100, Math.max(0, speed));

                } catch (NumberFormatException e) {
                }

            }

            this.speed = speed;

        } else if (name.equalsIgnoreCase("space")) {
            // Gap in pixels after each headline, 20 when missing or non-numeric; unlike speed it
            // is not clamped.
            int space_width = 20;

            if (value != null && value.trim().length() > 0) {
                try {
                    space_width = Integer.parseInt(value);

                } catch (NumberFormatException e) {
                }

            }

            this.space = space_width;

        }
    }

    /**
     * Tries spec as an absolute URL, else resolves it against the document base. With a base path
     * /dir/page.html and query ?x=1, the query is dropped and everything after the last slash
     * removed, so item.html joins the base up to /dir/. A spec starting with / replaces the base's
     * whole path; one starting with # keeps the file name. Returns null without a document base; a
     * second failure throws MalformedURLException.
     */
    private URL createURL(String spec) throws MalformedURLException {
        URL url = null;

        try {
            url = new URL(spec);

        } catch (MalformedURLException e) {
            URL base = getDocumentBase();

            if (base == null) {
                return null;
            }

            // build absolute URL
            String docBase = base.toExternalForm();

            // if there is a query part, chop it off
            int q = docBase.lastIndexOf("?");
            if (q > -1) {
                docBase = docBase.substring(0, q);
            }

            // chop off the file path for root-relative specs, else everything after the last "/"
            if (spec.startsWith("/")) {
                String file = base.getPath();
                if (file != null && file.trim().length() > 0) {
                    int i = docBase.lastIndexOf(file);
                    if (i >= 0) {
                        docBase = docBase.substring(0, i);
                    }
                }

            } else {
                if (!docBase.endsWith("/") && !spec.startsWith("#")) {
                    int j = docBase.lastIndexOf("/");
                    docBase = docBase.substring(0, j + 1);

                }
            }

            // fix a malformed file base URL
            if (docBase.startsWith("file:/\\")) {
                docBase = "file://" + docBase.substring(8);
            }

            // URL absolute and try it
            url = new URL(docBase + spec);
        }

        return url;
    }

    /**
     * Returns when the thread is interrupted, which destroy does.
     */
    public void run() {
        // A held button stops the one-pixel step, and the longer sleep halves the speed while a
        // linked headline is under the pointer. An interrupt that lands between sleeps still makes
        // the next sleep throw.
        while (true) {
            try {
                if (focusIndex >= 0) {
                    Thread.sleep(110 - speed);
                } else {
                    Thread.sleep((110 - speed) / 2);
                }

                if (!mouseButtonDown) {
                    offset--;
                    repaint();

                }

            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * thread is set only by init, and interrupting it makes run's current or next sleep throw so
     * the loop returns.
     */
    public void destroy() {
        thread.interrupt();

    }

    /**
     * Settings are applied first and the font before fm is taken, since paint and getFocusIndex
     * measure with fm. Headlines are read from news_0 up to the first missing index, so a gap ends
     * the list; links use the mixed-case name newsLink_N, which setParameter lower-cases. The
     * thread starts last, once all state is set.
     */
    public void init() {
        setParameter("target", getParameter("target"));
        setParameter("background", getParameter("background"));
        setParameter("font", getParameter("font"));
        setParameter("fontColor", getParameter("fontColor"));
        setParameter("focusColor", getParameter("focusColor"));
        setParameter("speed", getParameter("speed"));
        setParameter("space", getParameter("space"));

        int i = 0;
        String value = getParameter("news_" + i);

        while (value != null && i < MAX_NEWS_ITEMS) {
            setParameter("news_" + i, value);

            setParameter("newsLink_" + i, getParameter("newsLink_" + i));

            value = getParameter("news_" + (++i));

        }

        fm = getFontMetrics(getFont());

        thread = new Thread(this);
        thread.start();
    }

    /**
     * Parses "name,style,size"; missing or unrecognised parts keep Arial, plain and 11. "Verdana,
     * bold, 14" gives family verdana in lower case, bold, 14. StringTokenizer skips empty tokens,
     * so "Verdana,,14" reads 14 as the style, which is unrecognised, and keeps size 11.
     */
    private Font createFont(String desc) {
        if (desc == null) {
            return new Font("Arial", Font.PLAIN, 11);

        }

        StringTokenizer tok = new StringTokenizer(desc, ",");

        String name = "Arial";
        int style = Font.PLAIN;
        int size = 11;

        if (tok.hasMoreTokens()) {
            name = tok.nextToken().trim().toLowerCase();

        }

        if (tok.hasMoreTokens()) {
            String st = tok.nextToken().trim();

            if (st.equalsIgnoreCase("bold")) {
                style = Font.BOLD;

            } else if (st.equalsIgnoreCase("italic")) {
                style = Font.ITALIC;

            } else if (st.equalsIgnoreCase("bolditalic") || st.equalsIgnoreCase("italicbold")) {
                style = Font.BOLD | Font.ITALIC;

            }

        }

        if (tok.hasMoreTokens()) {
            try {
                size = Integer.parseInt(tok.nextToken().trim());

            } catch (NumberFormatException e) {
            }

        }

        return new Font(name, style, size);
    }
    // news items, links and scroll settings
    private String[] news;
    /**
     * Parallel to news: slot N holds headline N's link, or null for a plain headline.
     */
    private URL[] newsLinks;
    /**
     * Frame name passed to showDocument.
     */
    private String target;
    private Font font;
    private Color fontColor, focusColor;
    /**
     * offset is the x of the first headline's left edge; the scroll thread, drag events and paint
     * all change it.
     */
    private int speed, space, offset;
    // offscreen graphics    
    private Image offscreen;
    /**
     * Index of the linked headline under the pointer, or -1; paint draws it in focusColor.
     */
    private int focusIndex;
    private FontMetrics fm;
    /**
     * Text baseline, -1 until the first paint computes it.
     */
    private int label_y;
    private Cursor handCursor, defaultCursor;
    private Point mousePos;
    /**
     * Right end and width of the strip from the last paint, used for wrapping.
     */
    private int end, totalWidth;
    // Input flags
    private boolean mouseButtonDown;
    // scroll thread, ended by destroy
    private Thread thread;
}
