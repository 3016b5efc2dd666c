/*
 * Byte reader over a fixed buffer that can rewind to its start. A stream-backed reader appends new
 * input after the bytes already read and never discards them, so reset() can replay everything
 * read so far. Once the buffer is full, fill() fails and readByte() throws EOFException. A reader
 * built over a byte array reads only that slice and never refills.
 */
package app.io2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public interface PeekableStream {
    byte readByte() throws IOException;

    boolean fill() throws IOException;

    public static class PeekableStreamImpl implements PeekableStream {

        protected final InputStream input;

        protected final byte[] buffer;

        /**
         * Offset that reset() rewinds to: the array offset, or 0 for a stream.
         */
        protected final int markPosition;

        /**
         * Bytes from position up to limit are buffered but unread. Bytes before position stay in
         * the buffer so they can be replayed.
         */
        protected int position;

        protected int limit;

        public PeekableStreamImpl(byte[] buffer, int offset, int length) {
            this.input = null;
            this.buffer = buffer;
            this.position = offset;
            this.markPosition = offset;
            this.limit = offset + length;
        }

        public PeekableStreamImpl(InputStream in, byte[] buffer) {
            this.input = in;
            this.buffer = buffer;
            this.markPosition = 0;
            this.position = 0;
            this.limit = 0;
        }

        @Override
        public byte readByte() throws IOException {

            // Example: with a 4-byte buffer whose bytes are all filled and read, the next call
            // finds no room to fill, gets false and throws.
            if (position >= limit && !fill()) {
                throw new EOFException("Failed auto-detect: could not read more than " + position
                        + " bytes (max buffer size: " + buffer.length + ')');
            }

            return buffer[position++];
        }

        @Override
        public boolean fill() throws IOException {

            if (position < limit) {

                return true;

            }
            if (input == null) {
                return false;
            }

            // New data is appended at position, which equals limit here, so earlier bytes are kept
            // for reset().
            int buffered = position;
            int available = buffer.length - buffered;

            if (available < 1) {
                return false;
            }

            // A count of 0, or -1 at end of stream, both end in false.
            int count = input.read(buffer, buffered, available);

            if (count > 0) {
                limit += count;

                return true;
            }

            return false;
        }

        public void reset() {
            position = markPosition;
        }

    }
}
