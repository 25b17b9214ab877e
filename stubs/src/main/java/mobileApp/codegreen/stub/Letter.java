// Stand-in for the app's server: writes the referral letter as a PDF.
package mobileApp.codegreen.stub;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Writes text lines on one A4 page. */
final class Letter {
    /** Kept so its level holds: PDFBox warns on every standard font it has no system file for. */
    private static final Logger PDFBOX_LOG = Logger.getLogger("org.apache.pdfbox");
    static {
        PDFBOX_LOG.setLevel(Level.SEVERE);
    }
    private static final PDType1Font FONT = PDType1Font.HELVETICA;

    private Letter() { }

    /** Splits on line breaks and keeps only characters the standard font encodes. */
    static byte[] pdf(List<String> lines) throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage(PDRectangle.A4);
            doc.addPage(page);
            try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                text.beginText();
                text.setFont(FONT, 12);
                text.setLeading(16);
                text.newLineAtOffset(50, 790);
                for (String line : lines) {
                    for (String part : line.split("\r?\n")) {
                        StringBuilder sb = new StringBuilder();
                        part.codePoints().forEach(c -> sb.append(encodable(c) ? Character.toString(c) : "?"));
                        text.showText(sb.toString());
                        text.newLine();
                    }
                }
                text.endText();
            }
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
}
