/* Stand-in for the video SDK's local file server (the SDK is not rebuilt here): hands on to the served
 * nanohttpd library, which does the work. */
package com.telvanex.vodownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Local file server for downloaded content: serves the files under a root folder over HTTP on the
 * given port, from construction until stop(). Built on the nanohttpd library.
 */
public class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {

    private final File root;

    /**
     * Starts serving at once; throws when the port cannot be opened.
     */
    public NanoHTTPD(int port, File root) throws IOException {
        super(port);
        this.root = root;
        start(fi.iki.elonen.NanoHTTPD.SOCKET_READ_TIMEOUT, false);
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        File file = new File(root, uri);
        if (!file.isFile()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        try {
            return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(uri), new FileInputStream(file), file.length());
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
    }
}
