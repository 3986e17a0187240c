/*
 * Runs a single-screen Android app that keeps a local catalogue of books and music albums,
 * building every page in code instead of from layouts. The whole collection lives in the items
 * array, loaded at startup from an AtomicFile-backed JSON envelope in the app's files directory.
 * Every change (save, delete, import) goes through persist, which writes the file and, if one is
 * set, a copy in a user-chosen folder. Cover photos and barcode images come back from camera and
 * picker intents in onActivityResult. Catalogue lookups run on a worker thread through
 * backgroundTask, with the shared busy flag blocking every button until the result returns to the
 * UI thread.
 */
package kr.co.evravio.collection;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AtomicFile;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CollectionActivity extends Activity {
  /**
   * Keys every stored item must carry as a String; parse rejects any item missing one, and an item
   * built by save always has all twelve: the nine editor fields plus id, type and cover.
   */
  private static final String[] FIELDS = {"id","type","title","creator","publisher","year","barcode","contents","materials","review","source","cover"};
  private static final int PAPER = 0xfff8f6ef, INK = 0xff172d26, LINE = 0xffd5ded3, GREEN = 0xff244638;
  /**
   * Byte cap of 60 × 1024 × 1024 = 62,914,560, applied both to every stream read and to the
   * serialised library before writing.
   */
  private static final int LIMIT = 60 * 1024 * 1024;
  /**
   * Request codes passed to startActivityForResult, so onActivityResult can tell which picker or
   * camera call returned.
   */
  private static final int CAPTURE_COVER = 1, PICK_COVER = 2, CAPTURE_CODE = 3, PICK_CODE = 4, FOLDER = 5, EXPORT = 6, IMPORT = 7;

  /**
   * Either "book" or "album"; selects which items the list shows, the labels used, and the barcode
   * rule applied by valid.
   */
  private String type = "book";
  private boolean editing;
  private LinearLayout body, list;
  private TextView status;
  private ImageView preview;
  /**
   * Editor inputs keyed by the JSON field name; insertion order follows the form, and save and the
   * draft both read every entry.
   */
  private final Map<String, EditText> fields = new LinkedHashMap<>();
  private JSONArray items = new JSONArray();
  /**
   * An empty draftId means the editor is creating a new item. cover holds the Base64 JPEG for the
   * item being edited and is copied into the item only when it is saved.
   */
  private String draftId = "", cover = "", query = "";
  /**
   * Survives page rebuilds, so a result set before calling home or settings appears in the new
   * status label.
   */
  private String message = "";
  /**
   * Count of successful persists; every write stores revision + 1.
   */
  private int revision;
  /**
   * ready is false while the stored library could not be read, which blocks new entries and
   * export. busy is true while a catalogue task runs.
   */
  private boolean ready = true, busy;

  /**
   * Loads the library before any page is built. If a previous instance was editing, it reopens the
   * editor from the saved draft instead of the list.
   */
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow().setStatusBarColor(PAPER);
    getWindow().setNavigationBarColor(PAPER);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(true);
    try {
      File dir = new File(getFilesDir(), "OROT-Collection");
      if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("기본 저장폴더를 만들 수 없습니다.");
      File file = new File(dir, "library.json");
      // With no file yet, items stays empty and revision 0, so the first save writes revision 1.
      if (file.exists()) {
        JSONObject data = parse(read(new AtomicFile(file).openRead()));
        items = data.getJSONArray("items");
        revision = data.optInt("revision");
      }
    } catch (Exception error) {
      // The library is left empty instead of crashing. Importing a valid backup runs persist,
      // which sets ready back to true.
      ready = false;
      message = "기본 보관 파일을 읽을 수 없습니다. 백업 파일을 가져오세요.";
    }
    if (state != null) {
      type = state.getString("type", "book");
      editing = state.getBoolean("editing");
      draftId = state.getString("draftId", "");
      query = state.getString("query", "");
      // The draft file is written only by onSaveInstanceState. If it is missing or unreadable,
      // editing is cleared and the list is shown.
      if (editing) try {
        JSONObject draft = new JSONObject(new String(read(openFileInput("draft.json")), StandardCharsets.UTF_8));
        cover = draft.optString("cover");
        editor(draft);
        return;
      } catch (Exception ignored) { editing = false; }
    }
    home();
  }

  /**
   * Bundle values cover the navigation state. The unsaved form text and the cover image go to a
   * private file instead, because the cover can be a large Base64 string.
   */
  @Override protected void onSaveInstanceState(Bundle state) {
    state.putString("type", type);
    state.putBoolean("editing", editing);
    state.putString("draftId", draftId);
    state.putString("query", query);
    if (editing) try (FileOutputStream output = openFileOutput("draft.json", MODE_PRIVATE)) {
      JSONObject draft = new JSONObject();
      for (Map.Entry<String, EditText> field : fields.entrySet()) draft.put(field.getKey(), field.getValue().getText().toString());
      draft.put("cover", cover);
      output.write(draft.toString().getBytes(StandardCharsets.UTF_8));
    } catch (Exception ignored) {}
    super.onSaveInstanceState(state);
  }

  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  private String kind() { return type.equals("book") ? "도서" : "음반"; }
  private LinearLayout column() { LinearLayout out = new LinearLayout(this); out.setOrientation(LinearLayout.VERTICAL); return out; }
  private TextView label(String text, int size, boolean bold) { TextView out = new TextView(this); out.setText(text); out.setTextSize(size); out.setTextColor(INK); if (bold) out.setTypeface(null, Typeface.BOLD); out.setPadding(0, dp(5), 0, dp(5)); return out; }
  private GradientDrawable background(int color) { GradientDrawable out = new GradientDrawable(); out.setColor(color); out.setCornerRadius(dp(9)); out.setStroke(dp(1), LINE); return out; }

  /**
   * Replaces the whole content view with a fresh scroll container. Every page method starts here
   * and then adds its views to body.
   */
  private void page() {
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(PAPER);
    body = column();
    body.setPadding(dp(19), dp(16), dp(19), dp(32));
    scroll.addView(body);
    setContentView(scroll);
  }

  /**
   * Adds the new row to body straight away, so callers only fill it with buttons.
   */
  private LinearLayout row() { LinearLayout out = new LinearLayout(this); out.setOrientation(LinearLayout.HORIZONTAL); body.addView(out); return out; }
  private void action(LinearLayout parent, String labelText, boolean primary, Runnable task) {
    Button button = new Button(this);
    button.setText(labelText);
    button.setAllCaps(false);
    button.setTextSize(14);
    button.setMinHeight(dp(48));
    button.setTextColor(primary ? 0xffffffff : INK);
    button.setBackground(background(primary ? GREEN : 0xfffffdfa));
    button.setPadding(dp(12), dp(7), dp(12), dp(7));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, dp(5), dp(6), dp(5));
    parent.addView(button, params);
    // Clicks are ignored while busy, so no navigation or save can run while a background lookup is
    // still pending.
    button.setOnClickListener(view -> { if (!busy) task.run(); });
  }

  /**
   * Stores the text even when no status label is on screen, so the next page shows it.
   */
  private void feedback(String text) { message = text; if (status != null) status.setText(text); }
  private void fail(Exception error) { feedback(error.getMessage() == null ? "작업을 완료하지 못했습니다." : error.getMessage()); }

  /**
   * Builds the list page for the current type. Leaving the editor here clears editing, so a later
   * camera or picker result is ignored.
   */
  private void home() {
    editing = false;
    page();
    body.addView(label("OROT", 18, true));
    body.addView(label("음반도서관리 앱", 32, true));
    body.addView(label("책과 음반을 이 기기에 보관합니다.", 15, false));
    LinearLayout tabs = row();
    // Switching type clears the search, because the old query would filter the other kind of item.
    action(tabs, "도서", type.equals("book"), () -> { type = "book"; query = ""; home(); });
    action(tabs, "음반", type.equals("album"), () -> { type = "album"; query = ""; home(); });
    action(tabs, "저장폴더", false, this::settings);
    // Nothing opens while the library failed to load, so a new entry cannot overwrite the
    // unreadable file.
    action(body, kind() + " 등록", true, () -> { if (ready) open(new JSONObject()); });
    EditText search = new EditText(this);
    search.setSingleLine(true);
    // The text is set before the watcher is added, so restoring the query does not call renderList
    // before list exists.
    search.setText(query);
    search.setHint("제목, 저자·아티스트, 바코드");
    search.setContentDescription("소장품 목록 검색");
    body.addView(search);
    status = label(message, 14, false);
    body.addView(status);
    list = column();
    body.addView(list);
    search.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence text, int start, int before, int count) { query = text.toString(); renderList(); }
      @Override public void afterTextChanged(Editable text) {}
    });
    renderList();
  }

  /**
   * Rebuilds the cards on each call, including every keystroke in the search box. Items of the
   * other type are skipped, and the query is matched as a lowercase substring of title, creator,
   * publisher and barcode. An empty or blank query matches every item of the type.
   */
  private void renderList() {
    list.removeAllViews();
    int count = 0;
    for (int index = 0; index < items.length(); index++) {
      JSONObject item = items.optJSONObject(index);
      if (item == null || !type.equals(item.optString("type"))) continue;
      String haystack = (item.optString("title") + " " + item.optString("creator") + " " + item.optString("publisher") + " " + item.optString("barcode")).toLowerCase(Locale.ROOT);
      if (!haystack.contains(query.trim().toLowerCase(Locale.ROOT))) continue;
      count++;
      LinearLayout card = new LinearLayout(this);
      card.setGravity(Gravity.CENTER_VERTICAL);
      card.setPadding(dp(9), dp(7), dp(9), dp(7));
      card.setBackground(background(0xfffffdfa));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      params.bottomMargin = dp(8);
      list.addView(card, params);
      ImageView thumb = new ImageView(this);
      card.addView(thumb, new LinearLayout.LayoutParams(dp(52), dp(64)));
      // Sample size 4 decodes the cover at a quarter of its width and height, which is enough for
      // the 52×64 dp thumbnail.
      Bitmap image = decodeCover(item.optString("cover"), 4);
      if (image != null) thumb.setImageBitmap(image);
      LinearLayout texts = column();
      texts.setPadding(dp(10), 0, 0, 0);
      card.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      texts.addView(label(item.optString("title"), 17, true));
      texts.addView(label(item.optString("creator"), 14, false));
      card.setContentDescription(item.optString("title") + " 상세 및 수정");
      card.setOnClickListener(view -> { if (!busy) open(item); });
    }
    // The count line is always added after the cards, showing either the number shown or an
    // empty-list message.
    list.addView(label(count == 0 ? "표시할 소장품이 없습니다." : (count + "개"), 14, false));
  }

  /**
   * Copies the id and cover into the editing state. A new JSONObject gives an empty id and cover,
   * which makes the editor a new entry.
   */
  private void open(JSONObject item) {
    draftId = item.optString("id");
    cover = item.optString("cover");
    editing = true;
    editor(item);
  }

  /**
   * Builds the form with values from item. It is also used to restore a draft, whose keys match
   * the field keys.
   */
  private void editor(JSONObject item) {
    page();
    // Old inputs are dropped, because save and the draft read every entry in fields.
    fields.clear();
    message = "";
    action(row(), "목록", false, this::home);
    body.addView(label(kind() + (draftId.isEmpty() ? " 등록" : " 상세 및 수정"), 27, true));
    preview = new ImageView(this);
    preview.setContentDescription("표지");
    body.addView(preview, new LinearLayout.LayoutParams(dp(106), dp(125)));
    displayCover();
    LinearLayout photos = row();
    action(photos, "표지 촬영", false, () -> capture(CAPTURE_COVER));
    action(photos, "표지 파일", false, () -> pickImage(PICK_COVER));
    body.addView(label(type.equals("book") ? "도서 ISBN" : "음반 바코드", 18, true));
    field("barcode", "바코드 번호", item, false);
    LinearLayout codePhotos = row();
    action(codePhotos, "바코드 촬영", false, () -> capture(CAPTURE_CODE));
    action(codePhotos, "스캔 파일", false, () -> pickImage(PICK_CODE));
    action(body, "카탈로그 검색", false, this::lookup);
    body.addView(label("카탈로그 검색에만 인터넷이 필요합니다.", 14, false));
    // This status label sits right below the catalogue button, so lookup and scan messages appear
    // next to it.
    status = label("", 14, false);
    body.addView(status);
    field("title", kind() + "명", item, false);
    field("creator", type.equals("book") ? "저자" : "아티스트", item, false);
    field("publisher", type.equals("book") ? "출판사" : "레이블", item, false);
    field("year", "연도", item, false);
    field("contents", type.equals("book") ? "목차" : "수록곡", item, true);
    field("materials", "관련 자료", item, true);
    field("review", type.equals("book") ? "내 독서 후기" : "내 감상 기록", item, true);
    field("source", "정보 출처", item, false);
    LinearLayout commands = row();
    action(commands, "저장", true, this::save);
    // Delete is offered only for stored items. It persists the list without this id and then
    // returns to the list.
    if (!draftId.isEmpty()) action(commands, "삭제", false, () -> new AlertDialog.Builder(this)
      .setTitle("소장품 삭제").setMessage("이 항목을 목록에서 삭제할까요?")
      .setNegativeButton("취소", null)
      .setPositiveButton("삭제", (dialog, choice) -> {
        try { persist(without(draftId)); home(); } catch (Exception error) { fail(error); }
      }).show());
  }

  /**
   * Adds a labelled input and registers it in fields under key. A large field is multi-line with
   * at least three lines, and the others are single-line.
   */
  private void field(String key, String labelText, JSONObject item, boolean large) {
    body.addView(label(labelText, 14, true));
    EditText input = new EditText(this);
    input.setContentDescription(labelText);
    input.setSingleLine(!large);
    if (large) { input.setMinLines(3); input.setGravity(Gravity.TOP); }
    input.setText(item.optString(key));
    input.setTextSize(16);
    input.setTextColor(INK);
    input.setBackground(background(0xfffffdfa));
    input.setPadding(dp(10), dp(9), dp(10), dp(9));
    body.addView(input);
    fields.put(key, input);
  }

  /**
   * Returns a new array holding every item except the one with this id. With an empty id nothing
   * matches, because stored ids are never empty.
   */
  private JSONArray without(String id) {
    JSONArray out = new JSONArray();
    for (int index = 0; index < items.length(); index++) {
      JSONObject item = items.optJSONObject(index);
      if (!id.equals(item.optString("id"))) out.put(item);
    }
    return out;
  }

  /**
   * Builds the item from the form, validates it, and writes it at the top of the list. Any failure
   * leaves items unchanged and shows its message.
   */
  private void save() {
    try {
      JSONObject item = new JSONObject();
      for (Map.Entry<String, EditText> row : fields.entrySet()) item.put(row.getKey(), row.getValue().getText().toString().trim());
      // A missing title throws an IOException whose message is shown in the status label.
      if (item.getString("title").isEmpty()) throw new IOException("제목을 입력하세요.");
      // For example, "978-0-306-40615-7" becomes "9780306406157" before the check.
      String barcode = digits(item.getString("barcode"));
      if (!barcode.isEmpty() && !valid(barcode)) throw new IOException("바코드를 확인하거나 비워 두세요.");
      // Book barcodes are always stored as ISBN-13, so ISBN-10 and ISBN-13 input for the same book
      // compare equal.
      if (type.equals("book") && !barcode.isEmpty()) barcode = isbn13(barcode);
      JSONArray old = without(draftId);
      // Leading zeros are ignored only in this comparison, so a UPC-A "012345678905" clashes with
      // the EAN "0012345678905", both being "12345678905". The item being edited is left out
      // through without, so re-saving it does not clash with itself.
      for (int index = 0; !barcode.isEmpty() && index < old.length(); index++) {
        JSONObject existing = old.getJSONObject(index);
        if (type.equals(existing.optString("type")) && barcode.replaceFirst("^0+", "").equals(digits(existing.optString("barcode")).replaceFirst("^0+", "")))
          throw new IOException("같은 바코드가 이미 등록되었습니다.");
      }
      // A new entry gets a random UUID, while an edit keeps its id so it replaces the old version.
      item.put("barcode", barcode).put("id", draftId.isEmpty() ? UUID.randomUUID().toString() : draftId).put("type", type).put("cover", cover);
      // The saved item goes first, so a new or edited item moves to the top of the list.
      JSONArray next = new JSONArray().put(item);
      for (int index = 0; index < old.length(); index++) next.put(old.get(index));
      persist(next);
      home();
    } catch (Exception error) { fail(error); }
  }

  /**
   * The header fields here are exactly those parse checks, so any file this writes can be read
   * back.
   */
  private JSONObject envelope(JSONArray next, int nextRevision) throws JSONException {
    return new JSONObject().put("format", "orot-collection").put("version", 1)
      .put("revision", nextRevision).put("items", next);
  }

  /**
   * Reads the whole stream in 8 KB blocks and stops as soon as the total would pass LIMIT. Both
   * the given stream and the buffer are closed by try-with-resources.
   */
  private static byte[] read(InputStream input) throws IOException {
    if (input == null) throw new IOException("파일을 열 수 없습니다.");
    try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] block = new byte[8192];
      int count;
      while ((count = source.read(block)) != -1) {
        if (output.size() + count > LIMIT) throw new IOException("파일이 60MB를 초과합니다.");
        output.write(block, 0, count);
      }
      return output.toByteArray();
    }
  }

  /**
   * Accepts only a version 1 envelope with a non-negative revision. Each item must be an object
   * with every FIELDS key as a String, a non-blank title, a unique non-empty id and type book or
   * album. Any violation rejects the whole file.
   */
  private JSONObject parse(byte[] bytes) throws Exception {
    JSONObject data = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    // optInt with a default of -1 makes a missing revision fail as well.
    if (!"orot-collection".equals(data.optString("format")) || data.optInt("version") != 1 || data.optInt("revision", -1) < 0)
      throw new IOException("OROT 보관 파일이 아닙니다.");
    JSONArray next = data.getJSONArray("items");
    Set<String> seen = new HashSet<>();
    // Checked before the loop, so an oversized item list is rejected without validating each item.
    if (next.length() > 20000) throw new IOException("등록 항목이 너무 많습니다.");
    for (int index = 0; index < next.length(); index++) {
      JSONObject item = next.getJSONObject(index);
      for (String field : FIELDS) if (!(item.opt(field) instanceof String)) throw new IOException("올바르지 않은 소장품 항목입니다.");
      if (item.optString("title").trim().isEmpty() || item.optString("id").isEmpty() || !seen.add(item.optString("id")) || !Arrays.asList("book", "album").contains(item.optString("type")))
        throw new IOException("올바르지 않은 소장품 항목입니다.");
    }
    return data;
  }

  /**
   * Writes next as the new library and only then adopts it in memory. A failed main write throws
   * and leaves items and revision as they were.
   */
  private void persist(JSONArray next) throws Exception {
    // The size check comes before any write, so an oversized library never replaces the file.
    byte[] bytes = envelope(next, revision + 1).toString().getBytes(StandardCharsets.UTF_8);
    if (bytes.length > LIMIT) throw new IOException("보관 파일이 60MB를 초과합니다.");
    File directory = new File(getFilesDir(), "OROT-Collection");
    AtomicFile file = new AtomicFile(new File(directory, "library.json"));
    FileOutputStream output = file.startWrite();
    // AtomicFile writes to a new file and replaces the old one only in finishWrite. failWrite
    // discards the partial write.
    try { output.write(bytes); file.finishWrite(output); }
    catch (Exception error) { file.failWrite(output); throw error; }
    // State is updated only after the main file is written.
    items = next;
    revision++;
    ready = true;
    message = "기기에 저장했습니다.";
    // Keep the copy in the user-chosen folder up to date as well
    String mirror = getPreferences(MODE_PRIVATE).getString("mirror", "");
    // A failure here does not undo the main save. It only changes the message, asking the user to
    // choose the folder again.
    if (!mirror.isEmpty()) {
      try { writeUri(Uri.parse(mirror), bytes); }
      catch (Exception error) { message = "기본 폴더에 저장했습니다. 지정 폴더를 다시 선택해 주세요."; }
    }
  }

  /**
   * Mode "wt" truncates the target, so a shorter library does not leave old bytes at the end of
   * the file.
   */
  private void writeUri(Uri target, byte[] bytes) throws IOException {
    try (OutputStream output = getContentResolver().openOutputStream(target, "wt")) {
      if (output == null) throw new IOException("저장폴더에 파일을 쓸 수 없습니다.");
      output.write(bytes);
    }
  }

  /**
   * Shows the storage page. The folder preference is only a label, and the stored "mirror" URI is
   * what persist writes to.
   */
  private void settings() {
    editing = false;
    page();
    action(body, "목록", false, this::home);
    body.addView(label("저장폴더", 27, true));
    body.addView(label("기본 저장 위치: 앱 문서의 OROT-Collection", 16, false));
    String folder = getPreferences(MODE_PRIVATE).getString("folder", "");
    body.addView(label(folder.isEmpty() ? "사용자 지정 폴더가 없습니다." : ("지정 폴더 · " + folder), 15, false));
    body.addView(label("선택한 폴더의 보관 파일은 앱에 저장할 때마다 갱신됩니다.", 15, false));
    action(body, "폴더 선택", true, () -> launch(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), FOLDER));
    // Removes both preferences, so later saves go only to the app's own folder.
    if (!folder.isEmpty()) action(body, "기본 폴더만 사용", false, () -> {
      getPreferences(MODE_PRIVATE).edit().remove("folder").remove("mirror").apply();
      message = "기본 폴더만 사용합니다.";
      settings();
    });
    action(body, "보관 파일 내보내기", false, () -> {
      // Export is blocked while the stored library could not be read.
      if (ready) launch(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/json").addCategory(Intent.CATEGORY_OPENABLE)
        .putExtra(Intent.EXTRA_TITLE, "OROT-소장품.json"), EXPORT);
    });
    // Import is left open when ready is false, as the way to recover from an unreadable library.
    action(body, "보관 파일 가져오기", false, () -> launch(new Intent(Intent.ACTION_OPEN_DOCUMENT)
      .setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), IMPORT));
    status = label(message, 14, false);
    body.addView(status);
  }

  /**
   * When no app can handle the intent, a message is shown instead of a crash.
   */
  private void launch(Intent intent, int request) {
    try { startActivityForResult(intent, request); }
    catch (ActivityNotFoundException error) { feedback("이 기능을 열 수 있는 기기 앱이 없습니다."); }
  }

  /**
   * The previous capture file is deleted first, so an old photo cannot be read back if the camera
   * app writes nothing.
   */
  private void capture(int request) {
    CameraFile.photo(this).delete();
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
      .putExtra(MediaStore.EXTRA_OUTPUT, CameraFile.URI)
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    // The grant flags on an intent cover the URIs in its data and ClipData, but not the
    // EXTRA_OUTPUT extra, so the URI is repeated here for the camera app to write to it.
    intent.setClipData(ClipData.newRawUri("OROT 표지", CameraFile.URI));
    launch(intent, request);
  }

  private void pickImage(int request) {
    launch(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE), request);
  }

  /**
   * Dispatches on the request code. Cancelled results are ignored, and any exception ends up as a
   * status message through fail.
   */
  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (result != RESULT_OK) return;
    try {
      // Takes persistable read/write access to the chosen tree, then creates a new timestamped
      // JSON file in the tree's root document.
      if (request == FOLDER) {
        Uri folder = data.getData();
        int flags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        getContentResolver().takePersistableUriPermission(folder, flags);
        String tree = DocumentsContract.getTreeDocumentId(folder);
        Uri parent = DocumentsContract.buildDocumentUriUsingTree(folder, tree);
        Uri created = DocumentsContract.createDocument(getContentResolver(), parent, "application/json", "OROT-소장품-" + System.currentTimeMillis() + ".json");
        if (created == null) throw new IOException("지정 폴더에 파일을 만들 수 없습니다.");
        // Written with the current revision, because the library itself has not changed.
        writeUri(created, envelope(items, revision).toString().getBytes(StandardCharsets.UTF_8));
        // "folder" is the tree id shown on the settings page, and "mirror" is the created file
        // that persist overwrites on every save.
        getPreferences(MODE_PRIVATE).edit().putString("folder", tree).putString("mirror", created.toString()).apply();
        message = "저장폴더에 보관 파일을 만들었습니다.";
        settings();
      } else if (request == EXPORT) {
        writeUri(data.getData(), envelope(items, revision).toString().getBytes(StandardCharsets.UTF_8));
        feedback("보관 파일을 내보냈습니다.");
      } else if (request == IMPORT) {
        // parse validates the whole file before anything is merged. On failure the library is
        // untouched.
        JSONObject imported = parse(read(getContentResolver().openInputStream(data.getData())));
        JSONArray imports = imported.getJSONArray("items");
        Set<String> existing = new HashSet<>();
        JSONArray next = new JSONArray();
        for (int index = 0; index < items.length(); index++) { JSONObject item = items.getJSONObject(index); existing.add(item.optString("id")); next.put(item); }
        int added = 0;
        for (int index = 0; index < imports.length(); index++) {
          JSONObject item = imports.getJSONObject(index);
          // Merging goes by id only: an existing item always wins, imported items with new ids are
          // appended, and barcodes are not compared.
          if (existing.add(item.optString("id"))) { next.put(item); added++; }
        }
        persist(next);
        feedback(added + "개 항목을 가져왔습니다. 기존 항목은 유지했습니다.");
      } else {
        // Image results that arrive after the editor was left have no form to fill, so they are
        // dropped.
        if (!editing) return;
        boolean fromCamera = request == CAPTURE_COVER || request == CAPTURE_CODE;
        // Camera results are read from the file written to the capture URI instead of the returned
        // intent.
        Uri uri = fromCamera ? Uri.fromFile(CameraFile.photo(this)) : data.getData();
        boolean barcode = request == CAPTURE_CODE || request == PICK_CODE;
        // Barcode images keep up to 1650 px on the long side for scanning detail, while covers are
        // reduced to 720 px.
        Bitmap image = image(uri, barcode ? 1650 : 720);
        try {
          if (barcode) {
            String code = scan(image);
            // The scanned text goes through the same rule as typed input. A CODE_128 result with
            // letters, or an ISBN on the album tab, is rejected.
            if (!valid(code)) throw new IOException(type.equals("book") ? "도서 ISBN 바코드를 확인해 주세요." : "음반 바코드를 확인해 주세요.");
            fields.get("barcode").setText(code);
            feedback("바코드를 읽었습니다.");
          } else {
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            // JPEG quality 72, stored as a single-line Base64 string so it fits the item's cover
            // field.
            image.compress(Bitmap.CompressFormat.JPEG, 72, compressed);
            cover = Base64.encodeToString(compressed.toByteArray(), Base64.NO_WRAP);
            displayCover();
          }
        } finally {
          image.recycle();
          if (fromCamera) CameraFile.photo(this).delete();
        }
      }
    } catch (Exception error) { fail(error); }
  }

  /**
   * Decodes the image already scaled down, so a large photo never decodes at full size.
   */
  private Bitmap image(Uri uri, int maximum) throws Exception {
    return ImageDecoder.decodeBitmap(ImageDecoder.createSource(getContentResolver(), uri), (decoder,info,source) -> {
      int width = info.getSize().getWidth(), height = info.getSize().getHeight();
      // Math.min with 1 never enlarges the image. For example, a 4000×3000 photo with maximum 720
      // gives a scale of 0.18 and decodes at 720×540.
      double scale = Math.min(1, (double) maximum / Math.max(width, height));
      decoder.setTargetSize(Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)));
      // A software bitmap is needed because scan reads its pixels with getPixels and the cover
      // path compresses it.
      decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    });
  }

  /**
   * Tries the upright image first and then a copy turned 90° clockwise, returning the first
   * decoded text. Only the retail barcode formats and CODE_128 are searched for.
   */
  private String scan(Bitmap bitmap) throws IOException {
    int width = bitmap.getWidth(), height = bitmap.getHeight();
    int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    hints.put(DecodeHintType.TRY_HARDER, true);
    hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.CODE_128));
    MultiFormatReader reader = new MultiFormatReader();
    for (int turn = 0; turn < 2; turn++) {
      int[] source = pixels;
      int sourceWidth = width, sourceHeight = height;
      if (turn == 1) {
        // Second attempt: rotate the image 90° clockwise
        source = new int[pixels.length];
        // Pixel (x, y) moves to row x, column height − 1 − y. For example, the top-left pixel ends
        // at the top-right of the turned image, which is height pixels wide.
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) source[x * height + height - 1 - y] = pixels[y * width + x];
        sourceWidth = height;
        sourceHeight = width;
      }
      try {
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(sourceWidth, sourceHeight, source)));
        return reader.decode(binary, hints).getText();
      } catch (ReaderException missed) {}
    }
    // Reached only when both orientations fail to decode.
    throw new IOException("바코드를 읽지 못했습니다. 다시 찍거나 번호를 입력해 주세요.");
  }

  /**
   * Returns null for an empty or malformed Base64 string. BitmapFactory also returns null when the
   * bytes are not an image, so callers always check for null.
   */
  private Bitmap decodeCover(String encoded, int sample) {
    if (encoded.isEmpty()) return null;
    try {
      byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = sample;
      return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    } catch (IllegalArgumentException error) { return null; }
  }

  /**
   * Half-size decode for the preview. The view is hidden when there is no cover, so no blank box
   * takes up space.
   */
  private void displayCover() { Bitmap image = decodeCover(cover, 2); preview.setImageBitmap(image); preview.setVisibility(image == null ? View.GONE : View.VISIBLE); }

  /**
   * NFKC turns full-width digits into ASCII and uppercasing makes an ISBN-10 check "x" into "X".
   * Spaces and hyphens are then removed, and other characters are kept so the validators reject
   * them.
   */
  private String digits(String text) { return Normalizer.normalize(text, Normalizer.Form.NFKC).toUpperCase(Locale.ROOT).replaceAll("[\\s-]", ""); }
  /**
   * Checks ISBN-10 with a mod-11 weighted sum, or ISBN-13 starting 978 or 979 with a mod-10 sum.
   * Anything else is false.
   */
  private boolean isbn(String value) {
    if (value.matches("[0-9]{9}[0-9X]")) {
      int sum = 0;
      // Weights run 10 down to 1. For example, "0306406152" sums to 132, and 132 % 11 = 0.
      for (int index = 0; index < value.length(); index++) sum += (value.charAt(index) == 'X' ? 10 : value.charAt(index) - '0') * (10 - index);
      return sum % 11 == 0;
    } else if (value.matches("97[89][0-9]{10}")) return isbnSum(value) % 10 == 0;
    return false;
  }
  private int isbnSum(String value) { int sum = 0; for (int index = 0; index < value.length(); index++) sum += (value.charAt(index) - '0') * (index % 2 == 0 ? 1 : 3); return sum; }
  /**
   * Any value not 10 characters long is returned unchanged. For example, "0306406152" gives base
   * "978030640615", whose weighted sum is 93, so the check digit is (10 − 3) % 10 = 7 and the
   * result is "9780306406157".
   */
  private String isbn13(String value) { if (value.length() != 10) return value; String base = "978" + value.substring(0, 9); return base + ((10 - isbnSum(base) % 10) % 10); }
  /**
   * Albums need 8 to 14 digits that do not form a valid ISBN, so a book's barcode cannot be
   * entered on the album tab.
   */
  private boolean valid(String value) { return type.equals("book") ? isbn(value) : value.matches("[0-9]{8,14}") && !isbn(value); }

  /**
   * GET with 6.5-second connect and read timeouts. The body is read through read, so it is also
   * capped at LIMIT.
   */
  private JSONObject fetch(String address) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
    connection.setConnectTimeout(6500); connection.setReadTimeout(6500);
    connection.setRequestProperty("User-Agent", "OROTCollection/1.0 (https://www.collection.example/)");
    try {
      int code = connection.getResponseCode();
      // A missing record gives an empty object, which callers treat as "no match" instead of an
      // error.
      if (code == 404) return new JSONObject();
      if (code != 200) throw new IOException("카탈로그에 연결하지 못했습니다.");
      return new JSONObject(new String(read(connection.getInputStream()), StandardCharsets.UTF_8));
    } finally { connection.disconnect(); }
  }
  private String encode(String text) throws Exception { return URLEncoder.encode(text, "UTF-8"); }
  /**
   * Returns an empty array for a missing or non-array value, so callers loop without null checks.
   */
  private JSONArray array(JSONObject object, String name) { JSONArray value = object.optJSONArray(name); return value == null ? new JSONArray() : value; }
  private String joined(JSONArray value) { StringBuilder out = new StringBuilder(); for (int index = 0; index < value.length(); index++) { if (index > 0) out.append(", "); out.append(value.optString(index)); } return out.toString(); }
  /**
   * Joins each credited name with its following join phrase. For example, "A" with " & " then "B"
   * gives "A & B".
   */
  private String credit(JSONObject release) { StringBuilder out = new StringBuilder(); JSONArray source = array(release, "artist-credit"); for (int index = 0; index < source.length(); index++) { JSONObject part = source.optJSONObject(index); if (part != null) out.append(part.optString("name")).append(part.optString("joinphrase")); } return out.toString(); }

  /**
   * Validates the barcode before going online. Books fetch their details directly, while albums
   * first search MusicBrainz for CD releases and let the user pick one.
   */
  private void lookup() {
    String code = digits(fields.get("barcode").getText().toString());
    if (!valid(code)) { feedback(type.equals("book") ? "유효한 ISBN을 입력하세요." : "음반 바코드 번호를 확인하세요."); return; }
    // For books, the lookup always uses the ISBN-13. For albums the query tries the code as typed,
    // without leading zeros, and left-padded with zeros to 13 digits. For example, "012345678905"
    // is also tried as "12345678905" and "0012345678905".
    if (type.equals("book")) backgroundTask(() -> bookData(isbn13(code)), this::confirmData);
    else backgroundTask(() -> fetch("https://musicbrainz.org/ws/2/release/?fmt=json&limit=10&query=" + encode("(barcode:" + code + " OR barcode:" + code.replaceFirst("^0+(?=[0-9])", "") + " OR barcode:" + String.format("%13s", code).replace(' ', '0') + ") AND format:CD")), result -> {
      // This runs on the UI thread after busy was cleared, so picking a release can start a second
      // task.
      JSONArray releases = array(result, "releases");
      if (releases.length() == 0) { feedback("일치하는 CD가 없습니다. 음반 정보를 직접 입력할 수 있습니다."); return; }
      String[] labels = new String[releases.length()];
      // Each choice shows title, credit, release date and country, so the user can match the
      // physical release.
      for (int index = 0; index < labels.length; index++) { JSONObject release = releases.optJSONObject(index); labels[index] = release.optString("title") + " · " + credit(release) + " · " + release.optString("date") + " " + release.optString("country"); }
      new AlertDialog.Builder(this).setTitle("실물과 일치하는 발매판").setItems(labels, (dialog, choice) -> {
        String id = releases.optJSONObject(choice).optString("id");
        // Only an id of 36 hex digits and hyphens is used to build the release address.
        if (id.matches("[a-fA-F0-9-]{36}")) backgroundTask(() -> albumData(id), this::confirmData);
      }).setNegativeButton("취소", null).show();
    });
  }

  /**
   * Queries Open Library and Google Books, and each failure is ignored, so either source alone is
   * enough. An empty object comes back when neither gives a title.
   */
  private JSONObject bookData(String isbn) throws Exception {
    JSONObject openLibrary = new JSONObject();
    try { openLibrary = fetch("https://openlibrary.org/isbn/" + isbn + ".json"); } catch (Exception ignored) {}
    JSONObject google = new JSONObject(); String googleId = "";
    try {
      JSONArray volumes = array(fetch("https://www.googleapis.com/books/v1/volumes?q=isbn%3A" + isbn), "items");
      // Use the first volume that lists the same ISBN
      for (int index = 0; googleId.isEmpty() && index < volumes.length(); index++) {
        JSONObject volume = volumes.getJSONObject(index); JSONObject info = volume.getJSONObject("volumeInfo"); JSONArray ids = array(info, "industryIdentifiers");
        // Each identifier goes through isbn13, so a volume that lists only an ISBN-10 still
        // matches the ISBN-13 being searched.
        for (int position = 0; position < ids.length(); position++) if (isbn.equals(isbn13(ids.getJSONObject(position).optString("identifier")))) { googleId = volume.optString("id"); google = info; break; }
      }
    } catch (Exception ignored) {}
    // The Open Library title wins, and the Google title is only the fallback.
    String title = openLibrary.optString("title", google.optString("title"));
    if (title.isEmpty()) return new JSONObject();
    String creator = joined(array(google, "authors"));
    // Without Google authors, up to three Open Library author records are fetched one by one, each
    // only if its key has the expected author form. A failed fetch just skips that name.
    if (creator.isEmpty()) { JSONArray authors = array(openLibrary, "authors"); ArrayList<String> names = new ArrayList<>(); for (int index = 0; index < Math.min(3, authors.length()); index++) { try { String key = authors.getJSONObject(index).optString("key"); if (key.matches("/authors/OL[0-9]+A")) names.add(fetch("https://openlibrary.org" + key + ".json").optString("name")); } catch (Exception ignored) {} } creator = String.join(", ", names); }
    // Contents entries may be objects with a title or plain strings, and both are handled.
    JSONArray contents = array(openLibrary, "table_of_contents"); ArrayList<String> titles = new ArrayList<>(); for (int index = 0; index < contents.length(); index++) { JSONObject part = contents.optJSONObject(index); titles.add(part == null ? contents.optString(index) : part.optString("title")); }
    String source = "";
    String key = openLibrary.optString("key");
    // The source points to the Open Library edition page when its key has the edition form,
    // otherwise to the Google Books volume, otherwise it stays empty.
    if (key.matches("/books/OL[0-9]+M")) source = "https://openlibrary.org" + key; else if (!googleId.isEmpty()) source = "https://books.google.com/books?id=" + googleId;
    String publisher = joined(array(openLibrary, "publishers")); if (publisher.isEmpty()) publisher = google.optString("publisher");
    return new JSONObject().put("title", title).put("creator", creator).put("publisher", publisher)
      .put("year", year(openLibrary.optString("publish_date", google.optString("publishedDate")))).put("source", source)
      .put("contents", String.join("\n", titles));
  }

  /**
   * Fetches one release with its recordings, credits and labels, and turns it into the same keys
   * that bookData returns.
   */
  private JSONObject albumData(String id) throws Exception {
    JSONObject release = fetch("https://musicbrainz.org/ws/2/release/" + id + "?fmt=json&inc=recordings+artist-credits+labels");
    JSONArray media = array(release, "media"); ArrayList<String> tracks = new ArrayList<>();
    // Only media whose format contains the word CD are listed. "CD n" headers are added when the
    // release has more than one medium of any format.
    for (int medium = 0; medium < media.length(); medium++) { JSONObject disc = media.getJSONObject(medium); if (!disc.optString("format").matches("(?i).*\\bCD\\b.*")) continue; if (media.length() > 1) tracks.add("CD " + disc.optInt("position", medium + 1));
      JSONArray list = array(disc, "tracks"); for (int index = 0; index < list.length(); index++) tracks.add(list.getJSONObject(index).optString("title")); }
    ArrayList<String> labels = new ArrayList<>(); JSONArray labelInfo = array(release, "label-info"); for (int index = 0; index < labelInfo.length(); index++) { JSONObject label = labelInfo.getJSONObject(index).optJSONObject("label"); if (label != null) labels.add(label.optString("name")); }
    return new JSONObject().put("title", release.optString("title")).put("creator", credit(release)).put("publisher", String.join(", ", labels))
      .put("year", year(release.optString("date"))).put("source", "https://musicbrainz.org/release/" + id).put("contents", String.join("\n", tracks));
  }

  /**
   * Takes the first run of four digits. For example, "March 5, 1998" gives "1998", and a value
   * with no such run gives "".
   */
  private String year(String value) { Matcher match = Pattern.compile("[0-9]{4}").matcher(value); return match.find() ? match.group() : ""; }
  /**
   * Asks before filling the form. Empty values never overwrite what the user typed, and the
   * barcode, materials and review fields are never touched.
   */
  private void confirmData(JSONObject data) {
    if (data.optString("title").isEmpty()) { feedback("일치하는 정보가 없습니다. 직접 입력할 수 있습니다."); return; }
    new AlertDialog.Builder(this).setTitle(data.optString("title")).setMessage(data.optString("creator") + "\n" + data.optString("publisher"))
      .setPositiveButton("이 정보 사용", (dialog, choice) -> {
        for (String key : new String[] {"title","creator","publisher","year","contents","source"}) if (!data.optString(key).isEmpty()) fields.get(key).setText(data.optString(key));
        feedback("정보를 채웠습니다. 필요하면 수정하고 저장하세요.");
      }).setNegativeButton("취소", null).show();
  }

  /**
   * Unlike Runnable, the work may throw, and any exception is shown through fail.
   */
  private interface Work { JSONObject run() throws Exception; }
  private interface Result { void show(JSONObject value); }
  /**
   * Runs work on a new thread and hands its result to the UI thread. busy blocks a second task and
   * all buttons until then, and is cleared on both success and failure.
   */
  private void backgroundTask(Work work, Result result) {
    if (busy) return;
    busy = true;
    feedback("카탈로그를 검색하고 있습니다…");
    new Thread(() -> {
      try {
        JSONObject data = work.run();
        // Nothing is shown when the activity is finishing or destroyed, but busy is still reset.
        runOnUiThread(() -> { busy = false; if (!isFinishing() && !isDestroyed()) { feedback(""); result.show(data); } });
      } catch (Exception error) {
        runOnUiThread(() -> { busy = false; if (!isFinishing() && !isDestroyed()) fail(error); });
      }
    }).start();
  }
}
