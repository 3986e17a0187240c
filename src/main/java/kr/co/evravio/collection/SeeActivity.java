/*
 * Hosts a WebView whose pages come from bundled assets under a private https origin, with a
 * JavaScript bridge for reading and writing a JSON collection file, copying text, saving citation
 * files, opening a settings menu and fetching catalog pages from a fixed host list. Library writes
 * from the page pass through validate and save, which replaces the file in app storage and then
 * copies the same bytes to a user-chosen document when one is stored in preferences. Pickers and
 * document screens start with request codes, and onActivityResult routes each result: image picks
 * go to the pending WebView callback, folder and cloud choices set the mirror, and exports,
 * citations and imports write or merge files. Catalog fetches and exports run on a six-thread
 * pool, while load and save lock the activity so file access does not interleave.
 */
package kr.co.evravio.collection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.AtomicFile;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SeeActivity extends Activity {
    /**
     * Requests to this origin are answered from the app's assets by shouldInterceptRequest below.
     */
    private static final String ORIGIN = "https://orotsee.local";
    /**
     * 60 MiB (62,914,560 bytes), applied to page writes, reads of the stored file, imports and the
     * serialized document in save.
     */
    private static final int LIBRARY_LIMIT = 60 * 1024 * 1024;
    /**
     * 12 MiB cap on one catalog response body read by fetch.
     */
    private static final int CATALOG_LIMIT = 12 * 1024 * 1024;
    /**
     * Request codes for startActivityForResult; onActivityResult tells results apart by these
     * values, so each must be distinct.
     */
    private static final int CHOOSE_IMAGE = 41;
    private static final int CAPTURE_IMAGE = 42;
    private static final int CHOOSE_FOLDER = 43;
    private static final int EXPORT = 44;
    private static final int IMPORT = 45;
    private static final int CITATION = 46;
    private static final int CLOUD = 47;
    private static final int CSV = 48;
    private static final int PDF = 49;
    /**
     * fetch accepts only these hosts, compared after lowercasing, and checks every redirect target
     * against them again.
     */
    private static final Set<String> HOSTS = new HashSet<>(Arrays.asList(
            "musicbrainz.org", "api.discogs.com", "itunes.apple.com", "www.aladin.co.kr", "aladin.co.kr",
            "www.yes24.com", "m.yes24.com", "openlibrary.org", "www.googleapis.com", "www.yachew.com",
            "yachew.com", "bobbymcferrin.com", "www.bobbymcferrin.com", "www.lafeltrinelli.it"));
    /**
     * validate requires every item to carry each of these keys with a string value; a missing key
     * or a number in place of a string rejects the whole document.
     */
    private static final String[] FIELDS = {"id", "type", "title", "creator", "publisher", "year",
            "barcode", "contents", "materials", "review", "source", "cover"};
    /**
     * Shared by fetchCatalog and generateExport, and shut down in onDestroy.
     */
    private final ExecutorService catalog = Executors.newFixedThreadPool(6);
    private WebView web;
    private SharedPreferences prefs;
    /**
     * AtomicFile writes through startWrite and finishWrite, so a failed write ends in failWrite
     * and the previous library file stays in place.
     */
    private AtomicFile library;
    /**
     * The pending file-chooser callback from the WebView; at most one is held, and each one is
     * answered exactly once, with null when nothing was chosen.
     */
    private ValueCallback<Uri[]> imageCallback;
    /**
     * Citation text kept between exportCitation and the CITATION result, when it is written to the
     * chosen document.
     */
    private String citation;

    /**
     * Binds each export format to its extension, MIME type and request code; exportMenu picks a
     * constant by its menu position, so the declaration order must stay JSON, CSV, PDF to match
     * the labels.
     */
    enum Format {
        JSON("json", "application/json", EXPORT),
        CSV_FILE("csv", "text/csv", CSV),
        PDF_FILE("pdf", "application/pdf", PDF);

        final String extension;
        final String mime;
        final int request;

        Format(String extension, String mime, int request) {
            this.extension = extension;
            this.mime = mime;
            this.request = request;
        }
    }

    /**
     * An empty 404 answer used for every request outside the origin, for paths with "..", and for
     * missing assets.
     */
    private static WebResourceResponse denied() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /** 웹 화면에서 호출하는 자바스크립트 브릿지입니다. */
    public final class Native {
        /**
         * Runs on the WebView's bridge thread; returns the stored document as JSON text, or an
         * {"error": ...} object the page can test for.
         */
        @JavascriptInterface
        public String readLibrary() {
            try {
                return load().toString();
            } catch (Exception error) {
                return error(error);
            }
        }

        /**
         * The size check runs on the UTF-8 bytes before parsing; on success the reply is
         * {"warning": ""}, or carries the mirror message from save, and the stored revision is one
         * above the page's value (sent 5, stored 6).
         */
        @JavascriptInterface
        public String writeLibrary(String value) {
            try {
                byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                if (bytes.length > LIBRARY_LIMIT) throw new IOException("보관 파일이 60MB를 초과했습니다.");
                return new JSONObject().put("warning", save(validate(bytes))).toString();
            } catch (Exception error) {
                return error(error);
            }
        }

        /**
         * Text over 500,000 characters is dropped without notice; the clipboard is set on the UI
         * thread.
         */
        @JavascriptInterface
        public void copyText(String value) {
            if (value.length() > 500_000) return;
            runOnUiThread(() -> ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("OROTSEE", value)));
        }

        /**
         * Accepts only names like "book.ris" or "978-89-1234-567-8.bib" (1 to 30 digits, X, x or
         * hyphens, then .ris or .bib); "notes.bib" or an oversized value returns without opening
         * anything.
         */
        @JavascriptInterface
        public void exportCitation(String name, String value) {
            if (!name.matches("(?:book|[0-9Xx-]{1,30})\\.(?:ris|bib)") || value.length() > 500_000) return;
            runOnUiThread(() -> {
                // Stored on the UI thread before the save screen opens, so the CITATION branch of
                // onActivityResult can read it.
                citation = value;
                open(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("text/plain").addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_TITLE, name), CITATION);
            });
        }

        /**
         * Dialogs must be built on the UI thread, so the bridge call is posted there.
         */
        @JavascriptInterface
        public void settings() {
            runOnUiThread(SeeActivity.this::settings);
        }

        /**
         * The id is echoed back so the page can match each reply to its request; URLs over 5,000
         * characters are ignored with no reply.
         */
        @JavascriptInterface
        public void fetchCatalog(int id, String url, boolean noRedirect) {
            if (url.length() > 5_000) return;
            catalog.execute(() -> {
                String result;
                try {
                    result = fetch(url, noRedirect).toString();
                } catch (Exception error) {
                    result = error(error);
                }
                String finalResult = result;
                runOnUiThread(() -> {
                    // Once the activity is finishing or destroyed the WebView may already be gone,
                    // so the reply is dropped.
                    if (!isFinishing() && !isDestroyed()) {
                        // The result is spliced into the script as raw text; this works because
                        // fetch().toString() and error() both yield a JSON object literal and id
                        // is a plain int.
                        web.evaluateJavascript("window.orotseeFetchResult&&window.orotseeFetchResult(" + id + "," + finalResult + ")", null);
                    }
                });
            });
        }
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = getSharedPreferences("CollectionActivity", MODE_PRIVATE);
        File dir = new File(getFilesDir(), "OROT-Collection");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // The library lives at files/OROT-Collection/library.json in app-private storage.
        library = new AtomicFile(new File(dir, "library.json"));

        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        // Exposed as window.OrotNative to any page this WebView loads; the clients below keep
        // loaded pages and resources on the local origin.
        web.addJavascriptInterface(new Native(), "OrotNative");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Anything that is not https on orotsee.local, including outside scripts and
                // images, gets the empty 404.
                if (!"https".equals(uri.getScheme()) || !"orotsee.local".equals(uri.getHost())) {
                    return denied();
                }
                String path = uri.getPath();
                if (path == null || path.contains("..")) return denied();
                try {
                    // "/" maps to books.html; otherwise the leading slash is dropped, so
                    // "/css/app.css" opens asset "css/app.css".
                    String name = path.equals("/") ? "books.html" : path.substring(1);
                    // The content type comes from the extension only; .ts files are served as
                    // JavaScript and unknown extensions as octet-stream.
                    String type = name.endsWith(".ts") || name.endsWith(".js") ? "text/javascript"
                            : name.endsWith(".css") ? "text/css"
                            : name.endsWith(".html") ? "text/html"
                            : name.endsWith(".wasm") ? "application/wasm"
                            : name.endsWith(".png") ? "image/png" : "application/octet-stream";
                    // A charset is given only for text types; getAssets().open throws IOException
                    // for a missing asset, which the catch turns into a 404.
                    return new WebResourceResponse(type,
                            name.endsWith(".html") || type.startsWith("text/") ? "UTF-8" : null,
                            200, "OK", Collections.singletonMap("X-Content-Type-Options", "nosniff"),
                            getAssets().open(name));
                } catch (IOException error) {
                    return denied();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if ("https".equals(uri.getScheme()) && "orotsee.local".equals(uri.getHost())) {
                    String path = uri.getPath();
                    // Returning false lets the WebView load the page; only the four listed paths
                    // are allowed, and any other local path is blocked.
                    return !Arrays.asList("/", "/books.html", "/albums.html", "/library.html").contains(path);
                }
                // External https links in the main frame open in another app; other schemes and
                // subframe navigations are dropped by returning true.
                if (request.isForMainFrame() && "https".equals(uri.getScheme())) {
                    open(new Intent(Intent.ACTION_VIEW, uri), -1);
                }
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // An older callback still pending is answered with null before being replaced,
                // since each callback must get exactly one answer.
                if (imageCallback != null) imageCallback.onReceiveValue(null);
                imageCallback = callback;
                if (params.isCaptureEnabled()) {
                    // The file from CameraFile.photo is deleted before capture; the camera writes
                    // to CameraFile.URI, and the ClipData copy of the URI carries the read and
                    // write grants to the camera app.
                    CameraFile.photo(SeeActivity.this).delete();
                    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            .putExtra(MediaStore.EXTRA_OUTPUT, CameraFile.URI)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    camera.setClipData(ClipData.newRawUri("OROTSEE", CameraFile.URI));
                    try {
                        startActivityForResult(camera, CAPTURE_IMAGE);
                        return true;
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*")
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
                // If the picker cannot start, the callback is cleared and answered with null so
                // the page's file input does not wait forever.
                if (!open(pick, CHOOSE_IMAGE)) {
                    imageCallback = null;
                    callback.onReceiveValue(null);
                }
                return true;
            }
        });
        setContentView(web);
        // restoreState returns null when nothing was restored, in which case the start page is
        // loaded fresh.
        if (saved == null || web.restoreState(saved) == null) web.loadUrl(ORIGIN + "/books.html");
    }

    /**
     * A negative request starts the intent without a result; returns false after a toast when no
     * app can handle it.
     */
    private boolean open(Intent intent, int request) {
        try {
            if (request < 0) startActivity(intent);
            else startActivityForResult(intent, request);
            return true;
        } catch (ActivityNotFoundException error) {
            toast("연결할 앱이 없습니다.");
            return false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        // Saves the WebView's back history so onCreate can restore it after recreation.
        web.saveState(out);
        super.onSaveInstanceState(out);
    }

    @Override
    public void onBackPressed() {
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts running fetches and exports; the bridge is removed before the
        // WebView is destroyed.
        catalog.shutdownNow();
        if (web != null) {
            web.removeJavascriptInterface("OrotNative");
            web.destroy();
        }
        super.onDestroy();
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * A null stream becomes an IOException; the size is checked before each chunk is appended, so
     * a stream of exactly limit bytes passes and limit plus one fails; the input is closed by
     * try-with-resources.
     */
    private static byte[] read(InputStream input, int limit) throws IOException {
        if (input == null) throw new IOException("파일을 열 수 없습니다.");
        try (InputStream source = input;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = source.read(buffer)) != -1; ) {
                if (output.size() + count > limit) {
                    throw new IOException("파일 크기 제한을 초과했습니다.");
                }
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * Used when no library file exists yet; revision starts at 0, so the first save stores 1.
     */
    private JSONObject empty() throws JSONException {
        return new JSONObject().put("format", "orot-collection").put("version", 1)
                .put("revision", 0).put("items", new JSONArray());
    }

    /**
     * Accepts only format "orot-collection", version 1, and a revision of 0 or more (a missing
     * revision reads as -1 and fails); items must be an array of at most 20,000 objects.
     */
    private JSONObject validate(byte[] bytes) throws Exception {
        JSONObject document = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        if (!"orot-collection".equals(document.optString("format"))
                || document.optInt("version") != 1
                || document.optLong("revision", -1L) < 0) {
            throw new IOException("오롯샘 보관 파일 형식이 아닙니다.");
        }
        JSONArray items = document.getJSONArray("items");
        if (items.length() > 20_000) throw new IOException("소장품 수가 제한을 초과합니다.");
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            for (String field : FIELDS) {
                if (!(item.opt(field) instanceof String)) {
                    throw new IOException("항목 정보를 확인해 주세요.");
                }
            }
            // Each id must be non-empty and unique in the document, title must be non-blank after
            // trimming, and type must be "book" or "album"; two items with id "a" reject the whole
            // file.
            if (item.optString("id").isEmpty() || !ids.add(item.optString("id"))
                    || item.optString("title").trim().isEmpty()
                    || !Arrays.asList("book", "album").contains(item.optString("type"))) {
                throw new IOException("항목 정보를 확인해 주세요.");
            }
        }
        return document;
    }

    /**
     * A missing file (FileNotFoundException from openRead) yields an empty document; a corrupt or
     * invalid file throws to the caller.
     */
    private synchronized JSONObject load() throws Exception {
        try {
            return validate(read(library.openRead(), LIBRARY_LIMIT));
        } catch (FileNotFoundException absent) {
            return empty();
        }
    }

    /**
     * Mode "wt" truncates, so a shorter document leaves no tail of the old contents.
     */
    private void writeUri(Uri uri, byte[] bytes) throws IOException {
        try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
            if (output == null) throw new IOException("저장폴더에 쓸 수 없습니다.");
            output.write(bytes);
        }
    }

    /**
     * Increments revision on the caller's object, re-checks size, and replaces the main file
     * before touching the mirror; a failure there aborts the write and rethrows, leaving the old
     * file.
     */
    private synchronized String save(JSONObject document) throws Exception {
        document.put("revision", document.optLong("revision") + 1);
        byte[] bytes = document.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > LIBRARY_LIMIT) throw new IOException("보관 파일이 60MB를 초과했습니다.");
        FileOutputStream output = library.startWrite();
        try {
            output.write(bytes);
            library.finishWrite(output);
        } catch (IOException error) {
            library.failWrite(output);
            throw error;
        }
        // A mirror failure does not undo the local save; the method returns a warning in place of
        // the empty string.
        String mirror = prefs.getString("mirror", "");
        if (!mirror.isEmpty()) {
            try {
                writeUri(Uri.parse(mirror), bytes);
            } catch (IOException | SecurityException ignored) {
                return "기본 폴더에 저장했습니다. 지정 폴더를 다시 선택해 주세요.";
            }
        }
        return "";
    }

    /**
     * JSONObject.quote escapes the message, so the result is always a valid JSON object; a null
     * message becomes the generic Korean text.
     */
    private static String error(Exception error) {
        return "{\"error\":" + JSONObject.quote(
                error.getMessage() == null ? "작업을 완료하지 못했습니다." : error.getMessage()) + "}";
    }

    /** 허용된 호스트만 조회하며, 리다이렉트마다 주소를 다시 검사합니다. */
    private JSONObject fetch(String value, boolean noRedirect) throws Exception {
        URL url = new URL(value);
        // Allows four requests in all: the first plus three redirects; a fourth redirect ends the
        // loop and throws below.
        for (int redirects = 0; redirects < 4; redirects += 1) {
            // Checked at the top of each pass, so every redirect target must also be https, on an
            // allowed host, without user info, and on the default port or 443.
            if (!"https".equals(url.getProtocol())
                    || !HOSTS.contains(url.getHost().toLowerCase(Locale.ROOT))
                    || url.getUserInfo() != null
                    || (url.getPort() != -1 && url.getPort() != 443)) {
                throw new IOException("이 카탈로그는 앱에서 직접 조회할 수 없습니다.");
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Redirects are followed by hand so the loop can check each Location before connecting
            // to it.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(6_500);
            connection.setReadTimeout(9_000);
            connection.setRequestProperty("User-Agent", "OROTSEE/2.0 (https://www.collection.example/)");
            connection.setRequestProperty("Accept", "application/json, text/html;q=0.9, */*;q=0.5");
            try {
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    String location = connection.getHeaderField("Location");
                    if (noRedirect || location == null) throw new IOException("카탈로그 주소가 변경되었습니다.");
                    url = new URL(url, location);
                    continue;
                }
                // Error statuses still return their body with the status, so the page can inspect
                // a 404; a null stream gives an empty body.
                InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                String body = stream == null ? "" : new String(read(stream, CATALOG_LIMIT), StandardCharsets.UTF_8);
                return new JSONObject().put("status", status).put("body", body);
            } finally {
                // Runs on every path, including the redirect continue and thrown errors.
                connection.disconnect();
            }
        }
        throw new IOException("카탈로그 주소를 확인해 주세요.");
    }

    private void createDocument(Format format, int request) {
        // The suggested name is "OROTSEE-소장품." plus the extension, e.g. OROTSEE-소장품.csv.
        open(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType(format.mime).addCategory(Intent.CATEGORY_OPENABLE)
                .addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                .putExtra(Intent.EXTRA_TITLE, "OROTSEE-소장품." + format.extension), request);
    }

    private void settings() {
        List<String> choices = new ArrayList<>(Arrays.asList(
                "저장폴더 선택", "클라우드 백업 위치 지정", "내보내기 또는 공유", "보관 파일 가져오기"));
        // The fifth entry appears only while a mirror is set; its index 4 reaches the final else,
        // which clears both folder and mirror.
        if (!prefs.getString("mirror", "").isEmpty()) {
            choices.add("기본 폴더만 사용");
        }
        new AlertDialog.Builder(this).setTitle("저장폴더와 내보내기")
                .setItems(choices.toArray(new String[0]), (dialog, item) -> {
                    if (item == 0) {
                        open(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                                .addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION), CHOOSE_FOLDER);
                    } else if (item == 1) {
                        new AlertDialog.Builder(this).setTitle("클라우드 백업")
                                .setMessage("파일 선택기에서 사용 중인 클라우드 서비스를 선택하세요. 해당 서비스가 지속 쓰기 권한을 제공하면 이후 저장할 때 같은 보관 파일을 갱신합니다.")
                                .setNegativeButton("취소", null)
                                .setPositiveButton("위치 선택", (confirm, ignored) -> createDocument(Format.JSON, CLOUD)).show();
                    } else if (item == 2) {
                        exportMenu();
                    } else if (item == 3) {
                        open(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                                .addCategory(Intent.CATEGORY_OPENABLE), IMPORT);
                    } else {
                        prefs.edit().remove("folder").remove("mirror").apply();
                        toast("기본 폴더만 사용합니다.");
                    }
                }).setNegativeButton("닫기", null).show();
    }

    private void exportMenu() {
        new AlertDialog.Builder(this).setTitle("내보낼 형식")
                .setItems(new String[]{"JSON · 복원용 전체 보관 파일", "CSV · Excel에서 열기", "PDF · 표지와 기록"},
                        (dialog, item) -> {
                    // Menu position indexes Format.values(): 0 is JSON, 1 CSV, 2 PDF.
                    Format format = Format.values()[item];
                            new AlertDialog.Builder(this).setTitle("파일 내보내기")
                                    .setItems(new String[]{"기기 또는 클라우드에 저장", "다른 앱으로 공유"},
                                            (confirm, choice) -> {
                                        // Saving goes through a document screen whose result
                                        // reaches generateExport with a URI; sharing calls it
                                        // directly with null.
                                        if (choice == 0) createDocument(format, format.request);
                                        else generateExport(format, null);
                                    }).setNegativeButton("취소", null).show();
                }).setNegativeButton("취소", null).show();
    }

    private void writeExport(Format format, JSONObject document, OutputStream output) throws Exception {
        // openOutputStream can return null, which is turned into an IOException here.
        if (output == null) throw new IOException("파일을 쓸 수 없습니다.");
        JSONArray items = document.getJSONArray("items");
        // CSV and PDF receive only the items array; JSON writes the whole document, including
        // format and revision, so it can be imported again.
        if (format == Format.CSV_FILE) CollectionExport.csv(items, output);
        else if (format == Format.PDF_FILE) CollectionExport.pdf(items, output);
        else {
            output.write(document.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void generateExport(Format format, Uri uri) {
        toast("파일을 준비하고 있습니다.");
        // Runs on the pool; load takes the activity lock, so an export reads a whole saved
        // document and not one half written.
        catalog.execute(() -> {
            File temp = null;
            try {
                JSONObject document = load();
                // With a target URI the export is written there and the method ends; with none it
                // is written to a temp file and shared.
                if (uri != null) {
                    try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                        writeExport(format, document, output);
                    }
                    runOnUiThread(() -> toast("파일을 저장했습니다."));
                    return;
                }
                File directory = ExportFile.directory(this);
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IOException("공유 폴더를 만들 수 없습니다.");
                }
                File[] old = directory.listFiles();
                if (old != null) {
                    for (File file : old) {
                        // Files last modified over 24 hours ago (86,400,000 ms) are deleted before
                        // each new share file is made.
                        if (file.lastModified() < System.currentTimeMillis() - 86_400_000L) {
                            file.delete();
                        }
                    }
                }
                // A random UUID in the name keeps concurrent exports from writing the same file.
                temp = new File(directory, "OROTSEE-" + UUID.randomUUID() + "." + format.extension);
                try (FileOutputStream output = new FileOutputStream(temp)) {
                    writeExport(format, document, output);
                }
                Uri shared = ExportFile.uri(temp);
                runOnUiThread(() -> {
                    Intent send = new Intent(Intent.ACTION_SEND).setType(format.mime)
                            .putExtra(Intent.EXTRA_STREAM, shared)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // The ClipData copy carries the read grant on the stream URI to the app picked
                    // in the chooser.
                    send.setClipData(ClipData.newRawUri("OROTSEE 소장품", shared));
                    open(Intent.createChooser(send, "OROTSEE 파일 공유"), -1);
                });
            } catch (Exception error) {
                // A failed export deletes its partial temp file before reporting.
                if (temp != null) temp.delete();
                runOnUiThread(() -> toast("파일을 내보내지 못했습니다. 저장공간 또는 서비스 권한을 확인해 주세요."));
            }
        });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent intent) {
        super.onActivityResult(request, result, intent);
        // Image results are handled first and return early, so a cancelled pick still answers the
        // callback with null.
        if (request == CHOOSE_IMAGE || request == CAPTURE_IMAGE) {
            ValueCallback<Uri[]> callback = imageCallback;
            imageCallback = null;
            if (callback != null) {
                if (result != RESULT_OK) callback.onReceiveValue(null);
                else if (request == CAPTURE_IMAGE) {
                    // The capture result gives back the fixed CameraFile.URI the camera was told
                    // to write to.
                    callback.onReceiveValue(new Uri[]{CameraFile.URI});
                } else {
                    callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, intent));
                }
            }
            return;
        }
        // Every other request needs RESULT_OK and a data URI; otherwise nothing happens.
        if (result != RESULT_OK || intent == null || intent.getData() == null) return;
        Uri uri = intent.getData();
        try {
            if (request == CHOOSE_FOLDER) {
                // Persists only the read and write flags the picker actually granted.
                getContentResolver().takePersistableUriPermission(uri, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Creates a new timestamped JSON file in the chosen tree, writes the current
                // library into it, and stores its URI as the mirror that save updates.
                String tree = DocumentsContract.getTreeDocumentId(uri);
                Uri parent = DocumentsContract.buildDocumentUriUsingTree(uri, tree);
                Uri mirror = DocumentsContract.createDocument(getContentResolver(), parent, "application/json",
                        "OROTSEE-" + System.currentTimeMillis() + ".json");
                if (mirror == null) throw new IOException("보관 파일을 만들 수 없습니다.");
                writeUri(mirror, load().toString().getBytes(StandardCharsets.UTF_8));
                prefs.edit().putString("folder", tree).putString("mirror", mirror.toString()).apply();
                toast("지정 폴더에 보관 파일을 만들었습니다.");
            } else if (request == CLOUD) {
                // The file is written first; it becomes the mirror only if write access was
                // granted and could be persisted, otherwise it stays a one-time copy.
                writeUri(uri, load().toString().getBytes(StandardCharsets.UTF_8));
                int access = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                try {
                    if ((access & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == 0) throw new SecurityException();
                    getContentResolver().takePersistableUriPermission(uri, access);
                    prefs.edit().putString("folder", "클라우드 백업 파일")
                            .putString("mirror", uri.toString()).apply();
                    toast("백업 위치를 저장했습니다. 자료를 저장할 때 백업 파일을 갱신합니다.");
                } catch (SecurityException ignored) {
                    toast("보관 파일을 저장했습니다. 이 서비스는 자동 갱신 권한을 제공하지 않습니다.");
                }
            } else if (request == EXPORT || request == CSV || request == PDF) {
                // Maps the request code back to its format; EXPORT means JSON.
                generateExport(request == CSV ? Format.CSV_FILE : request == PDF ? Format.PDF_FILE : Format.JSON, uri);
            } else if (request == CITATION && citation != null) {
                // Citation text is cleared once written, so a second result for the same code
                // writes nothing.
                writeUri(uri, citation.getBytes(StandardCharsets.UTF_8));
                citation = null;
                toast("참고문헌 파일을 저장했습니다.");
            } else if (request == IMPORT) {
                // The import is fully validated before the lock is taken, so an invalid file
                // changes nothing.
                JSONObject incoming = validate(read(getContentResolver().openInputStream(uri), LIBRARY_LIMIT));
                // The lock spans the load, the merge and the save, so a page write from the bridge
                // thread can't fall between them and be overwritten.
                synchronized (this) {
                    JSONObject current;
                    try {
                        // If the current library cannot be loaded, the merge starts from an empty
                        // document; load and save take the same monitor, which Java lets this
                        // thread re-enter.
                        current = load();
                    } catch (Exception ignored) {
                        current = empty();
                    }
                    JSONArray items = current.getJSONArray("items");
                    JSONArray incomingItems = incoming.getJSONArray("items");
                    Set<String> ids = new HashSet<>();
                    for (int i = 0; i < items.length(); i++) {
                        ids.add(items.getJSONObject(i).getString("id"));
                    }
                    int added = 0;
                    // Existing ids win: current {a, b} plus incoming {b, c} adds only c, so added
                    // is 1.
                    for (int i = 0; i < incomingItems.length(); i++) {
                        JSONObject item = incomingItems.getJSONObject(i);
                        if (ids.add(item.getString("id"))) {
                            items.put(item);
                            added += 1;
                        }
                    }
                    // Checked after merging, so 15,000 current plus 6,000 new items gives 21,000
                    // and throws before anything is saved.
                    if (items.length() > 20_000) throw new IOException("소장품 수가 제한을 초과합니다.");
                    String warning = save(current);
                    // The page is told through this event to reload the library it holds.
                    web.evaluateJavascript("document.dispatchEvent(new Event('orotsee-library-change'))", null);
                    toast(warning.isEmpty() ? added + "개 항목을 가져왔습니다." : warning);
                }
            }
        } catch (Exception error) {
            // Any failure in these branches reaches the user only as a toast with its message.
            toast(error.getMessage() == null ? "작업을 완료하지 못했습니다." : error.getMessage());
        }
    }
}
