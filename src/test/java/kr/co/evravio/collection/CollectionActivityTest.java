/*
 * Drives CollectionActivity under Robolectric the way a user would: each test seeds the stored
 * library, starts the activity from its launcher intent, clicks labelled buttons and types into
 * labelled fields, then checks the screen text and the stored JSON. Results from the camera, the
 * document pickers and the folder picker are fed back through answer, which takes the activity's
 * next pending launch, checks its action and returns RESULT_OK. Each save, edit, delete or import
 * is expected to raise the stored revision by one. Catalogue lookups finish later, so those tests
 * poll with await.
 */
package kr.co.evravio.collection;

import static kr.co.evravio.collection.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.DeviceStorage;

@RunWith(RobolectricTestRunner.class)
public class CollectionActivityTest {
    /**
     * Kept in a field so anOpenEditorSurvivesRecreation can recreate the activity and then fetch
     * the new instance.
     */
    private ActivityController<CollectionActivity> controller;

    private CollectionActivity start() {
        // setup() takes the activity through create, start and resume, so the list is already
        // drawn when a test first reads the screen.
        controller = Robolectric.buildActivity(CollectionActivity.class, Start.launcher("CollectionActivity")).setup();
        return controller.get();
    }

    /** Answers the activity's last startActivityForResult with this result. */
    private static Intent answer(Activity activity, String action, Intent data) {
        // getNext removes the launch from the queue, so two answers in a row go to two different
        // launches; the camera test uses peek where it only inspects one.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Checking the action first makes a test fail if the result would reach a launch it did
        // not expect.
        assertEquals(action, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
        return started.intent;
    }

    /**
     * Read from the stored file on every call, so assertions see what the activity last wrote and
     * not a cached copy.
     */
    private static JSONArray items() throws Exception {
        return stored().getJSONArray("items");
    }

    @Test
    public void startListsTheStoredKindAndFiltersAsTheUserTypes() throws Exception {
        // Two books and one album at revision 3; the list opens on books, so the album is absent
        // and the count reads 2개.
        store(3, item("b1", "book", "바람의 지도", "9788954612074"), item("b2", "book", "소리의 집", ""),
                item("a1", "album", "Blue Meridian", "074644171525"));
        CollectionActivity activity = start();
        assertTrue(screen(activity).contains("바람의 지도\n"));
        assertTrue(screen(activity).contains("2개"));
        assertFalse(screen(activity).contains("Blue Meridian"));
        // These digits occur only in the first book's barcode, so the count drops to 1개, which
        // shows that the search also matches barcodes.
        field(activity, "소장품 목록 검색").setText("8954612");
        assertTrue(screen(activity).contains("1개"));
        assertFalse(screen(activity).contains("소리의 집"));
        click(activity, "음반");
        assertTrue(screen(activity).contains("Blue Meridian\n"));
        assertTrue(screen(activity).contains("1개"));
    }

    @Test
    public void anUnreadableLibraryBlocksEntriesUntilAValidImport() throws Exception {
        library().getParentFile().mkdirs();
        // A JSON object whose format is not the library's makes the default file unreadable rather
        // than empty.
        Files.write(library().toPath(), "{\"format\":\"other\"}".getBytes(StandardCharsets.UTF_8));
        CollectionActivity activity = start();
        assertTrue(screen(activity).contains("기본 보관 파일을 읽을 수 없습니다."));
        click(activity, "도서 등록");
        // While the library is unreadable, the book entry button opens no editor, so the title
        // field cannot be found.
        assertNull(field(activity, "도서명"));
        File backup = File.createTempFile("backup", ".json");
        // The imported file is at revision 7, yet the stored revision afterwards is 1, so the
        // file's own revision is not carried over.
        Files.write(backup.toPath(), envelope(7, item("x1", "book", "가져온 책", "")).getBytes(StandardCharsets.UTF_8));
        click(activity, "저장폴더");
        click(activity, "보관 파일 가져오기");
        answer(activity, Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(Uri.fromFile(backup)));
        assertEquals("가져온 책", items().getJSONObject(0).getString("title"));
        assertEquals(1, stored().getInt("revision"));
        click(activity, "목록");
        click(activity, "도서 등록");
        assertNotNull(field(activity, "도서명"));
    }

    @Test
    public void saveChecksTitleBarcodeAndDuplicatesThenPutsTheItemFirst() throws Exception {
        store(4, item("b1", "book", "소리의 집", "9791155012345"));
        CollectionActivity activity = start();
        click(activity, "도서 등록");
        // With a barcode but no title, the title message is the one shown.
        field(activity, "바코드 번호").setText("89-546-1207-5");
        click(activity, "저장");
        assertTrue(screen(activity).contains("제목을 입력하세요."));
        field(activity, "도서명").setText("바람의 지도");
        // Differs from the accepted ISBN-10 on 486 only in its last digit and is rejected.
        field(activity, "바코드 번호").setText("8954612076");
        click(activity, "저장");
        assertTrue(screen(activity).contains("바코드를 확인하거나 비워 두세요."));
        // With the hyphens removed this equals the stored book's barcode 9791155012345, so
        // duplicates are found after normalising.
        field(activity, "바코드 번호").setText("979-11-5501-234-5");
        click(activity, "저장");
        assertTrue(screen(activity).contains("같은 바코드가 이미 등록되었습니다."));
        field(activity, "바코드 번호").setText("89-546-1207-5");
        click(activity, "저장");
        JSONObject saved = items().getJSONObject(0);
        assertEquals("바람의 지도", saved.getString("title"));
        // The hyphenated ISBN-10 is stored as its ISBN-13 form: 978 in front, the first nine
        // digits kept and a new check digit 4.
        assertEquals("9788954612074", saved.getString("barcode"));
        assertEquals("book", saved.getString("type"));
        // One save takes revision 4 to 5, and the new book is first of two.
        assertEquals(5, stored().getInt("revision"));
        assertEquals(2, items().length());

        click(activity, "음반");
        click(activity, "음반 등록");
        field(activity, "음반명").setText("책 바코드");
        // The album form rejects the same 978 barcode that the book form just accepted.
        field(activity, "바코드 번호").setText("9788954612074");
        click(activity, "저장");
        assertTrue(screen(activity).contains("바코드를 확인하거나 비워 두세요."));
        field(activity, "바코드 번호").setText("74644171525");
        click(activity, "저장");
        // The 11-digit number is stored exactly as typed.
        assertEquals("74644171525", items().getJSONObject(0).getString("barcode"));
    }

    @Test
    public void editReplacesAndMovesFirstAndDeleteRemoves() throws Exception {
        store(1, item("b1", "book", "첫 책", ""), item("b2", "book", "둘째 책", ""));
        CollectionActivity activity = start();
        // Rows are found by their content description, and clicking one opens it in the editor.
        find(activity.findViewById(android.R.id.content), android.widget.LinearLayout.class, "둘째 책 상세 및 수정").performClick();
        field(activity, "도서명").setText("고친 책");
        click(activity, "저장");
        // The edited item keeps its id b2 but moves to the front, and the count stays at two.
        assertEquals("b2", items().getJSONObject(0).getString("id"));
        assertEquals("고친 책", items().getJSONObject(0).getString("title"));
        assertEquals(2, items().length());
        find(activity.findViewById(android.R.id.content), android.widget.LinearLayout.class, "첫 책 상세 및 수정").performClick();
        click(activity, "삭제");
        // Deletion waits for the confirmation dialog; revision 1 becomes 3 across the edit and the
        // delete.
        confirm();
        assertEquals(1, items().length());
        assertEquals(3, stored().getInt("revision"));
    }

    @Test
    public void theCameraGivesTheCoverAndTheBarcode() throws Exception {
        CollectionActivity activity = start();
        click(activity, "도서 등록");
        click(activity, "표지 촬영");
        Intent camera = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // The capture intent names CameraFile.URI as its output, so the test writes a 1600×1200
        // photo there before answering, as a camera app would.
        assertEquals(CameraFile.URI, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        write(CameraFile.URI, photo(1600, 1200, Color.rgb(200, 40, 40)));
        answer(activity, MediaStore.ACTION_IMAGE_CAPTURE, null);
        ImageView preview = find(activity.findViewById(android.R.id.content), ImageView.class, "표지");
        assertNotNull(preview.getDrawable());
        // The shared photo file is deleted once it has been read.
        assertFalse(CameraFile.photo(activity).exists());

        click(activity, "바코드 촬영");
        // A second capture through the same URI is read as a barcode and fills the barcode field.
        write(CameraFile.URI, barcode("9788954612074"));
        answer(activity, MediaStore.ACTION_IMAGE_CAPTURE, null);
        assertEquals("9788954612074", field(activity, "바코드 번호").getText().toString());
        field(activity, "도서명").setText("바람의 지도");
        click(activity, "저장");
        byte[] cover = android.util.Base64.decode(items().getJSONObject(0).getString("cover"), 0);
        android.graphics.Bitmap image = android.graphics.BitmapFactory.decodeByteArray(cover, 0, cover.length);
        // The 1600-pixel-wide photo is stored as a cover 720 pixels wide.
        assertEquals(720, image.getWidth());
        // The colours are compared as whole numbers within 0x0a0a0a, which lets small JPEG
        // rounding pass.
        assertEquals(Color.rgb(200, 40, 40), image.getPixel(10, 10), 0x0a0a0a);
    }

    @Test
    public void catalogueLookupFillsTheFormFromTheChosenSource() throws Exception {
        CollectionActivity activity = start();
        click(activity, "도서 등록");
        field(activity, "바코드 번호").setText("8954612075");
        click(activity, "카탈로그 검색");
        // The lookup finishes later, so the test waits for its dialog before accepting it.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        confirm();
        assertEquals("바람의 지도", field(activity, "도서명").getText().toString());
        assertEquals("김하늘", field(activity, "저자").getText().toString());
        assertEquals("2014", field(activity, "연도").getText().toString());
        assertEquals("1장 바다\n2장 산\n3장 도시", field(activity, "목차").getText().toString());
        // The source field receives the address of the catalogue record the values came from.
        assertEquals("https://openlibrary.org/books/OL2001M", field(activity, "정보 출처").getText().toString());

        field(activity, "바코드 번호").setText("9780000000019");
        click(activity, "카탈로그 검색");
        // An ISBN with no catalogue record ends in the no-match message rather than a dialog.
        await(() -> screen(activity).contains("일치하는 정보가 없습니다."));

        click(activity, "목록");
        click(activity, "음반");
        click(activity, "음반 등록");
        field(activity, "바코드 번호").setText("8801274503127");
        click(activity, "카탈로그 검색");
        // An album lookup first offers a list of releases; the wait holds until that list is both
        // showing and filled.
        await(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems() != null);
        AlertDialog releases = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, shadowOf(releases).getItems().length);
        shadowOf(releases).clickOnItem(0);
        // Choosing a release opens a second dialog, so the test waits for it to replace the list
        // before confirming.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != releases);
        confirm();
        assertEquals("박서연 & 등불들", field(activity, "아티스트").getText().toString());
        assertEquals("하늘레코드", field(activity, "레이블").getText().toString());
        // Tracks from both discs land in one field, with each disc heading on its own line.
        assertEquals("CD 1\n창가에서\n늦은 버스\n유리 정원\n새벽 두 시\nCD 2\n창가에서 (어쿠스틱)\n등불\n안녕, 밤",
                field(activity, "수록곡").getText().toString());
    }

    @Test
    public void aChosenFolderKeepsAMirrorUntilTheDefaultFolderIsChosen() throws Exception {
        Uri tree = DeviceStorage.register();
        store(2, item("b1", "book", "첫 책", ""));
        CollectionActivity activity = start();
        click(activity, "저장폴더");
        click(activity, "폴더 선택");
        // The folder answer carries read and write grants, as a real folder picker's result would.
        answer(activity, Intent.ACTION_OPEN_DOCUMENT_TREE, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertTrue(screen(activity).contains("지정 폴더 · Documents"));
        String mirror = activity.getPreferences(Activity.MODE_PRIVATE).getString("mirror", "");
        // The mirror's document id is a numbered JSON file in the chosen Documents folder.
        assertTrue(DocumentsContract.getDocumentId(Uri.parse(mirror)).matches("Documents/OROT-소장품-[0-9]+\\.json"));
        // The test storage keeps each document under device-storage in the app's data folder, so
        // the mirror can be read back as a plain file.
        File file = new File(activity.getDataDir(), "device-storage/" + DocumentsContract.getDocumentId(Uri.parse(mirror)));
        // The mirror is written as soon as the folder is chosen, at the library's current revision
        // 2.
        assertEquals(2, new JSONObject(text(file)).getInt("revision"));
        click(activity, "목록");
        click(activity, "도서 등록");
        field(activity, "도서명").setText("둘째 책");
        click(activity, "저장");
        // After a save the mirror matches the stored library text exactly.
        assertEquals(stored().toString(), text(file));
        click(activity, "저장폴더");
        click(activity, "기본 폴더만 사용");
        assertTrue(screen(activity).contains("사용자 지정 폴더가 없습니다."));
        click(activity, "목록");
        click(activity, "도서 등록");
        field(activity, "도서명").setText("셋째 책");
        click(activity, "저장");
        // After switching to the default folder only, the save takes the library to revision 4
        // while the mirror stays at 3.
        assertEquals(3, new JSONObject(text(file)).getInt("revision"));
    }

    @Test
    public void exportWritesTheLibraryAndImportMergesById() throws Exception {
        store(5, item("b1", "book", "첫 책", ""));
        CollectionActivity activity = start();
        File exported = File.createTempFile("export", ".json");
        click(activity, "저장폴더");
        click(activity, "보관 파일 내보내기");
        answer(activity, Intent.ACTION_CREATE_DOCUMENT, new Intent().setData(Uri.fromFile(exported)));
        // Export writes the exact stored JSON text to the document the user picked.
        assertEquals(stored().toString(), text(exported));

        Files.write(exported.toPath(), envelope(9, item("b1", "book", "바뀐 첫 책", ""), item("a9", "album", "새 음반", ""))
                .getBytes(StandardCharsets.UTF_8));
        click(activity, "보관 파일 가져오기");
        answer(activity, Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(Uri.fromFile(exported)));
        assertTrue(screen(activity).contains("1개 항목을 가져왔습니다."));
        // Import merges by id: b1 already exists, so its title is kept and only a9 is added, after
        // the existing item, as 1개 항목.
        assertEquals("첫 책", items().getJSONObject(0).getString("title"));
        assertEquals("a9", items().getJSONObject(1).getString("id"));
        // The import raises revision 5 to 6 no matter what revision the file claims.
        assertEquals(6, stored().getInt("revision"));

        Files.write(exported.toPath(), "{\"format\":\"orot-collection\",\"version\":1,\"revision\":1,\"items\":[{\"id\":\"z\"}]}"
                .getBytes(StandardCharsets.UTF_8));
        click(activity, "보관 파일 가져오기");
        answer(activity, Intent.ACTION_OPEN_DOCUMENT, new Intent().setData(Uri.fromFile(exported)));
        assertTrue(screen(activity).contains("올바르지 않은 소장품 항목입니다."));
        // An item with only an id makes the whole import fail, and the library keeps both items.
        assertEquals(2, items().length());
    }

    @Test
    public void anOpenEditorSurvivesRecreation() throws Exception {
        CollectionActivity activity = start();
        click(activity, "음반");
        click(activity, "음반 등록");
        field(activity, "음반명").setText("쓰던 음반");
        field(activity, "내 감상 기록").setText("첫 줄\n둘째 줄");
        field(activity, "바코드 번호").setText("8801274503127");
        click(activity, "카탈로그 검색");
        CollectionActivity old = activity;
        // The private busy flag is read by reflection so the test can tell when the old instance
        // has finished its lookup.
        java.lang.reflect.Field busy = CollectionActivity.class.getDeclaredField("busy");
        busy.setAccessible(true);
        controller.recreate();
        // The lookup is started and the activity recreated while it runs; the wait is on the old
        // instance, which owns that lookup.
        await(() -> { try { return !busy.getBoolean(old); } catch (IllegalAccessException e) { throw new AssertionError(e); } });
        // No dialog appears once the old instance's lookup ends.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        activity = controller.get();
        assertEquals("쓰던 음반", field(activity, "음반명").getText().toString());
        assertEquals("첫 줄\n둘째 줄", field(activity, "내 감상 기록").getText().toString());
        // The new instance reopens the album editor with the typed title and the multi-line review
        // intact.
        assertTrue(screen(activity).contains("음반 등록"));
    }
}
