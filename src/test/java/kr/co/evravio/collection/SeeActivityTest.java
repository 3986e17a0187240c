/*
 * Tests SeeActivity, which shows bundled pages in a WebView and exposes a JavaScript bridge
 * registered as "OrotNative". Each test calls start, then calls bridge methods directly as a page
 * would, runs the main looper, and answers any activity started for a result through answer.
 * Assertions check the library file seeded and read through Fixtures, the "mirror" entry of the
 * "CollectionActivity" preferences, toasts, the clipboard and the last JavaScript the activity
 * evaluated in the WebView. The settings helper picks list items by index; the tests tie index 0
 * to choosing a folder, 1 to a backup file, 2 to export, 3 to import and 4 to returning to the
 * default folder.
 */
package kr.co.evravio.collection;

import static kr.co.evravio.collection.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.DeviceStorage;

@RunWith(RobolectricTestRunner.class)
public class SeeActivityTest {
    /**
     * Set by start; each test must call start before using these three fields.
     */
    private SeeActivity activity;
    private WebView web;
    private SeeActivity.Native bridge;

    private void start() {
        // Launches through the manifest's launcher entry, so the activity gets the same intent as
        // from the home screen; setup runs it up to resumed.
        activity = Robolectric.buildActivity(SeeActivity.class, Start.launcher("SeeActivity")).setup().get();
        // Relies on the WebView being the first child of the content view.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (SeeActivity.Native) shadowOf(web).getJavascriptInterface("OrotNative");
    }

    /** Opens the settings dialog from the page, then picks the items of the dialogs that follow. */
    private void settings(int... items) {
        // Showing the dialog is posted work, so the looper is idled before the first item is
        // clicked. Each later index picks an item in whichever dialog is newest, e.g. settings(2,
        // 1, 0) picks export, then CSV, then save.
        bridge.settings();
        idle();
        for (int item : items) {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
            idle();
        }
    }

    private String mirror() {
        // Reads the preference holding the backup location; an empty string means none is set, as
        // the test checks after item 4.
        return activity.getSharedPreferences("CollectionActivity", Context.MODE_PRIVATE).getString("mirror", "");
    }

    private Intent answer(String action, Intent data) {
        // Takes the next activity started for a result, checks its action, delivers RESULT_OK with
        // the given data, and returns the started intent so a test can check its extras such as
        // EXTRA_TITLE.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        return started.intent;
    }

