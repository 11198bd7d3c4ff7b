/*
 * java.net ContentHandler that decodes a connection's body with BitmapFactory; the stream is
 * closed after decoding, and data that cannot be decoded yields null rather than an exception.
 */
package image.loader.content.handler;

import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;
import java.net.URLConnection;

/**
 * Decodes a connection's stream into a Bitmap.
 */
public class BitmapContentHandler extends ContentHandler {

    @Override
    public Object getContent(URLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
