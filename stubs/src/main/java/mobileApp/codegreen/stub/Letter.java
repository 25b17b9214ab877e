// Stand-in for the app's server: writes the referral letter as a PDF.
package mobileApp.codegreen.stub;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Lays text lines out on A4 pages, wrapping long lines and starting a new page when one fills. */
final class Letter {
    /** Kept so its level holds: PDFBox warns on every standard font it has no system file for. */
    private static final Logger PDFBOX_LOG = Logger.getLogger("org.apache.pdfbox");
    static {
        PDFBOX_LOG.setLevel(Level.SEVERE);
    }
    private static final PDType1Font FONT = PDType1Font.HELVETICA;
    private static final int WIDTH = 90, TOP = 790, BOTTOM = 60, LEADING = 16;

    private Letter() { }

    static byte[] pdf(List<String> lines) throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPageContentStream text = null;
            int y = BOTTOM;
            for (String line : wrap(lines)) {
                if (y - LEADING < BOTTOM) {
                    if (text != null) { text.endText(); text.close(); }
                    PDPage page = new PDPage(PDRectangle.A4);
                    doc.addPage(page);
                    text = new PDPageContentStream(doc, page);
                    text.beginText();
                    text.setFont(FONT, 12);
                    text.setLeading(LEADING);
                    text.newLineAtOffset(50, TOP);
                    y = TOP + LEADING;
                }
                text.showText(line);
                text.newLine();
                y -= LEADING;
            }
            if (text != null) { text.endText(); text.close(); }
            doc.save(out);
            return out.toByteArray();
        }
    }

    private static boolean encodable(int c) {
        try {
            return c >= 0x20 && FONT.encode(Character.toString(c)).length > 0;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /** Splits on line breaks, keeps only characters the standard font encodes, and wraps at WIDTH. */
    private static List<String> wrap(List<String> lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            for (String part : line.split("\r?\n", -1)) {
                StringBuilder sb = new StringBuilder();
                part.codePoints().forEach(c -> sb.append(encodable(c) ? Character.toString(c) : "?"));
                String clean = sb.toString();
                do {
                    int cut = Math.min(clean.length(), WIDTH);
                    int space = clean.lastIndexOf(' ', cut);
                    if (cut < clean.length() && space > 0) cut = space;
                    out.add(clean.substring(0, cut));
                    clean = clean.substring(cut).trim();
                } while (!clean.isEmpty());
            }
        }
        return out;
    }
}
