/*
 * Turns the emulated printer's JavaPOS output into HTML for the emulator page. Text is split into
 * lines, and each line is scanned for escape sequences. Style sequences open tags on a per-line
 * stack that normal sequences and line ends close. Bitmap sequences pull images stored earlier by
 * cacheBitmap, which is shared state between caching and rendering. Barcodes are rendered
 * separately to inline PNGs through ZXing, with a text fallback.
 */
package com.alvebex.peripheral.javapos.emulator;

import com.alvebex.peripheral.javapos.printer.Barcode;
import com.alvebex.peripheral.javapos.printer.JposPrinterConstants;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/** Renders what the emulated printer prints as HTML for the emulator page. */
class PrinterHtmlOutput {

  /** A JavaPOS escape sequence: ESC, a bar, optional parameters, ending in a capital letter. */
  private static final Pattern ESCAPE = Pattern.compile("\u001B\\|[^A-Z\u001B]*[A-Z]");

  /**
   * Used when the caller passes a width or height of 0 or less.
   */
  private static final int DEFAULT_WIDTH = 300;
  private static final int DEFAULT_HEIGHT = 80;

  /** Cached bitmaps by cache index, as data URIs. */
  private final Map<Integer, String> bitmaps = new ConcurrentHashMap<>();

  /**
   * Turns JavaPOS text into HTML: the text escaped, line breaks as br, the style sequences as
   * elements that end at the next normal sequence or line end, and ESC|nB as cached bitmap n.
   */
  String toHtml(String jposText) {
    var html = new StringBuilder();
    // The -1 limit keeps trailing empty strings, so a trailing newline still yields a final break
    // and blank lines are kept.
    for (String line : jposText.split("\n", -1)) {
      if (!html.isEmpty()) {
        html.append("<br>");
      }
      appendLine(html, line);
    }
    return html.toString();
  }

  private void appendLine(StringBuilder html, String line) {
    // The stack is per line, so no tag stays open across a br.
    Deque<String> open = new ArrayDeque<>();
    Matcher matcher = ESCAPE.matcher(line);
    int last = 0;
    while (matcher.find()) {
      // Plain text between sequences is escaped; only generated tags reach the output raw.
      html.append(escape(line.substring(last, matcher.start())));
      last = matcher.end();
      String sequence = matcher.group();
      switch (JposPrinterConstants.fromString(sequence)) {
        // Both normal sequences close every open tag, style and size alike.
        case STYLE_NORMAL, REVERTVIDEO_NORMAL -> closeAll(html, open);
        case STYLE_BOLD -> openTag(html, open, "b", "");
        case STYLE_ITALIC -> openTag(html, open, "i", "");
        case SIZE_NORMAL -> openTag(html, open, "span", " style=\"font-size:100%\"");
        case SIZE_WIDE -> openTag(html, open, "span", " style=\"letter-spacing:0.5em\"");
        case SIZE_HIGH -> openTag(html, open, "span", " style=\"font-size:200%\"");
        case SIZE_WIDE_HIGH ->
            openTag(html, open, "span", " style=\"font-size:200%;letter-spacing:0.5em\"");
        case REVERTVIDEO_INVERTED ->
            openTag(html, open, "span", " style=\"background:#000;color:#fff\"");
        // Bitmap output goes inline and opens nothing on the stack.
        case BITMAP_HEAD -> html.append(bitmap(sequence));
        default -> {
          // other sequences (alignment, feeds, cuts) have no rendering here
        }
      }
    }
    html.append(escape(line.substring(last)));
    // Tags still open at line end are closed, so each line's HTML is balanced.
    closeAll(html, open);
  }

  /**
   * Pushing the tag makes closeAll pop in reverse, giving correct nesting: bold then italic closes
   * as </i></b>.
   */
  private static void openTag(StringBuilder html, Deque<String> open, String tag, String attrs) {
    html.append('<').append(tag).append(attrs).append('>');
    open.push(tag);
  }

