/*
 * Builds and sends one multipart/form-data POST. addField and addFile queue name/value pairs in
 * _parts in call order. post writes each part after a boundary line, copies file bytes in 8 KB
 * chunks, adds the closing boundary, and returns the response status. Since _parts is never
 * cleared, a second post sends every part again.
 */
package jp.renranex.utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

/**
 * A multipart/form-data POST: text fields and files are collected, then sent in one request.
 */
public class PostMultipart {
    private static final String CRLF = "\r\n";

    private final String _url;
    private final String _charset;
    /**
     * Each instance picks one random boundary and keeps it, so the header and every delimiter
     * carry the same string.
     */
    private final String _boundary = "----" + UUID.randomUUID().toString();
    /**
     * Each entry is {name, value}; post writes a File value as a file part and any other value as
     * text.
     */
    private final ArrayList<Object[]> _parts = new ArrayList<>();

    public PostMultipart(String url, String charset) {
        _url = url;
        _charset = charset;
    }

    public void addField(String name, String value) {
        _parts.add(new Object[]{name, value});
    }

    public void addFile(String name, File file) {
        _parts.add(new Object[]{name, file});
    }

    /**
     * Sends the fields and files in the order they were added and returns the HTTP status.
     */
    public int post() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(_url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + _boundary);
        // The stream closes before getResponseCode, so the whole body is sent before the status is
        // read.
        try (DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
            for (Object[] part : _parts) {
                out.write(("--" + _boundary + CRLF).getBytes(_charset));
                if (part[1] instanceof File) {
                    File file = (File) part[1];
                    out.write(("Content-Disposition: form-data; name=\"" + part[0] + "\"; filename=\"" + file.getName() + "\"" + CRLF
                            + "Content-Type: application/octet-stream" + CRLF + CRLF).getBytes(_charset));
                    try (InputStream in = new FileInputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int length;
                        while ((length = in.read(buffer)) > 0) {
                            out.write(buffer, 0, length);
                        }
                    }
                } else {
                    out.write(("Content-Disposition: form-data; name=\"" + part[0] + "\"" + CRLF + CRLF + part[1]).getBytes(_charset));
                }
                // The CRLF ends the part body; the next delimiter must start on its own line.
                out.write(CRLF.getBytes(_charset));
            }
            // The trailing "--" marks the last boundary.
            out.write(("--" + _boundary + "--" + CRLF).getBytes(_charset));
        }
        int status = connection.getResponseCode();
        connection.disconnect();
        return status;
    }
}
