package io.github.symelix.stemma.app.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A PDF writer that stores renderings as JPEG images: one image per page, with a footer line.
 *
 * <p>JPEG streams go into the file as they are. The PDF is assembled inline.
 */
public final class PdfDocument {

  /** A4 paper in points, portrait. */
  public static final double PAGE_WIDTH = 595.28;
  public static final double PAGE_HEIGHT = 841.89;

  private final String title;
  private final String footer;
  private final double margin;

  // One stored rendering: the JPEG bytes, its size in pixels and its size in points.
  public record Page(byte[] jpeg, int pixelsWidth, int pixelsHeight, double width, double height) {}

  private final List<Page> pages = new ArrayList<>();

  public PdfDocument(String title, String footer, double margin) {
    this.title = title;
    this.footer = footer;
    this.margin = margin;
  }

  public void addPage(Page page) {
    pages.add(page);
  }

  public int pages() {
    return pages.size();
  }

  /** The finished file. */
  public byte[] toBytes() throws IOException {
    var out = new ByteArrayOutputStream();
    // Objects must be written in number order from 1, since the xref table lists these offsets
    // consecutively.
    List<Integer> offsets = new ArrayList<>();

    // The second comment line holds bytes above 127, the usual marker that the file carries binary
    // data.
    write(out, "%PDF-1.4\n%âãÏÓ\n");
    // Object 1: the catalog. Object 2: the page tree. Object 3: the font. Object 4: the document
    // information. Then a page object, a content object and an image object per page.
    object(out, offsets, 1, "<< /Type /Catalog /Pages 2 0 R >>");
    var kids = new StringBuilder();
    for (int i = 0; i < pages.size(); i++) {
      // Page i is object 5 + 3i, its content is 6 + 3i and its image is 7 + 3i. The second page
      // uses 8, 9 and 10.
      kids.append(5 + i * 3).append(" 0 R ");
    }
    object(
        out,
        offsets,
        2,
        "<< /Type /Pages /Kids [" + kids.toString().strip() + "] /Count " + pages.size() + " >>");
    object(
        out,
        offsets,
        3,
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
    // Creation date in the PDF notation with the offset of the local zone.
    ZonedDateTime now = ZonedDateTime.now();
    int zoneMinutes = now.getOffset().getTotalSeconds() / 60;
    // For example, an offset of -330 minutes gives "-05'30'".
    String zone =
        String.format(
            Locale.ROOT,
            "%s%02d'%02d'",
            zoneMinutes < 0 ? "-" : "+",
            Math.abs(zoneMinutes) / 60,
            Math.abs(zoneMinutes) % 60);
    object(
        out,
        offsets,
        4,
        "<< /Title "
            + text(title)
            + " /Producer (Stemma) /CreationDate (D:"
            + now.format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss", Locale.ROOT))
            + zone
            + ") >>");

    for (int i = 0; i < pages.size(); i++) {
      Page p = pages.get(i);
      int pageObj = 5 + i * 3;
      int contentObj = pageObj + 1;
      int imageObj = pageObj + 2;
      // Centered horizontally, below the top margin.
      double x = (PAGE_WIDTH - p.width()) / 2.0;
      // PDF measures from the bottom left. With height 700 and margin 36, y = 841.89 − 36 − 700 =
      // 105.89.
      double y = PAGE_HEIGHT - margin - p.height();
      String footerText =
          (footer.isBlank() ? "" : footer + "  ·  ") + "Page " + (i + 1) + " of " + pages.size();
      // q and Q confine the scaling of the unit image square to width × height points, so the
      // footer text is not scaled.
      String content =
          "q " + num(p.width()) + " 0 0 " + num(p.height()) + " " + num(x) + " " + num(y) + " cm /Im0 Do Q\n"
              + "BT /F1 8 Tf 0.45 g " + num(margin) + " " + num(margin * 0.45) + " Td "
              + text(footerText) + " Tj ET\n";
      object(
          out,
          offsets,
          pageObj,
          "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 "
              + num(PAGE_WIDTH)
              + " "
              + num(PAGE_HEIGHT)
              + "] /Resources << /Font << /F1 3 0 R >> /XObject << /Im0 "
              + imageObj
              + " 0 R >> >> /Contents "
              + contentObj
              + " 0 R >>");
      stream(out, offsets, contentObj, "", content.getBytes(StandardCharsets.ISO_8859_1));
      // The JPEG must have three components and match pixelsWidth × pixelsHeight, as this
      // dictionary declares.
      stream(
          out,
          offsets,
          imageObj,
          "/Type /XObject /Subtype /Image /Width "
              + p.pixelsWidth()
              + " /Height "
              + p.pixelsHeight()
              + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode",
          p.jpeg());
    }

    int xref = out.size();
    // Entry 0 is the free head, hence the size plus one. Every entry is exactly 20 bytes, which
    // readers rely on.
    write(out, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
    for (int offset : offsets) {
      write(out, String.format(Locale.ROOT, "%010d 00000 n \n", offset));
    }
    write(
        out,
        "trailer\n<< /Size "
            + (offsets.size() + 1)
            + " /Root 1 0 R /Info 4 0 R >>\nstartxref\n"
            + xref
            + "\n%%EOF\n");
    return out.toByteArray();
  }

  private static void object(ByteArrayOutputStream out, List<Integer> offsets, int number, String body)
      throws IOException {
    offsets.add(out.size());
    write(out, number + " 0 obj\n" + body + "\nendobj\n");
  }

  private static void stream(
      ByteArrayOutputStream out, List<Integer> offsets, int number, String dictionary, byte[] data)
      throws IOException {
    offsets.add(out.size());
    write(out, number + " 0 obj\n<< " + dictionary + " /Length " + data.length + " >>\nstream\n");
    out.write(data);
    write(out, "\nendstream\nendobj\n");
  }

  private static void write(ByteArrayOutputStream out, String s) throws IOException {
    // Offsets and lengths are byte counts, so every character must encode to exactly one byte.
    out.write(s.getBytes(StandardCharsets.ISO_8859_1));
  }

  private static String num(double d) {
    // Locale.ROOT keeps a dot as the decimal separator; a comma would break PDF syntax.
    return String.format(Locale.ROOT, "%.2f", d);
  }

  /**
   * A PDF text string in parentheses; control characters and those above U+00FF become '?',
   * parentheses and backslashes are escaped.
   */
  static String text(String s) {
    var sb = new StringBuilder("(");
    // Each half of a surrogate pair becomes '?'. For example, "a(b)" becomes "(a\(b\))".
    for (char c : s.toCharArray()) {
      char ch = c < 0x100 && c >= 0x20 ? c : '?';
      if (ch == '(' || ch == ')' || ch == '\\') {
        sb.append('\\');
      }
      sb.append(ch);
    }
    return sb.append(')').toString();
  }
}
