/*
 * Downloads the SDK script over HTTPS on first use, rejects it unless its SHA-256 matches a fixed
 * digest, and keeps the verified bytes in memory for the life of the process. open is
 * synchronized, so concurrent callers wait for a single download, and each call returns a new
 * stream over the cached bytes. Any failure throws IOException and leaves the cache empty, so the
 * next call tries again.
 */
package cn.garlerix.companion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

/** Fetches the Guiyuan Web SDK once and checks it against a pinned SHA-256 hash. */
final class GuiyuanWebSdk {
    /**
     * A 16 KiB limit, checked against the declared Content-Length and again while reading.
     */
    private static final int MAX_BYTES = 16 * 1024;
    private static final String SCRIPT = "https://console.chinac.com/front/JsSdk/JsSdk-1.0.js";
    private static final byte[] SHA256 = Base64.getDecoder().decode(
        "oFU4/olXqSyzfPA41hNXmdlbdYFF87vQc7eeQLBhnK0=");
    private static byte[] cached;

    static synchronized InputStream open() throws IOException {
        if (cached == null) {
            HttpsURLConnection connection =
                (HttpsURLConnection) new URL(SCRIPT).openConnection();
            try {
                // Redirects are not followed, so a redirect counts as a non-200 error.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(6000);
                // Identity encoding makes the received bytes the exact file the digest covers.
                connection.setRequestProperty("Accept-Encoding", "identity");
                // getContentLengthLong returns −1 when the length is unknown, which passes this
                // check; the read loop still enforces the limit.
                if (connection.getResponseCode() != 200 ||
                    connection.getContentLengthLong() > MAX_BYTES) {
                    throw new IOException("SDK unavailable");
                }
                try (InputStream network = connection.getInputStream()) {
                    cached = verifiedBytes(network);
                }
            } finally {
                connection.disconnect();
            }
        }
        return new ByteArrayInputStream(cached);
    }

    static byte[] verifiedBytes(InputStream network) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = network.read(buffer)) != -1) {
            // Fails before writing once the total would pass the limit, e.g. 14336 bytes already
            // read plus a 4096-byte chunk makes 18432, which is over 16384.
            if (output.size() + count > MAX_BYTES) throw new IOException("SDK too large");
            output.write(buffer, 0, count);
        }
        byte[] value = output.toByteArray();
        try {
            // MessageDigest.isEqual compares the whole digest rather than stopping at the first
            // differing byte.
            if (!MessageDigest.isEqual(
                SHA256, MessageDigest.getInstance("SHA-256").digest(value))) {
                throw new IOException("SDK release changed");
            }
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform must provide SHA-256, so a missing algorithm is treated as
            // impossible.
            throw new AssertionError(error);
        }
        return value;
    }
}
