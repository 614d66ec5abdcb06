package jp.renranex.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import jp.renranex.udtalk.R;

/**
 * Small helpers shared by the screens: the app's standard alerts and reading a text stream.
 */
public class SRLUtils {

    /**
     * Shows a non-cancelable alert with the app name as its title and one OK button.
     */
    public static void showSimpleAlert(String message, Context context) {
        showSimpleAlert(message, context, null);
    }

    /**
     * Same as {@link #showSimpleAlert(String, Context)}; the listener runs when OK is pressed.
     */
    public static void showSimpleAlert(String message, Context context, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.app_name))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.alert_button_title_ok), okListener)
                .show();
    }

    /**
     * Shows a non-cancelable question with Yes and No buttons; either listener may be null.
     */
    public static void showSimpleYesNoAlert(String message, Context context, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.app_name))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.alert_button_title_yes), yesListener)
                .setNegativeButton(context.getString(R.string.alert_button_title_no), noListener)
                .show();
    }

    /**
     * Reads the whole stream as UTF-8 and closes it. Line breaks are kept as "\n".
     */
    public static String readText(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(line);
            }
        }
        return sb.toString();
    }
}
