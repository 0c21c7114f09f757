package com.quickblox.content;

import android.os.Bundle;

import com.quickblox.core.ChatServer;
import com.quickblox.core.QBProgressCallback;
import com.quickblox.core.exception.QBResponseException;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/** Stand-in for the QuickBlox SDK: files stored on the chat server by id. */
public final class QBContent {
    private QBContent() {
    }

    /** Blocking; the stream reports progress as it is read, and the caller closes it. */
    public static InputStream downloadFileById(int fileId, Bundle params, final QBProgressCallback progress)
            throws QBResponseException {
        HttpURLConnection c = ChatServer.open("GET", "files/" + fileId, null);
        final long size = c.getContentLengthLong();
        try {
            return new FilterInputStream(c.getInputStream()) {
                private long done;

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int n = super.read(b, off, len);
                    if (n > 0 && size > 0 && progress != null) {
                        done += n;
                        progress.onProgressUpdate((int) (done * 100 / size));
                    }
                    return n;
                }
            };
        } catch (IOException e) {
            throw new QBResponseException(0, "files/" + fileId + ": " + e);
        }
    }
}
