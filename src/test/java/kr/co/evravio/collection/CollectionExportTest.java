/*
 * Checks both export formats against a two-item library: an album with a long track list, and a
 * book with a comma in its title, a quoted two-line review, a 60-character source and a JPEG
 * cover. The CSV is compared as one whole string. The PDF is read as ISO-8859-1 text and searched
 * for the raw cover stream, the font, the hex-coded text, the widths table, the page count and the
 * cross-reference offsets.
 */
package kr.co.evravio.collection;

import static kr.co.evravio.collection.Fixtures.item;
import static org.junit.Assert.*;

import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollectionExportTest {
    /**
     * At 120×160 the cover already fits inside 150×200, so it is drawn at its own size.
     */
    private static final byte[] COVER = Fixtures.photo(120, 160, Color.rgb(30, 90, 160));

    private static JSONArray library() throws Exception {
        StringBuilder tracks = new StringBuilder("CD 1");
        // The heading plus 42 tracks give 43 lines, enough to push the records onto a second page,
        // hence /Count 2.
        for (int track = 1; track <= 42; track++) tracks.append("\n").append(track).append(". 창가에서 부르는 노래");
        return new JSONArray().put(item("a1", "album", "밤의 창문", "8801274503127").put("contents", tracks.toString()))
                .put(item("b1", "book", "바람의 지도, 개정판", "9788954612074").put("creator", "김하늘").put("source", "M".repeat(60))
                        .put("review", "\"좋은\" 책\n다시 읽기").put("cover", Base64.encodeToString(COVER, Base64.NO_WRAP)));
    }

    @Test
    public void csvHoldsEveryFieldButTheCoverQuotedWhereNeeded() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CollectionExport.csv(library(), out);
        String text = out.toString(StandardCharsets.UTF_8);
        String contents = library().getJSONObject(0).getString("contents");
        // Only values holding a comma, a quote or a line break are quoted, and no cover column
        // appears.
        assertEquals("\uFEFFid,type,title,creator,publisher,year,barcode,contents,materials,review,source\r\n"
                + "a1,album,밤의 창문,,,,8801274503127,\"" + contents + "\",,,\r\n"
                + "b1,book,\"바람의 지도, 개정판\",김하늘,,,9788954612074,,,\"\"\"좋은\"\" 책\n다시 읽기\"," + "M".repeat(60) + "\r\n", text);
    }

    @Test
    public void pdfEmbedsTheCoverAndKoreanTextAcrossPages() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CollectionExport.pdf(library(), out);
        String pdf = out.toString(StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-1.4"));
        assertTrue(pdf.contains("/Filter /DCTDecode /Length " + COVER.length + " >>\nstream\n"
                + new String(COVER, StandardCharsets.ISO_8859_1) + "\nendstream"));
        assertTrue(pdf.contains("/BaseFont /HYSMyeongJo-Medium /Encoding /UniKS-UCS2-H"));
        // The title's hex text is followed directly by the image drawing command, so the cover is
        // drawn right under the title.
        assertTrue(Pattern.compile("<BC14B78CC7580020C9C0B3C4[0-9A-F]*> Tj ET\nq ").matcher(pdf).find());
        Matcher widths = Pattern.compile("/W \\[1 \\[([0-9 ]+)]]").matcher(pdf);
        assertTrue(widths.find());
        // Widths are indexed from the space: M is 916, and W takes the default 1000.
        assertEquals("916", widths.group(1).split(" ")['M' - ' ']);
        assertEquals("1000", widths.group(1).split(" ")['W' - ' ']);
        // "정보 출처: " measures 20+3.33+20+3.33+3.33 = 49.99 points, and 48 M's at 9.16 bring that to
        // 489.67; a 49th would reach 498.83, past the 495-point text width, so the line ends
        // there.
        assertTrue(pdf.contains("0020" + "004D".repeat(48) + ">"));
        assertTrue(pdf.contains("<C218B85DACE1>"));
        assertTrue(pdf.contains("/Count 2 >>"));
        Matcher xref = Pattern.compile("startxref\n([0-9]+)").matcher(pdf);
        assertTrue(xref.find());
        String[] entries = pdf.substring(Integer.parseInt(xref.group(1))).split("\n");
        // The entries after "xref", the count line and the free entry are object 1 onward; each
        // offset must point at that object's "n 0 obj".
        for (int number = 1; entries[2 + number].endsWith(" n "); number++) {
            assertTrue(pdf.startsWith(number + " 0 obj", Integer.parseInt(entries[2 + number].substring(0, 10))));
        }
    }
}
