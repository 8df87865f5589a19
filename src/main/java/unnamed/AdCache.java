/*
 * Caches ads received over the network in MIDP record stores and chooses which ones to show.
 * Within a batch, beginBatch starts an id list, and receiveAd keeps a menu-options response in
 * memory. It also turns each binary or image ad into a RecordSaveThread named "AdCache" plus a
 * counter. cacheAds then writes the table of contents store "AdCacheTOC". Later, loadAds reads
 * that table, selectAds filters and samples its ids, and loadAd returns one ad's media type and
 * bytes. Saves started as threads run one after another, while ads placed "mx" or "st" stay in
 * memory in cachedAds.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class AdCache implements Callback, AdCacheSink {
    /**
     * Appends key=value@time, with the time in milliseconds, to the space-separated log in TOC
     * record 5. For example, "a=0@1000" plus key 'a' and value "0" at time 2000 becomes "a=0@1000
     * a=0@2000". A null value does nothing, and a missing TOC store is ignored because it is
     * opened without create.
     */
    public static void appendTocEntry(final char key, final String value) {
        if (value == null) {
            return;
        }

        RecordStore r = null;

        try {
            r = RecordStore.openRecordStore("AdCacheTOC", false);
            final StringBuffer buf = new StringBuffer(readRecordString(r, 5, ""));

            if (buf.length() > 0) {
                buf.append(' ');
            }

            buf.append(key).append('=').append(value).append('@');
            buf.append(new Date().getTime());
            writeRecordString(r, 5, buf.toString());
        } catch (final RecordStoreException e) {
        } finally {
            AdHost.close(r);
        }
    }

    /**
     * True only when TOC records 1, 2 and 3 all read back; a record written from a null string is
     * stored empty and counts as absent.
     */
    public static boolean hasTocEntries() {
        RecordStore r = null;

        try {
            r = RecordStore.openRecordStore("AdCacheTOC", false);
            return readRecordString(r, 1, null) != null
                    && readRecordString(r, 2, null) != null
                    && readRecordString(r, 3, null) != null;
        } catch (final RecordStoreException e) {
            return false;
        } finally {
            AdHost.close(r);
        }
    }

    /**
     * Returns game, URL and transaction ids in that order, matching how saveTocEntries stores
     * records 1 to 3. Any unreadable record gives null, and a TOC store that can't be opened gives
     * a null array.
     */
    public static String[] readTocEntries() {
        RecordStore r = null;

        try {
            r = RecordStore.openRecordStore("AdCacheTOC", false);
            return new String[] { readRecordString(r, 1, null),
                    readRecordString(r, 2, null), readRecordString(r, 3, null) };
        } catch (final RecordStoreException e) {
            return null;
        } finally {
            AdHost.close(r);
        }
    }

    /**
     * Wraps TOC record 11, the menu-options body stored by cacheAds, in a stream. The bytes are
     * already in memory, so closing the store in finally does not affect the returned stream. A
     * missing store or record gives null.
     */
    public static DataInputStream readTocStream() {
        RecordStore r = null;

        try {
            r = RecordStore.openRecordStore("AdCacheTOC", false);
            final byte[] data = readRecordBytes(r, 11, (byte[]) null);
            return data == null ? null : new DataInputStream(
                    new ByteArrayInputStream(data));
        } catch (final Exception e) {
            return null;
        } finally {
            AdHost.close(r);
        }
    }

    /**
     * The argument order differs from the record order: game goes to record 1, url to 2 and tact
     * to 3. Any null argument returns false without touching the store; otherwise the store is
     * created when absent.
     */
    public static boolean saveTocEntries(final String game, final String tact,
            final String url) throws RecordStoreException {
        if (game == null || tact == null || url == null) {
            return false;
        }

        RecordStore r = null;

        try {
            r = RecordStore.openRecordStore("AdCacheTOC", true);
            writeRecordString(r, 1, game);
            writeRecordString(r, 2, url);
            writeRecordString(r, 3, tact);
        } finally {
            AdHost.close(r);
        }

        return true;
    }

    /**
     * Record ids are handed out in sequence from 1, so an id below getNextRecordID is overwritten
     * in place, and a higher id is reached by adding empty records first. For a fresh store and id
     * 4, records 1 to 3 are added empty and the data becomes record 4. Null bytes are stored as an
     * empty record.
     */
    public static void writeRecord(final RecordStore r, final int id,
            final byte[] bytes) throws RecordStoreException {
        final byte[] b = bytes == null ? new byte[0] : bytes;

        if (r.getNextRecordID() > id) {
            r.setRecord(id, b, 0, b.length);
            return;
        }

        // pad with empty records until the requested id is next
        while (r.getNextRecordID() < id) {
            try {
                r.addRecord(new byte[0], 0, 0);
            } catch (final RecordStoreException e) {
                // Each failure is rethrown with a message naming which add step failed, with the
                // original exception appended as text.
                throw new RecordStoreException("Failed at addRecord part 1.\n\n"
                        + e);
            }
        }

        try {
            r.addRecord(b, 0, b.length);
        } catch (final RecordStoreException e) {
            throw new RecordStoreException("Failed at addRecord part 2.\n\n" + e);
        }
    }

    private static void writeRecordInt(final RecordStore r, final int id,
            final int val) throws RecordStoreException {
        // Stored as decimal text so that readRecordInt can parse it back.
        writeRecordString(r, id, Integer.toString(val));
    }

    public static void writeRecordString(final RecordStore r, final int id,
            final String val) throws RecordStoreException {
        byte[] b = null;

        if (val != null) {
            // Uses the platform default encoding, the same one readRecordString decodes with.
            b = val.getBytes();
        }

        writeRecord(r, id, b);
    }

    /**
     * Every element of the Vector must be a Byte.
     */
    private static byte[] toByteArray(final Vector pendingIds) {
        final byte[] ret = new byte[pendingIds.size()];

        for (int i = 0; i < ret.length; i++) {
            ret[i] = ((Byte) pendingIds.elementAt(i)).byteValue();
        }

        return ret;
    }

    private final AdHost host;
    /**
     * Numbers the ad stores made by this object, starting at 1 for the first ad; as a byte it goes
     * from 127 to -128, and the store name then carries a minus sign.
     */
    private byte counter;
    /**
     * Set by cacheAds from the ShowAdsImmediately header, with a default of true. It is false
     * until cacheAds runs, which makes onDone go straight back to the game.
     */
    private boolean showImmediately;
    /**
     * Ids of the ads received in the current batch. beginBatch must create it before receiveAd
     * gets an ad, and cacheAds clears it.
     */
    private Vector pendingIds;
    /**
     * The save started last, kept so that awaitSave can join it and surface its error.
     */
    private RecordSaveThread saveThread;
    /**
     * Savers for "mx" and "st" ads, keyed by store name. They are never started as threads, and
     * loadAd and selectAds read their fields instead of a store.
     */
    private Hashtable cachedAds = new Hashtable();
    /**
     * Headers and body of the menu-options response, held until cacheAds writes them to the TOC.
     */
    private Hashtable headers;
    private byte[] body;

    public AdCache(final AdHost host) {
        this.host = host;
    }

    public final void receiveAd(final Hashtable headers,
            final String mediaType, final long length, final InputStream is)
            throws IOException {
        // Media types other than these three kinds are ignored.
        if (mediaType.equals("application/vnd.hovr.menu+options")) {
            this.headers = headers;
            body = new byte[(int) length];
            AdHost.readFully(is, 0, body);
        } else if (mediaType.equals("application/vnd.hovr.binary+xhtml")
                || mediaType.startsWith("image")) {
            final String count = (String) headers.get("Count");
            final String tact = (String) headers.get("TransactionIDs");
            final String placement = (String) headers.get("GamePlacement");
            final String expiry = (String) headers.get("ExpiryDate");
            final BufferStream bufStream = new BufferStream(headers.size() * 30);
            final DataOutputStream dos = new DataOutputStream(bufStream);

            // Builds the stored layout: the cache header bytes, each header as a UTF key/value
            // pair, an empty key as terminator, the media type and the length. The ad body is then
            // read into the same array directly after those bytes.
            for (int i = 0; i < AdHost.cacheHeader.length; i++) {
                dos.writeByte(AdHost.cacheHeader[i]);
            }

            final Enumeration keys = headers.keys();

            for (; keys.hasMoreElements();) {
                final String key = (String) keys.nextElement();
                final String value = (String) headers.get(key);
                dos.writeUTF(key);
                dos.writeUTF(value);
            }

            dos.writeUTF("");
            dos.writeUTF(mediaType);
            dos.writeLong(length);
            final byte[] data = new byte[bufStream.getCount() + (int) length
                    + 64];
            System.arraycopy(bufStream.getBuffer(), 0, data, 0, bufStream.getCount());
            AdHost.readFully(is, bufStream.getCount(), data);

            // The counter is raised before use, so the first ad becomes AdCache1, and its id joins
            // pendingIds whichever branch follows.
            counter++;
            pendingIds.addElement(new Byte(counter));
            final RecordSaveThread saver = new RecordSaveThread("AdCache" + counter,
                    host.getContext(), tact, placement, count, expiry, mediaType, data);

            // Ads placed mx and st stay in memory. Every other ad first waits for the previous
            // save, rethrowing that save's error if it failed, and only then starts its own
            // thread, so at most one save thread runs at a time.
            if ("mx".equals(placement) || "st".equals(placement)) {
                cachedAds.put("AdCache" + counter, saver);
            } else {
                awaitSave();
                (saveThread = saver).start();
            }
        }
    }

    /**
     * Needs beginBatch and a menu-options response first; with either missing, the resulting
     * exception is wrapped in the generic RuntimeException below. Waiting on the last save means
     * the TOC is written only after every thread-saved ad, since each save waited on the one
     * before it.
     */
    public final void cacheAds() {
        awaitSave();

        RecordStore r = null;

        try {
            r = RecordStore.openRecordStore("AdCacheTOC", true);
            // TOC layout: 4 the ad ids, 5 the appendTocEntry log reset to empty, 6 the write time
            // in milliseconds, 7 to 9 the Interval, ConcurrentAds and MaxReports headers, 10 the
            // value 0 and 11 the menu body. Records 1 to 3 come from saveTocEntries.
            writeRecord(r, 4, toByteArray(pendingIds));
            writeRecordString(r, 5, "");
            final long timestamp = new Date().getTime();
            writeRecordString(r, 6, Long.toString(timestamp));
            writeRecordString(r, 7, (String) headers.get("Interval"));
            writeRecordString(r, 8, (String) headers.get("ConcurrentAds"));
            writeRecordString(r, 9, (String) headers.get("MaxReports"));
            writeRecordInt(r, 10, 0);
            writeRecord(r, 11, body);
            showImmediately = AdHost.parseBoolean((String) headers
                    .get("ShowAdsImmediately"), true);
        } catch (final RecordStoreException e) {
            throw new RuntimeException("Failed to create record store.\n\n"
                    + e.toString());
        } catch (final Exception e) {
            throw new RuntimeException("Error encountered caching ads.\n\n"
                    + e.toString());
        } finally {
            // These are cleared even on failure, so each batch must start again with beginBatch
            // and a new menu response.
            body = null;
            headers = null;
            pendingIds = null;
            AdHost.close(r);
        }
    }

    public final void beginBatch() {
        pendingIds = new Vector();
    }

    public final void onDone() {
        // loadAds runs only when showImmediately is set. When it is off or no ad qualifies, an a=0
        // entry is logged and the game resumes.
        if (!showImmediately || !loadAds(host, true)) {
            appendTocEntry('a', "0");
            host.getController().continueGame();
        }
    }

    public final void onError(final Exception e) {
        // Security errors go to the host. Any other error logs an a=0 entry and replaces the
        // screen with a message and the Goto Game command.
        if (e instanceof SecurityException) {
            host.handleSecurityException();
        } else {
            appendTocEntry('a', "0");
            host.logError(e);
            host.deleteAll();
            host.setTitle("Info");
            host.append("Please press Goto Game to continue.");
            host.addCommand(host.gotoGameCommand);
        }
    }

    public final void onShow() {
    }

    /**
     * After a failure saveThread stays set, so every later call rethrows the same error.
     */
    private void awaitSave() {
        // Blocks the caller until the last save thread ends; a successful save clears the field,
        // so the next call returns at once.
        if (saveThread != null) {
            if (saveThread.isAlive()) {
                try {
                    saveThread.join();
                } catch (final InterruptedException e) {
                    throw new RuntimeException(e.toString());
                }
            }

            final Throwable err = saveThread.getError();

            if (err != null) {
                throw new RuntimeException(err.toString());
            }

            saveThread = null;
        }
    }

    /**
     * Calls run directly on each held saver, so the work happens on the calling thread, one saver
     * after another; the savers stay in cachedAds afterwards.
     */
    public final void runPending()
    {
        final Enumeration e = cachedAds.elements();

        for (; e.hasMoreElements();)
        {
            ((RecordSaveThread) e.nextElement()).run();
        }
    }

    /**
     * Returns true once host.showAds has been handed a non-empty selection. A missing TOC returns
     * false silently, and other store errors are logged. ConcurrentAds falls back to 1.
     */
    public final boolean loadAds(final AdHost host, final boolean onStartup) {
        RecordStore r = null;

        try {
            r = RecordStore.openRecordStore("AdCacheTOC", false);
            final int concurrentAds = readRecordInt(r, 8, 1);
            final byte[] pendingIds = readRecordBytes(r, 4, (byte[]) null);
            final byte[] toLoad = selectAds(pendingIds, concurrentAds,
                    onStartup);

            // When nothing qualifies, every ad store listed in TOC record 4 is deleted. A store
            // that can't be deleted throws, which ends the loop and falls into the catches below.
            if (toLoad.length == 0) {
                if (pendingIds != null) {
                    for (int i = 0; i < pendingIds.length; i++) {
                        RecordStore.deleteRecordStore("AdCache" + pendingIds[i]);
                    }
                }

                return false;
            }

            host.showAds(toLoad, onStartup);
            return true;
        } catch (final RecordStoreFullException e) {
            host.logError(e);
        } catch (final RecordStoreNotFoundException e) {
        } catch (final RecordStoreException e) {
            host.logError(e);
        } finally {
            AdHost.close(r);
        }

        return false;
    }

    /**
     * Consumes one showing: the remaining count is read, lowered by one and written back to the
     * store or the in-memory saver, then the ad is returned as media type and bytes. When the
     * store can't be used, the error is logged and null is returned.
     */
    public final Object[] loadAd(final AdHost host, String recordStoreName) {
        final RecordSaveThread saver = (RecordSaveThread) cachedAds
                .get(recordStoreName);

        RecordStore r = null;
        int index;
        String transactionIds;
        String mediaType;
        byte[] bytes;

        if (saver == null) {
            try {
                r = RecordStore.openRecordStore(recordStoreName, false);
                // Ad store layout: 2 transaction ids, 3 placement, 4 remaining count, 5 expiry, 6
                // media type and 7 body. A missing count reads as 1, giving index 0.
                index = readRecordInt(r, 4, 1) - 1;
                writeRecordInt(r, 4, index);
                transactionIds = readRecordString(r, 2, null);
                mediaType = readRecordString(r, 6, null);
                bytes = readRecordBytes(r, 7, (byte[]) null);
            } catch (final RecordStoreException e) {
                host.logError(e);
                return null;
            } finally {
                AdHost.close(r);
            }
        } else {
            index = parseInt(saver.count, 1) - 1;
            saver.count = Integer.toString(index);
            transactionIds = saver.transactionIds;
            mediaType = saver.mediaType;
            bytes = saver.data;
        }

        if (transactionIds != null) {
            // split the comma separated ids
            final Vector ids = new Vector();
            final StringBuffer buf = new StringBuffer();

            for (int i = 0; i < transactionIds.length(); i++) {
                final char ch = transactionIds.charAt(i);

                if (ch == ',') {
                    ids.addElement(buf.toString());
                    buf.setLength(0);
                } else {
                    buf.append(ch);
                }
            }

            ids.addElement(buf.toString());
            // Counting from the end picks the ids in order across showings. With ids "a,b,c" and
            // count 3, index 2 gives position 0, "a"; count 2 then gives "b" and count 1 gives
            // "c". An index beyond the list, such as count 5 giving -2, falls back to the first
            // id.
            int tactIndex = ids.size() - index - 1;

            if (tactIndex >= ids.size() || tactIndex < 0) {
                tactIndex = 0;
            }

            // Trimming allows spaces after the commas; an empty id string still yields one empty
            // id.
            host.setID(((String) ids.elementAt(tactIndex)).trim());
        }

        return new Object[] { mediaType, bytes };
    }

    /**
     * An ad qualifies with count above 0 and its expiry not passed. A missing expiry never expires,
     * and an unreadable store keeps count 0. "st" needs onStartup true, "en" needs onStartup false.
     */
    private byte[] selectAds(final byte[] pendingIds, final int concurrentAds,
            final boolean onStartup) {
        // Without an id list there is nothing to choose.
        if (pendingIds == null) {
            return new byte[0];
        }

        final long now = new Date().getTime();
        RecordStore r = null;
        final Vector eligible = new Vector();

        for (int i = 0; i < pendingIds.length; i++) {
            final byte id = pendingIds[i];
            final String name = "AdCache" + id;
            String placement = null;
            long expiry = 0;
            int count = 0;

            final RecordSaveThread saver = (RecordSaveThread) cachedAds.get(name);

            if (saver == null) {
                try {
                    // r is reused across iterations and closed each time in finally.
                    r = RecordStore.openRecordStore("AdCache" + id, false);
                    count = readRecordInt(r, 4, 1);
                    placement = readRecordString(r, 3, null);
                    // Expiry is compared with Date.getTime, so it is held as milliseconds.
                    expiry = readRecordLong(r, 5, Long.MAX_VALUE);
                } catch (final RecordStoreException e) {
                } finally {
                    AdHost.close(r);
                }
            } else {
                count = parseInt(saver.count, 1);
                expiry = parseLong(saver.expiry, Long.MAX_VALUE);
                placement = saver.placement;
            }

            if (count > 0 && expiry >= now
                    && (!"st".equals(placement) || onStartup)
                    && (!"en".equals(placement) || !onStartup)) {
                eligible.addElement(new Byte(id));
            }
        }

        // When the limit covers every eligible ad, all of them are returned in id-list order.
        // Otherwise concurrentAds distinct ids are drawn at random, redrawing any repeat; for 5
        // eligible ads and a limit of 2, two different ids come back. A limit of 0 or below yields
        // an empty selection.
        if (concurrentAds >= eligible.size()) {
            return toByteArray(eligible);
        }

        final Vector selected = new Vector();
        final Random rnd = new Random();

        for (int i = 0; i < concurrentAds; i++) {
            Byte b;

            do {
                b = (Byte) eligible.elementAt(AdHost.randomIndex(rnd, eligible.size()));
            } while (selected.contains(b));

            selected.addElement(b);
        }

        return toByteArray(selected);
    }

    /**
     * Returns null whenever the record can't be read.
     */
    private static byte[] readRecordBytes(final RecordStore r, final int id,
            final byte[] defaultVal) {
        try {
            return r.getRecord(id);
        } catch (final Exception ex) {
            return null;
        }
    }

    /**
     * Parses the record as decimal text, giving 1 when it is missing, empty or not a number.
     */
    private static int readRecordInt(final RecordStore r, final int id,
            final int defaultVal) {
        return parseInt(readRecordString(r, id, null), 1);
    }

    /**
     * A null string falls back just as malformed text does.
     */
    private static int parseInt(final String val, final int defaultVal) {
        try {
            return Integer.parseInt(val);
        } catch (final Exception e) {
            return defaultVal;
        }
    }

    public static long readRecordLong(final RecordStore r, final int id,
            final long defaultVal) {
        return parseLong(readRecordString(r, id, (String) null), defaultVal);
    }

    /**
     * Same fallback rule as parseInt, for long values.
     */
    private static long parseLong(final String val, final long defaultVal) {
        try {
            return Long.parseLong(val);
        } catch (final Exception e) {
            return defaultVal;
        }
    }

    /**
     * Decodes with the platform default encoding to match writeRecordString. Any failure,
     * including an empty record or a missing id, returns defaultVal.
     */
    public static String readRecordString(final RecordStore r, final int id,
            final String defaultVal) {
        try {
            return new String(r.getRecord(id));
        } catch (final Exception e) {
            return defaultVal;
        }
    }
}
