package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Receives the parts of one ad batch: beginBatch, then each part, then cacheAds.
 */
interface AdCacheSink {
    void beginBatch();

    void receiveAd(Hashtable headers, String mediaType, long length,
            InputStream is) throws IOException;

    void cacheAds();
}
