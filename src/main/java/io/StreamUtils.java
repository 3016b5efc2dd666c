/*
 * Provides character-stream copy helpers and exposes the platform path and line separators as
 * constants. readToString decodes an InputStream into a String by way of copyStream, copyInt,
 * copyLong and copyBuffered, which loops over a 4096-char buffer.
 */
package io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.output.StringBuilderWriter;

public class StreamUtils {

    public static final char separator = File.separatorChar;
    public static final String lineSeparator;

    static {

        // The separator is taken from what PrintWriter.println writes, e.g. "\n" on Android.
        try (final StringBuilderWriter buffer = new StringBuilderWriter(4)) {
            try (final PrintWriter out = new PrintWriter(buffer)) {
                out.println();
                lineSeparator = buffer.toString();
            }
        }
    }

    public static int copyInt(final Reader input, final Writer output) throws IOException {
        final long count = copyLong(input, output);
        // A copy longer than Integer.MAX_VALUE chars still completes but reports -1; 3,000,000,000
        // chars gives -1.
        return count > Integer.MAX_VALUE ? -1 : (int) count;
    }

    public static void copyStream(InputStream input, Writer output, Charset charset) throws IOException {
        // A null charset means the platform default; the input stream is left open for the caller
        // to close.
        Reader reader = new InputStreamReader(input, Charsets.toCharset(charset));
        copyInt(reader, output);
    }

    public static long copyLong(final Reader input, final Writer output) throws IOException {
        return copyBuffered(input, output, new char[4096]);
    }

    /**
     * Returns the number of chars written; the buffer is reused on each read.
     */
    public static long copyBuffered(final Reader input, final Writer output, final char[] buffer) throws IOException {
        long count = 0;
        int n;
        // -1 marks the end of the stream
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static String readToString(InputStream input, Charset charset) throws IOException {
        try (StringBuilderWriter builder = new StringBuilderWriter()) {
            copyStream(input, builder, charset);
            return builder.toString();
        }
    }
}
