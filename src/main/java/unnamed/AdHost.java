package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The ad screen. At startup it fetches a batch of ads from the ad server named by the
 * "Ad-Server-URL" app property, caches it and shows the startup ads; "Goto Game" leads to the
 * game menu or the game. At exit it shows the cached exit ads.
 */
public class AdHost extends Form implements CommandListener {
    /** The media type of an ad batch, sent as Accept. */
    static final String BATCH_TYPE = "application/vnd.hovr.batch";

    /** The media types of a followed link, sent as Accept. */
    static final String PAGE_TYPES = "application/vnd.hovr.binary+xhtml, image/*";

    /** The start of every cached ad record. */
    static final byte[] cacheHeader = { 'H', 'V', 'C', 1 };

    /**
     * Reads into buf from offset until buf is full or the stream ends, and returns the end offset.
     */
    static int readFully(final InputStream is, int offset, final byte[] buf)
            throws IOException {
        int n;

        while (offset < buf.length
                && (n = is.read(buf, offset, buf.length - offset)) > 0) {
            offset += n;
        }

        return offset;
    }

    static boolean parseBoolean(final String val, final boolean dflt) {
        if ("true".equalsIgnoreCase(val)) {
            return true;
        }

        if ("false".equalsIgnoreCase(val)) {
            return false;
        }

        return dflt;
    }

    static int randomIndex(final Random rnd, final int n) {
        return (rnd.nextInt() >>> 1) % n;
    }

    static void close(final RecordStore r) {
        if (r != null) {
            try {
                r.closeRecordStore();
            } catch (final Exception e) {
            }
        }
    }

    static void closeStore(final RecordStore r) {
        close(r);
    }

