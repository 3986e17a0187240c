package kr.co.evravio.collection;

import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes the library's items as CSV for spreadsheets and as a PDF of covers and records. The PDF
 * is written by hand: covers are embedded as the JPEG bytes they are, and the text uses the
 * standard Korean CID font HYSMyeongJo-Medium, so no font file ships with the app.
 */
final class CollectionExport {
    /** Every stored field but the Base64 cover, in the order of the stored items. */
    private static final String[] COLUMNS = {"id", "type", "title", "creator", "publisher", "year",
            "barcode", "contents", "materials", "review", "source"};
    private static final float WIDTH = 595, HEIGHT = 842, MARGIN = 50, SIZE = 10, LEADING = 15;
    /**
     * HYSMyeongJo-Medium's widths, in thousandths of an em, of CIDs 1 to 95: the glyphs UniKS-UCS2-H
     * gives the ASCII characters from the space to "~". "@" and "W" take the font's default, 1000.
     */
    private static final int[] LATIN = {333, 416, 416, 833, 625, 916, 833, 250, 500, 500, 500, 833, 291, 833, 291,
            375, 625, 625, 625, 625, 625, 625, 625, 625, 625, 625, 333, 333, 833, 833, 916, 500, 1000, 791, 708, 708,
            750, 708, 666, 750, 791, 375, 500, 791, 666, 916, 791, 750, 666, 750, 708, 666, 791, 791, 750, 1000, 708,
            708, 666, 500, 375, 500, 500, 500, 333, 541, 583, 541, 583, 583, 375, 583, 583, 291, 333, 583, 291, 875,
            583, 583, 583, 583, 458, 541, 375, 583, 583, 833, 625, 625, 500, 583, 583, 583, 750};

    private CollectionExport() {
    }

