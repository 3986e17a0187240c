/*
 * Builds library items and the stored envelope, seeds and reads back the app's library file, and
 * drives Robolectric's main looper and view tree for the activity tests. A test calls store before
 * starting an activity to seed the file, then stored or text to check what the activity wrote.
 * idle, await and confirm let work posted to the main looper run before assertions. find walks the
 * content view for a widget by its text or content description, and photo and barcode make JPEG
 * bytes to push through camera paths.
 */
package kr.co.evravio.collection;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Shared test data and view look-ups for the activity tests. */
final class Fixtures {
    /**
     * Sets the eight optional fields to empty strings first, then the four given ones; the two
     * groups share no key, so no argument is overwritten.
     */
    static JSONObject item(String id, String type, String title, String barcode) throws Exception {
        JSONObject item = new JSONObject();
        for (String field : new String[]{"creator", "publisher", "year", "contents", "materials", "review", "source", "cover"}) {
            item.put(field, "");
        }
        return item.put("id", id).put("type", type).put("title", title).put("barcode", barcode);
    }

    /**
     * The library file sits below the app's files directory, in its own folder that a fresh test
     * sandbox does not have yet.
     */
    static File library() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "OROT-Collection/library.json");
    }

    static void store(int revision, JSONObject... items) throws Exception {
        // Files.write does not create missing folders, so without this the first store in a test
        // would fail.
        library().getParentFile().mkdirs();
        Files.write(library().toPath(), envelope(revision, items).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Format "orot-collection" at version 1 is what the activity accepts; SeeActivityTest shows a
     * version 2 envelope rejected with an error.
     */
    static String envelope(int revision, JSONObject... items) throws Exception {
        return new JSONObject().put("format", "orot-collection").put("version", 1).put("revision", revision)
                .put("items", new JSONArray(items)).toString();
    }

    static JSONObject stored() throws Exception {
        return new JSONObject(text(library()));
    }

    static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that other threads post back. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each turn, so one that already holds returns at once;
        // 500 turns of 20 ms give about ten seconds before the assertion fails.
        for (int turn = 0; turn < 500 && !condition.getAsBoolean(); turn++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Presses the latest dialog's positive button, whose click the looper delivers. */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        // Shares Start.texts, so the result lists visible TextView texts in layout order, with the
        // hint in brackets for an empty one.
        Start.texts(activity.findViewById(android.R.id.content), out);
        return out.toString();
    }

    /**
     * Depth-first in child order, returning the first match: the view must be of the given kind
     * and either be a TextView with exactly this text or have exactly this content description. It
     * returns null when nothing matches, so click then throws a NullPointerException and field
     * returns null.
     */
    static <T extends View> T find(View view, Class<T> kind, String text) {
        if (kind.isInstance(view) && (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(view.getContentDescription())))) {
            return kind.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), kind, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(Activity activity, String text) {
        find(activity.findViewById(android.R.id.content), Button.class, text).performClick();
    }

    static EditText field(Activity activity, String label) {
        return find(activity.findViewById(android.R.id.content), EditText.class, label);
    }

    static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 95 JPEG, so the bytes are a compressed picture rather than the raw pixels.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** A photo of a solid colour, of the given size. */
    static byte[] photo(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Fills every pixel with the one colour.
        bitmap.eraseColor(color);
        return jpeg(bitmap);
    }

    /** A picture of a real EAN-13 barcode, printed black on white. */
    static byte[] barcode(String code) throws Exception {
        // The bitmap takes its size from the matrix rather than from the requested 600 by 240, so
        // each module maps to one pixel whatever size the writer returns.
        BitMatrix matrix = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, 600, 240);
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        return jpeg(bitmap);
    }

    /** Writes bytes through the content URI, as a camera app writes its picture. */
    static void write(android.net.Uri uri, byte[] bytes) throws Exception {
        // Try-with-resources closes the stream, so the bytes are complete before the activity
        // reads the URI.
        try (OutputStream output = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri, "w")) {
            output.write(bytes);
        }
    }

    private Fixtures() {
    }
}
