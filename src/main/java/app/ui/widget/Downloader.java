/*
 * Fetches a URL over HTTP into memory and reports progress to an optional ValueListener.
 */
package app.ui.widget;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class Downloader {

    // HTTP GET of url; returns the body, or null when it fails. The listener gets
    // the percent read (when the length is known) and onCommit at the end.
    public static byte[] download(String url, ValueListener listener) {
        HttpConnection connection = null;
        InputStream input = null;
        byte[] body = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            // Any status other than 200 leaves body null.
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                // getLength returns -1 when no length is sent, and the length > 0 check then turns
                // progress reports off.
                int length = (int) connection.getLength();
                input = connection.openInputStream();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[256];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    if (listener != null && length > 0) {
                        // The value is the percent read, so 512 of 2048 bytes gives 25.
                        listener.onChange(output.size() * 100 / length);
                    }
                }
                body = output.toByteArray();
            }
        } catch (Exception e) {
            // A failure at any point, even partway through the read, discards what was read so
            // far.
            body = null;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
        // onCommit runs once, after the streams are closed, with -1 on failure and otherwise the
        // byte count.
        if (listener != null) {
            listener.onCommit(body == null ? -1 : body.length);
        }
        return body;
    }
}
