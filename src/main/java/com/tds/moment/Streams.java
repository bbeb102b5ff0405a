/*
 * Byte and text stream helpers; Net uses read to turn response and error bodies into strings.
 */
package com.tds.moment;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class Streams {

    private static final String ERR_MSG_STREAM_NULL = "Stream must not be null.";

    /**
     * Copy input stream to out stream.
     * @param in Must not be null.
     * @param out Must not be null.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 16 KB chunks until end of stream and closes neither stream, so the caller
        // must.
        byte[] buffer = new byte[16 * 1024];
        int n = 0;
        while (-1 != (n = in.read(buffer))) {
            out.write(buffer, 0, n);
        }
    }

    /**
     *
     * @param stream Must not be null.
     */
    public static String read(InputStream stream) throws IOException{
        BufferedInputStream bufferedInputStream = null;
        InputStreamReader isReader = null;

        try {
            bufferedInputStream = new BufferedInputStream(stream);
            // Decodes characters with the platform default charset; an empty stream yields an
            // empty string.
            isReader = new InputStreamReader(bufferedInputStream);
            StringBuilder resultStr = new StringBuilder();
            char[] buffer = new char[2048];
            int c;
            while (-1 != (c = isReader.read(buffer))) {
                resultStr.append(buffer, 0, c);
            }
            return resultStr.toString();
        } finally {
            // Closing the buffered stream also closes the wrapped stream, so the caller's stream
            // is consumed and closed by this call.
            Utils.closeQuietly(bufferedInputStream);
            Utils.closeQuietly(isReader);
        }
    }
}