    private static String read(Uri uri) throws Exception {
        // Goes through the content resolver, so both file: and content: URIs can be read.
        try (InputStream input = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** What the page's window.orotseeFetchResult gets for the fetch with this id. */
    private JSONObject fetched(int id, String url) throws Exception {
        // The result arrives by the activity evaluating a script that calls
        // window.orotseeFetchResult(id,json), posted back from other work, hence await. The prefix
        // includes the id and comma, so another fetch's result, e.g. id 12 when waiting for 1,
        // never matches; the JSON is what lies between the prefix and the closing parenthesis.
        bridge.fetchCatalog(id, url, false);
        String prefix = "window.orotseeFetchResult&&window.orotseeFetchResult(" + id + ",";
        await(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).startsWith(prefix));
        String script = shadowOf(web).getLastEvaluatedJavascript();
        return new JSONObject(script.substring(prefix.length(), script.length() - 1));
    }

    @Test
    public void startServesTheBundledPagesAndKeepsNavigationToThem() throws Exception {
        start();
        // The first page loaded is books.html on the local host, served with 200 as text/html.
        assertTrue(Start.served(web).startsWith("https://orotsee.local/books.html\n200 text/html\n"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Each bundled page is served from the app and left to the WebView to load.
        for (String page : new String[]{"/", "/books.html", "/albums.html", "/library.html"}) {
            assertEquals(200, client.shouldInterceptRequest(web, Start.request("https://orotsee.local" + page)).getStatusCode());
            assertFalse(client.shouldOverrideUrlLoading(web, Start.request("https://orotsee.local" + page)));
        }
        // Unknown paths on the local host and the same path on any other host both get 404, so
        // only the local host is served.
        assertEquals(404, client.shouldInterceptRequest(web, Start.request("https://orotsee.local/missing.html")).getStatusCode());
        assertEquals(404, client.shouldInterceptRequest(web, Start.request("https://example.com/books.html")).getStatusCode());
        // orot.js and plain-http links are both refused as navigation, and neither opens another
        // app.
        assertTrue(client.shouldOverrideUrlLoading(web, Start.request("https://orotsee.local/orot.js")));
        assertTrue(client.shouldOverrideUrlLoading(web, Start.request("http://openlibrary.org/")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // An https catalogue link is refused in the WebView but handed on as ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(web, Start.request("https://openlibrary.org/books/OL2001M")));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void pagesReadAndWriteTheLibraryThroughTheBridge() throws Exception {
        start();
        assertEquals(0, new JSONObject(bridge.readLibrary()).getJSONArray("items").length());
        // Success returns an empty "warning"; the stored revision becomes 1 from the 0 sent, so
        // each write advances the revision it is given.
        assertEquals("", new JSONObject(bridge.writeLibrary(envelope(0, item("b1", "book", "바람의 지도", "")))).getString("warning"));
        assertEquals(1, stored().getInt("revision"));
        assertEquals("바람의 지도", new JSONObject(bridge.readLibrary()).getJSONArray("items").getJSONObject(0).getString("title"));
        // A blank title and an envelope of version 2 are both refused with an error, and the
        // revision staying at 1 shows a refused write leaves the file alone.
        assertEquals("항목 정보를 확인해 주세요.", new JSONObject(bridge.writeLibrary(envelope(1, item("b1", "book", " ", ""))))
                .getString("error"));
        assertEquals("오롯샘 보관 파일 형식이 아닙니다.", new JSONObject(bridge.writeLibrary("{\"format\":\"orot-collection\",\"version\":2,"
                + "\"revision\":1,\"items\":[]}")).getString("error"));
        assertEquals(1, stored().getInt("revision"));
        // Points the mirror at a document that cannot be opened; the write still lands in the
        // default folder, revision 2, with a warning to pick the folder again.
        activity.getSharedPreferences("CollectionActivity", Context.MODE_PRIVATE).edit()
                .putString("mirror", "content://" + DeviceStorage.AUTHORITY + "/document/gone.json").apply();
        assertEquals("기본 폴더에 저장했습니다. 지정 폴더를 다시 선택해 주세요.",
                new JSONObject(bridge.writeLibrary(stored().toString())).getString("warning"));
        assertEquals(2, stored().getInt("revision"));
    }

    @Test
    public void fetchCatalogHandsThePageTheStatusAndBodyOrAnError() throws Exception {
        start();
        // Distinct ids keep each await tied to its own result; a host not allowed gives an "error"
        // field instead of a status.
        JSONObject found = fetched(1, "https://openlibrary.org/isbn/9788954612074.json");
        assertEquals(200, found.getInt("status"));
        assertEquals("바람의 지도", new JSONObject(found.getString("body")).getString("title"));
        assertEquals(404, fetched(2, "https://openlibrary.org/isbn/9780000000019.json").getInt("status"));
        assertEquals("이 카탈로그는 앱에서 직접 조회할 수 없습니다.", fetched(3, "https://example.com/isbn.json").getString("error"));
    }

    @Test
    public void citationsAreCopiedAndSavedUnderTheNamesAccepted() throws Exception {
        start();
        bridge.copyText("TY  - BOOK\nTI  - 바람의 지도\nER  - ");
        idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("TY  - BOOK\nTI  - 바람의 지도\nER  - ", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // A file name containing ".." starts no document creation at all, while an accepted name
        // is offered as the title of the new document and the text is written to the URI returned.
        bridge.exportCitation("../book.ris", "TY  - BOOK");
        idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        bridge.exportCitation("9788954612074.bib", "@book{b1, title={바람의 지도}}");
        idle();
        File saved = File.createTempFile("citation", ".bib");
        Intent create = answer(Intent.ACTION_CREATE_DOCUMENT, new Intent().setData(Uri.fromFile(saved)));
        assertEquals("9788954612074.bib", create.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("@book{b1, title={바람의 지도}}", text(saved));
    }

    @Test
    public void settingsChooseAFolderOrACloudFileThenTheDefaultFolderAgain() throws Exception {
        // The provider must be registered before the folder's tree URI can be resolved, and the
        // library is seeded at revision 4 before launch.
        Uri tree = DeviceStorage.register();
        store(4, item("b1", "book", "바람의 지도", ""));
        start();
        settings(0);
        answer(Intent.ACTION_OPEN_DOCUMENT_TREE, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        Uri mirror = Uri.parse(mirror());
        // Choosing a folder creates an OROTSEE-<digits>.json document inside it and copies the
        // current library there at once, revision 4.
        assertTrue(DocumentsContract.getDocumentId(mirror).matches("Documents/OROTSEE-[0-9]+\\.json"));
        assertEquals(4, new JSONObject(read(mirror)).getInt("revision"));
        // Writing the revision-4 library advances it to 5, and the mirror follows.
        bridge.writeLibrary(stored().toString());
        assertEquals(5, new JSONObject(read(mirror)).getInt("revision"));

        File cloud = File.createTempFile("cloud", ".json");
        // Choosing a backup file asks for confirmation before the create-document request; after
        // that, the next write puts revision 6 into that file.
        settings(1);
        confirm();
        answer(Intent.ACTION_CREATE_DOCUMENT, new Intent().setData(Uri.fromFile(cloud)).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals("백업 위치를 저장했습니다. 자료를 저장할 때 백업 파일을 갱신합니다.", ShadowToast.getTextOfLatestToast());
        bridge.writeLibrary(stored().toString());
        assertEquals(6, new JSONObject(text(cloud)).getInt("revision"));

        // Returning to the default folder clears the preference, and the backup file stays at
        // revision 6 after a further write.
        settings(4);
        assertEquals("", mirror());
        bridge.writeLibrary(stored().toString());
        assertEquals(6, new JSONObject(text(cloud)).getInt("revision"));
    }

    @Test
    public void exportsAreSavedOrSharedInEachFormatAndImportsMerge() throws Exception {
        store(2, item("b1", "book", "바람의 지도", "9788954612074"), item("a1", "album", "밤의 창문", "8801274503127"));
        start();
        // Expected starts per format index: the stored JSON text itself, CSV beginning with a
        // byte-order mark and its header, and a PDF header.
        String[] starts = {stored().toString(), "\uFEFFid,type,title", "%PDF-1.4"};
        for (int format = 0; format < 3; format++) {
            settings(2, format, 1);
            // The share request shows up only after the export work posts back, so this waits for
            // it; the started intent wraps the ACTION_SEND intent in EXTRA_INTENT.
            await(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertTrue(read(send.getParcelableExtra(Intent.EXTRA_STREAM)).startsWith(starts[format]));
        }
        File saved = File.createTempFile("export", ".csv");
        settings(2, 1, 0);
        // Saving offers "OROTSEE-소장품.csv" as the name, and the toast appears only once the file is
        // written, hence the await before reading it.
        assertEquals("OROTSEE-소장품.csv", answer(Intent.ACTION_CREATE_DOCUMENT, new Intent().setData(Uri.fromFile(saved)))
                .getStringExtra(Intent.EXTRA_TITLE));
        await(() -> "파일을 저장했습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(text(saved).contains("b1,book,바람의 지도"));

        // The imported file holds b1 with another title and a new b9: one item counts as imported,
        // b1 keeps its stored title, b9 is appended after b1 and a1, and the revision goes from 2
        // to 3 regardless of the file's 8. The page is told through an "orotsee-library-change"
        // script.
        Files.write(saved.toPath(), envelope(8, item("b1", "book", "다른 책", ""), item("b9", "book", "새 책", ""))
                .getBytes(StandardCharsets.UTF_8));
        settings(3);
        answer(Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(Uri.fromFile(saved)));
        assertEquals("1개 항목을 가져왔습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("바람의 지도", stored().getJSONArray("items").getJSONObject(0).getString("title"));
        assertEquals("b9", stored().getJSONArray("items").getJSONObject(2).getString("id"));
        assertEquals(3, stored().getInt("revision"));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("orotsee-library-change"));

        // With the 3 stored items, 19,998 more would make 20,001; the whole import is refused and
        // the library keeps its 3 items.
        JSONObject[] many = new JSONObject[19_998];
        for (int i = 0; i < many.length; i++) many[i] = item("n" + i, "book", "책", "");
        Files.write(saved.toPath(), envelope(1, many).getBytes(StandardCharsets.UTF_8));
        settings(3);
        answer(Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(Uri.fromFile(saved)));
        assertEquals("소장품 수가 제한을 초과합니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, stored().getJSONArray("items").length());
    }

    @Test
    public void aCaptureInputGetsTheCameraPictureAndAPlainOneOpensThePicker() throws Exception {
        start();
        // Holds whatever the page's callback last received, so a later null proves the callback
        // was called with null.
        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        ValueCallback<Uri[]> callback = chosen::set;
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // A capture input starts the camera with CameraFile.URI as output; the test writes the
        // picture there as a camera app would, then answers with no data, and the page receives
        // just that URI, holding the same bytes as image/jpeg.
        chrome.onShowFileChooser(web, callback, new Params(true));
        byte[] picture = photo(64, 48, Color.BLUE);
        Intent camera = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(CameraFile.URI, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        write(CameraFile.URI, picture);
        answer(MediaStore.ACTION_IMAGE_CAPTURE, null);
        assertArrayEquals(new Uri[]{CameraFile.URI}, chosen.get());
        try (InputStream input = activity.getContentResolver().openInputStream(chosen.get()[0])) {
            assertArrayEquals(picture, input.readAllBytes());
        }
        assertEquals("image/jpeg", activity.getContentResolver().getType(CameraFile.URI));

        chrome.onShowFileChooser(web, callback, new Params(false));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("image/*", pick.getType());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(chosen.get());
    }

    /** What a page's image input asks of the chooser. */
    private static final class Params extends WebChromeClient.FileChooserParams {
        private final boolean capture;

        Params(boolean capture) {
            this.capture = capture;
        }

        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return capture; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    }
}