  private static void closeAll(StringBuilder html, Deque<String> open) {
    while (!open.isEmpty()) {
      html.append("</").append(open.pop()).append('>');
    }
  }

  private String bitmap(String sequence) {
    // Strips the head and tail control characters, leaving only the text between them, which
    // should be the cache index.
    String number =
        sequence.substring(
            JposPrinterConstants.BITMAP_HEAD.getControlCharacters().length(),
            sequence.length() - JposPrinterConstants.BITMAP_TAIL.getControlCharacters().length());
    // An empty or non-digit index never reaches parseInt; it falls through to the placeholder.
    String image = number.chars().allMatch(Character::isDigit) && !number.isEmpty()
        ? bitmaps.get(Integer.parseInt(number))
        : null;
    if (image == null) {
      // The index text is escaped because it came straight from the print data.
      return "[bitmap " + escape(number) + " not set]";
    }
    return "<img src=\"" + image + "\" alt=\"bitmap " + number + "\">";
  }

  /**
   * The barcode as an inline PNG image. Data the symbology cannot carry is shown as text.
   */
  String generateBarcode(String data, int symbology, int width, int height) {
    var type = Barcode.BarcodeType.fromSymbology(symbology);
    try {
      BitMatrix matrix =
          new MultiFormatWriter()
              .encode(
                  data,
                  format(type),
                  width > 0 ? width : DEFAULT_WIDTH,
                  type == Barcode.BarcodeType.QR_CODE ? 0 : height > 0 ? height : DEFAULT_HEIGHT);
      return "<div><img src=\"data:image/png;base64,"
          + Base64.getEncoder().encodeToString(png(matrix))
          + "\" alt=\""
          + escape(type.name())
          + "\"></div>";
    } catch (WriterException | IllegalArgumentException e) {
      return "<div>[" + escape(type.name()) + " " + escape(data) + "]</div>";
    }
  }

  private static BarcodeFormat format(Barcode.BarcodeType type) {
    return switch (type) {
      case UPC_A -> BarcodeFormat.UPC_A;
      case UPC_E -> BarcodeFormat.UPC_E;
      case EAN_8 -> BarcodeFormat.EAN_8;
      case EAN_13 -> BarcodeFormat.EAN_13;
      case INTERLEAVED_2_5 -> BarcodeFormat.ITF;
      case CODABAR -> BarcodeFormat.CODABAR;
      case CODE_39 -> BarcodeFormat.CODE_39;
      case CODE_93 -> BarcodeFormat.CODE_93;
      // These three symbologies are all drawn as Code 128.
      case CODE_128, EAN_128, RSS_14 -> BarcodeFormat.CODE_128;
      case PDF_417 -> BarcodeFormat.PDF_417;
      case QR_CODE -> BarcodeFormat.QR_CODE;
    };
  }

  private static byte[] png(BitMatrix matrix) {
    // One bit per pixel: set modules become black and the rest white.
    var image =
        new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
    for (int y = 0; y < matrix.getHeight(); y++) {
      for (int x = 0; x < matrix.getWidth(); x++) {
        image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
      }
    }
    // Writing to memory rarely fails, but the checked exception is still wrapped so callers need
    // not declare it.
    try (var out = new ByteArrayOutputStream()) {
      ImageIO.write(image, "png", out);
      return out.toByteArray();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Keeps an image for ESC|nB under its cache index. */
  void cacheBitmap(int index, byte[] bytes, String extension) {
    // "jpg" becomes the MIME subtype "jpeg"; any other extension is used verbatim.
    String mime = "jpg".equals(extension) ? "jpeg" : extension;
    // Caching to an index already in use replaces the old image. The concurrent map lets caching
    // and rendering run on different threads.
    bitmaps.put(
        index, "data:image/" + mime + ";base64," + Base64.getEncoder().encodeToString(bytes));
  }

  private static String escape(String text) {
    // The ampersand is replaced first, so the entities added afterwards are not escaped a second
    // time.
    return text.replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;");
  }
}
