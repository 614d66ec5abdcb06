package com.peldato.dsr.mobiletoolkit;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * A stable id per installation: a random UUID written once to the app's files directory.
 */
public class AmiUniqueId {
    private static final String FILE_NAME = "AmiUniqueId";
    private static String sId = null;

    public static synchronized String id(Context context) throws IOException {
        if (sId == null) {
            File file = new File(context.getFilesDir(), FILE_NAME);
            if (!file.exists()) {
                Files.write(file.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
            }
            sId = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        return sId;
    }
}