    /**
     * Opens url with GET and the given Accept type and passes the response to l. The body stream
     * is opened only for status 200.
     */
    static void request(final AdHost host, final ResponseListener l,
            final String url, final String contentType) {
        HttpConnection c = null;
        InputStream is = null;

        try {
            c = (HttpConnection) Connector.open(url);
            c.setRequestMethod(HttpConnection.GET);
            c.setRequestProperty("Accept", contentType);
            final int status = c.getResponseCode();
            host.context = url;

            if (status == HttpConnection.HTTP_OK) {
                is = c.openInputStream();
            }

            l.onResponse(status, c.getHeaderField("RequestID"), c.getType(), is);
        } catch (final IOException e) {
            throw new RuntimeException(e.toString());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }

                if (c != null) {
                    c.close();
                }
            } catch (final IOException e) {
            }
        }
    }

    /**
     * Joins the values as "name=value&...", URL-encoded.
     */
    static String join(final NamedValue[] values) {
        final StringBuffer buf = new StringBuffer();

        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                buf.append('&');
            }

            buf.append(encode(values[i].getName())).append('=');
            buf.append(encode(values[i].getValue()));
        }

        return buf.toString();
    }

    private static String encode(final String s) {
        if (s == null) {
            return "";
        }

        final StringBuffer buf = new StringBuffer();

        try {
            final byte[] b = s.getBytes("UTF-8");

            for (int i = 0; i < b.length; i++) {
                final char ch = (char) (b[i] & 0xff);

                if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z'
                        || ch >= '0' && ch <= '9' || "-_.*".indexOf(ch) >= 0) {
                    buf.append(ch);
                } else {
                    buf.append('%').append("0123456789ABCDEF".charAt(ch >> 4));
                    buf.append("0123456789ABCDEF".charAt(ch & 15));
                }
            }
        } catch (final IOException e) {
            throw new RuntimeException(e.toString());
        }

        return buf.toString();
    }

    final Command gotoGameCommand = new Command("Goto Game", Command.OK, 1);
    private final Command exitCommand = new Command("Exit", Command.EXIT, 1);
    private final Gauge busy = new Gauge("Loading...", false, Gauge.INDEFINITE,
            Gauge.CONTINUOUS_RUNNING);
    private final MIDlet midlet;
    private final Display display;
    private final AdCache cache;
    private WRAPPER owner;
    private String appKey;
    private String context;
    private boolean pendingSaved;

    public AdHost(final MIDlet midlet) {
        super("Ad");
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        cache = new AdCache(this);
        setCommandListener(this);
    }

    final void setAppKey(final String appKey) {
        this.appKey = appKey;
    }

    final void setOwner(final WRAPPER owner) {
        this.owner = owner;
    }

    /**
     * Startup: fetches the ad batch on a new thread. Without an ad server setting it goes
     * straight to the game.
     */
    final void startAsync() {
        final String base = midlet.getAppProperty("Ad-Server-URL");

        if (base == null) {
            continueGame();
            return;
        }

        RecordStore r = null;
        String log = "";

        try {
            r = RecordStore.openRecordStore("AdCacheTOC", false);
            log = AdCache.readRecordString(r, 5, "");
        } catch (final Exception e) {
        } finally {
            close(r);
        }

        final NamedValue[] params = { new NameValuePair("appkey", appKey),
                new NameValuePair("log", log) };
        final AdLoadTask task = new AdLoadTask(this, base + "?" + join(params),
                BATCH_TYPE);
        task.setListener(new ChainedCallback(this, cache));
        new Thread(task).start();
    }

    /**
     * Exit: shows the cached exit ads with an Exit command, or quits when there are none.
     */
    final void start() {
        if (!cache.loadAds(this, false)) {
            owner.quit();
        }
    }

    /**
     * An ad batch goes part by part into the cache; any other response is shown in the form.
     * Each part is "{UTF key; UTF value}* UTF ''; UTF media type; long length; body", until the
     * stream ends.
     */
    final void handleResponse(final int status, final String requestID,
            final String mediaType, final InputStream is) {
        if (status != HttpConnection.HTTP_OK) {
            throw new RuntimeException("HTTP status " + status);
        }

        try {
            if (!BATCH_TYPE.equals(mediaType)) {
                final BufferStream buf = new BufferStream(1024);
                final byte[] b = new byte[1024];
                int n;

                while ((n = is.read(b, 0, b.length)) > 0) {
                    buf.write(b, 0, n);
                }

                show(mediaType, buf.getBuffer(), 0, buf.getCount());
                return;
            }

            final AdCacheSink sink = cache;
            final DataInputStream dis = new DataInputStream(is);
            sink.beginBatch();

            for (;;) {
                String key;

                try {
                    key = dis.readUTF();
                } catch (final EOFException e) {
                    break;
                }

                final Hashtable headers = new Hashtable();

                for (; key.length() > 0; key = dis.readUTF()) {
                    headers.put(key, dis.readUTF());
                }

                final String type = dis.readUTF();
                final long length = dis.readLong();
                final LimitedInputStream part = new LimitedInputStream(dis, length);
                sink.receiveAd(headers, type, length, part);

                // skip what the cache left unread
                while (part.read() != -1) {
                }
            }

            sink.cacheAds();
        } catch (final IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Images are shown as images, xhtml bodies as UTF-8 text. Other types show nothing.
     */
    private void show(final String mediaType, final byte[] data,
            final int offset, final int length) throws IOException {
        if (mediaType == null) {
            return;
        }

        if (mediaType.startsWith("image")) {
            append(Image.createImage(data, offset, length));
        } else if (mediaType.equals("application/vnd.hovr.binary+xhtml")) {
            append(new String(data, offset, length, "UTF-8"));
        }
    }

    /**
     * Shows the ads with these ids: "Goto Game" at startup, "Exit" at exit. A record is the
     * cacheHeader, the header pairs ended by "", the media type, the length and the body.
     */
    final void showAds(final byte[] ids, final boolean onStartup) {
        deleteAll();

        for (int i = 0; i < ids.length; i++) {
            final Object[] ad = cache.loadAd(this, "AdCache" + ids[i]);

            if (ad == null || ad[1] == null) {
                continue;
            }

            final byte[] data = (byte[]) ad[1];
            final ByteArrayInputStream bis = new ByteArrayInputStream(data);
            final DataInputStream dis = new DataInputStream(bis);

            try {
                boolean valid = true;

                for (int j = 0; j < cacheHeader.length; j++) {
                    if (dis.readByte() != cacheHeader[j]) {
                        valid = false;
                    }
                }

                if (!valid) {
                    continue;
                }

                while (dis.readUTF().length() > 0) {
                    dis.readUTF();
                }

                final String mediaType = dis.readUTF();
                final long length = dis.readLong();
                show(mediaType, data, data.length - bis.available(), (int) length);
            } catch (final IOException e) {
                logError(e);
            }
        }

        addCommand(onStartup ? gotoGameCommand : exitCommand);
        display.setCurrent(this);
    }

    /**
     * The transaction id of the ad being shown; it is logged for the next request.
     */
    final void setID(final String id) {
        AdCache.appendTocEntry('a', id);
    }

    final void showBusy() {
        append(busy);
        display.setCurrent(this);
    }

    final void hideBusy() {
        for (int i = size() - 1; i >= 0; i--) {
            if (get(i) == busy) {
                delete(i);
            }
        }
    }

    final void handleError(final Exception e) {
        cache.onError(e);
    }

    final void logError(final Exception e) {
        System.out.println(e.toString());
    }

    /**
     * Network access was refused: no ad is shown and the game continues.
     */
    final void handleSecurityException() {
        AdCache.appendTocEntry('a', "0");
        continueGame();
    }

    /**
     * The URL of the last request, the base for links.
     */
    final String getContext() {
        return context;
    }

    final AdHost getController() {
        return this;
    }

    /**
     * Saves the held ads once, then shows the stored game menu, or starts the game when the menu
     * has no items.
     */
    final void continueGame() {
        if (!pendingSaved) {
            pendingSaved = true;
            cache.runPending();
        }

        final Vector items = new Vector();
        final DataInputStream dis = AdCache.readTocStream();

        try {
            String link;

            while (dis != null && (link = dis.readUTF()).length() > 0) {
                items.addElement(new LabeledCommand(link, dis.readUTF(),
                        Command.SCREEN, items.size() + 1));
            }
        } catch (final IOException e) {
        }

        if (items.size() == 0) {
            owner.restart();
            return;
        }

        final LabeledCommand[] menu = new LabeledCommand[items.size()];
        items.copyInto(menu);
        display.setCurrent(new GameMenuCanvas(this, menu));
    }

    /**
     * "cmd:start" starts the game, "cmd:exit" quits; any other link is requested from the ad
     * server and its answer shown here, with "Goto Game" once it arrives.
     */
    final void onItemSelected(final LabeledCommand item) {
        final String link = item.getLink();

        if ("cmd:start".equals(link)) {
            owner.restart();
        } else if ("cmd:exit".equals(link)) {
            owner.quit();
        } else {
            deleteAll();
            final AdLoadTask task = new AdLoadTask(this, resolve(link), PAGE_TYPES);
            task.setListener(new ChainedCallback(this, new AddCommandTask(this,
                    gotoGameCommand)));
            new Thread(task).start();
        }
    }

    /**
     * A link with "://" is used as it is; "/path" is taken from the server root, anything else
     * from the folder of the last request or of the setting.
     */
    private String resolve(final String link) {
        String base = getContext();

        if (base == null) {
            base = midlet.getAppProperty("Ad-Server-URL");
        }

        if (base == null || link.indexOf("://") >= 0) {
            return link;
        }

        if (base.indexOf('?') >= 0) {
            base = base.substring(0, base.indexOf('?'));
        }

        if (link.startsWith("/")) {
            final int root = base.indexOf('/', base.indexOf("://") + 3);
            return (root < 0 ? base : base.substring(0, root)) + link;
        }

        return base.substring(0, base.lastIndexOf('/') + 1) + link;
    }

    public void commandAction(final Command c, final Displayable d) {
        if (c == gotoGameCommand) {
            continueGame();
        } else if (c == exitCommand) {
            owner.quit();
        }
    }
}