    /**
     * A header row, then a row per item, with CRLF line ends. A value holding a comma, a quote or
     * a line break is quoted, its quotes doubled. The byte order mark lets Excel read UTF-8.
     */
    static void csv(JSONArray items, OutputStream output) throws IOException {
        StringBuilder out = new StringBuilder("\uFEFF");
        out.append(String.join(",", COLUMNS)).append("\r\n");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            for (int column = 0; column < COLUMNS.length; column++) {
                String value = item.optString(COLUMNS[column]);
                if (column > 0) out.append(',');
                if (value.matches("(?s).*[,\"\r\n].*")) value = "\"" + value.replace("\"", "\"\"") + "\"";
                out.append(value);
            }
            out.append("\r\n");
        }
        output.write(out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The PDF being built: its numbered objects, the pages so far and the current page. */
    private static final class Document {
        final List<byte[]> objects = new ArrayList<>();
        final List<Integer> pages = new ArrayList<>();
        StringBuilder content;
        StringBuilder images;
        float y;

        int add(String text) {
            return add(text.getBytes(StandardCharsets.ISO_8859_1));
        }

        int add(byte[] bytes) {
            objects.add(bytes);
            return objects.size();
        }

        /** Starts a new page when fewer than height points are left on this one. */
        void room(float height) {
            if (content != null && y - height >= MARGIN) return;
            finishPage();
            content = new StringBuilder();
            images = new StringBuilder();
            y = HEIGHT - MARGIN;
        }

        void finishPage() {
            if (content == null) return;
            byte[] stream = content.toString().getBytes(StandardCharsets.ISO_8859_1);
            int contents = add(stream("<< /Length " + stream.length + " >>", stream));
            pages.add(add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + (int) WIDTH + " " + (int) HEIGHT + "]"
                    + " /Resources << /Font << /F1 3 0 R >> /XObject << " + images + ">> >> /Contents " + contents + " 0 R >>"));
            content = null;
        }

        void line(String text, float x, float size) {
            room(size * 1.5f);
            y -= size * 1.5f;
            content.append(String.format(Locale.ROOT, "BT /F1 %.1f Tf %.1f %.1f Td <%s> Tj ET\n", size, x, y, hex(text)));
        }

        /**
         * Writes the title's lines, then the cover under them, starting a page first where the title
         * and its cover, or the record's first line when the cover is null or no picture, don't fit.
         */
        void title(List<String> lines, byte[] jpeg) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            if (jpeg != null) BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
            boolean picture = bounds.outWidth > 0 && bounds.outHeight > 0;
            float scale = picture ? Math.min(150f / bounds.outWidth, 200f / bounds.outHeight) : 0;
            float width = bounds.outWidth * scale, height = bounds.outHeight * scale;
            room(lines.size() * 15 * 1.5f + (picture ? height + 6 : SIZE * 1.5f));
            for (String line : lines) line(line, MARGIN, 15);
            if (!picture) return;
            int image = add(stream("<< /Type /XObject /Subtype /Image /Width " + bounds.outWidth + " /Height " + bounds.outHeight
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.length + " >>", jpeg));
            room(height + 6);
            y -= height + 6;
            images.append("/Im").append(image).append(' ').append(image).append(" 0 R ");
            content.append(String.format(Locale.ROOT, "q %.1f 0 0 %.1f %.1f %.1f cm /Im%d Do Q\n", width, height, MARGIN, y, image));
        }
    }

    private static byte[] stream(String dictionary, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = (dictionary + "\nstream\n").getBytes(StandardCharsets.ISO_8859_1);
        out.write(head, 0, head.length);
        out.write(data, 0, data.length);
        byte[] tail = "\nendstream".getBytes(StandardCharsets.ISO_8859_1);
        out.write(tail, 0, tail.length);
        return out.toByteArray();
    }

    /** UCS-2 big-endian, as UniKS-UCS2-H reads it; characters outside the BMP become "?". */
    private static String hex(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLowSurrogate(c)) continue;
            if (Character.isHighSurrogate(c)) c = '?';
            else if (c < 0x20) c = ' ';
            out.append(String.format(Locale.ROOT, "%04X", (int) c));
        }
        return out.toString();
    }

    /** Splits text into lines no wider than width points, measuring ASCII by the font's widths and the rest as an em. */
    private static List<String> wrap(String text, float width, float size) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\r?\n", -1)) {
            StringBuilder line = new StringBuilder();
            float used = 0;
            for (int i = 0; i < paragraph.length(); i++) {
                char c = paragraph.charAt(i);
                float advance = (c >= 0x20 && c < 0x7F ? LATIN[c - 0x20] : 1000) * size / 1000;
                if (used + advance > width && line.length() > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                    used = 0;
                }
                line.append(c);
                used += advance;
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /**
     * A record per item, its cover first where there is one, with the editor's labels for books
     * and for albums; items run onto new A4 pages as needed.
     */
    static void pdf(JSONArray items, OutputStream output) throws IOException {
        Document pdf = new Document();
        pdf.add("<< /Type /Catalog /Pages 2 0 R >>");
        pdf.add("");
        pdf.add("<< /Type /Font /Subtype /Type0 /BaseFont /HYSMyeongJo-Medium /Encoding /UniKS-UCS2-H /DescendantFonts [4 0 R] >>");
        pdf.add("<< /Type /Font /Subtype /CIDFontType0 /BaseFont /HYSMyeongJo-Medium"
                + " /CIDSystemInfo << /Registry (Adobe) /Ordering (Korea1) /Supplement 1 >> /FontDescriptor 5 0 R /DW 1000 /W [1 " + Arrays.toString(LATIN).replace(",", "") + "] >>");
        pdf.add("<< /Type /FontDescriptor /FontName /HYSMyeongJo-Medium /Flags 6 /FontBBox [0 -148 1001 880]"
                + " /ItalicAngle 0 /Ascent 880 /Descent -120 /CapHeight 880 /StemV 93 >>");
        pdf.room(0);
        float width = WIDTH - 2 * MARGIN;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            boolean book = "book".equals(item.optString("type"));
            if (i > 0) pdf.y -= LEADING;
            byte[] cover = null;
            try {
                if (!item.optString("cover").isEmpty()) cover = Base64.decode(item.optString("cover"), Base64.DEFAULT);
            } catch (IllegalArgumentException unreadable) {
                // A cover that is not Base64 is left out; the record is still written.
            }
            pdf.title(wrap(item.optString("title"), width, 15), cover);
            String[][] record = {
                    {book ? "저자" : "아티스트", "creator"}, {book ? "출판사" : "레이블", "publisher"}, {"연도", "year"},
                    {book ? "ISBN" : "바코드", "barcode"}, {book ? "목차" : "수록곡", "contents"}, {"관련 자료", "materials"},
                    {book ? "내 독서 후기" : "내 감상 기록", "review"}, {"정보 출처", "source"}};
            for (String[] field : record) {
                String value = item.optString(field[1]).trim();
                if (value.isEmpty()) continue;
                boolean multiline = value.contains("\n");
                if (multiline) pdf.line(field[0], MARGIN, SIZE);
                for (String line : wrap(multiline ? value : field[0] + ": " + value, width - (multiline ? 12 : 0), SIZE)) {
                    pdf.line(line, multiline ? MARGIN + 12 : MARGIN, SIZE);
                }
            }
        }
        pdf.finishPage();
        StringBuilder kids = new StringBuilder();
        for (int page : pdf.pages) kids.append(page).append(" 0 R ");
        pdf.objects.set(1, ("<< /Type /Pages /Kids [" + kids + "] /Count " + pdf.pages.size() + " >>")
                .getBytes(StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n".getBytes(StandardCharsets.ISO_8859_1));
        StringBuilder xref = new StringBuilder("xref\n0 " + (pdf.objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int number = 1; number <= pdf.objects.size(); number++) {
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", out.size()));
            out.write((number + " 0 obj\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(pdf.objects.get(number - 1));
            out.write("\nendobj\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        int start = out.size();
        xref.append("trailer\n<< /Size ").append(pdf.objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(start).append("\n%%EOF\n");
        out.write(xref.toString().getBytes(StandardCharsets.ISO_8859_1));
        output.write(out.toByteArray());
    }
}
