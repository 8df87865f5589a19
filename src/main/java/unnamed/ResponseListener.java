package unnamed;

import java.io.InputStream;

/**
 * Receives each HTTP response of a request: status, request id, media type and body.
 */
interface ResponseListener {
    void onResponse(int status, String requestID, String mediaType,
            InputStream is);
}
