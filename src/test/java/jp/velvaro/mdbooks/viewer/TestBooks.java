/*
 * Builds small EPUB-style zip packages in memory for the viewer tests, and stores them on disk.
 * Each builder fills an ordered map of entry paths to bytes, makes its page images with png, and
 * hands the map to zip. zip writes the mimetype and container entries ahead of the builder's
 * entries. Every container points at item/standard.opf, so each builder must store its package
 * document at that path; encrypt and write then turn a package into the file a reader opens.
 */
package jp.velvaro.mdbooks.viewer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Small book packages made by hand for the tests: a fixed-layout comic with spreads, a table of
 * contents and a link map; a webtoon; a reflowable book.
 */
public final class TestBooks {
    /**
     * zip writes this into every package as META-INF/container.xml.
     */
    private static final String CONTAINER = "<?xml version=\"1.0\"?><container version=\"1.0\" "
            + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
            + "<rootfile full-path=\"item/standard.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>";

    /**
     * The spine argument is the whole spine element, so callers can set attributes such as
     * page-progression-direction on it.
     */
    private static String opf(String meta, String manifest, String spine) {
        return "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Test</dc:title>" + meta + "</metadata>"
                + "<manifest>" + manifest + "</manifest>" + spine + "</package>";
    }

    /**
     * The SVG has a 60 by 90 viewBox with the image stretched across it, so link rectangles are in
     * those units and not in image pixels: a 200 by 300 image is drawn at 60 by 90.
     */
    private static String svgPage(String image, String links) {
        return "<?xml version=\"1.0\"?><!DOCTYPE html><html xmlns=\"http://www.w3.org/1999/xhtml\"><body>"
                + "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" viewBox=\"0 0 60 90\">"
                + "<image width=\"60\" height=\"90\" xlink:href=\"" + image + "\"/>" + links + "</svg></body></html>";
    }

    /**
     * Paints every pixel the one colour and encodes the result as PNG with ImageIO; tests compare
     * decoded sizes against width and height.
     */
    public static byte[] png(int width, int height, Color color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Four pages, spreads [0] [1,2] [3] in the given direction; page 0 links to page 2 and to the web. */
    public static byte[] fixedLayout(String direction) throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        // The spine holds four items: p-001 centred, p-002 and p-003 on facing sides, and the
        // image i-004 itself as the last page. With rtl, p-002 is on the right; with ltr the sides
        // swap, so pages 1 and 2 share a spread either way.
        files.put("item/standard.opf", (opf("<meta property=\"rendition:layout\">pre-paginated</meta>",
                "<item id=\"nav\" href=\"navigation-documents.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                        + "<item id=\"p-001\" href=\"xhtml/p-001.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"p-002\" href=\"xhtml/p-002.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"p-003\" href=\"xhtml/p-003.xhtml\" media-type=\"application/xhtml+xml\"/>"
                        + "<item id=\"i-001\" href=\"image/i-001.png\" media-type=\"image/png\"/>"
                        + "<item id=\"i-002\" href=\"image/i-002.png\" media-type=\"image/png\"/>"
                        + "<item id=\"i-003\" href=\"image/i-003.png\" media-type=\"image/png\"/>"
                        + "<item id=\"i-004\" href=\"image/i-004.png\" media-type=\"image/png\"/>",
                "<spine page-progression-direction=\"" + direction + "\">"
                        + "<itemref idref=\"p-001\" properties=\"rendition:page-spread-center\"/>"
                        + "<itemref idref=\"p-002\" properties=\"page-spread-" + ("rtl".equals(direction) ? "right" : "left") + "\"/>"
                        + "<itemref idref=\"p-003\" properties=\"page-spread-" + ("rtl".equals(direction) ? "left" : "right") + "\"/>"
                        + "<itemref idref=\"i-004\"/></spine>")).getBytes(StandardCharsets.UTF_8));
        // The contents point at page 0 and, through a #top fragment, at page 2; the second title
        // is wrapped in ruby with an rt reading.
        files.put("item/navigation-documents.xhtml", ("<?xml version=\"1.0\"?><!DOCTYPE html><html xmlns=\"http://www.w3.org/1999/xhtml\" "
                + "xmlns:epub=\"http://www.idpf.org/2007/ops\"><body><nav epub:type=\"toc\"><ol>"
                + "<li><a href=\"xhtml/p-001.xhtml\">Cover</a></li>"
                + "<li><a href=\"xhtml/p-003.xhtml#top\"><ruby>Chapter 1<rt>ch</rt></ruby></a></li></ol></nav></body></html>")
                .getBytes(StandardCharsets.UTF_8));
        // Page 0's first link is an SVG xlink:href to p-003.xhtml, the third spine item, with a
        // newline before its rectangle; the second is a plain href to a web address.
        files.put("item/xhtml/p-001.xhtml", svgPage("../image/i-001.png",
                "<a xlink:href=\"p-003.xhtml\">\n<rect x=\"5\" y=\"10\" width=\"20\" height=\"15\"/></a>"
                        + "<a href=\"https://example.org/\"><rect x=\"30\" y=\"60\" width=\"20\" height=\"20\"/></a>")
                .getBytes(StandardCharsets.UTF_8));
        files.put("item/xhtml/p-002.xhtml", ("<?xml version=\"1.0\"?><!DOCTYPE html><html xmlns=\"http://www.w3.org/1999/xhtml\"><body>"
                + "<img src=\"../image/i-002.png\"/></body></html>").getBytes(StandardCharsets.UTF_8));
        files.put("item/xhtml/p-003.xhtml", svgPage("../image/i-003.png", "").getBytes(StandardCharsets.UTF_8));
        // The images are 200 by 300, one colour each, named i-001 to i-004 to match the manifest.
        Color[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.ORANGE};
        for (int i = 0; i < 4; i++) {
            files.put("item/image/i-00" + (i + 1) + ".png", png(200, 300, colors[i]));
        }
        return zip(files);
    }

    /** Three pages of different heights, scrolled from top to bottom. */
    public static byte[] webtoon() throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        StringBuilder manifest = new StringBuilder();
        StringBuilder spine = new StringBuilder("<spine>");
        // Spine items refer straight to the images, with no XHTML pages; image i is 100 times i
        // pixels tall, so 100, 200 and 300.
        for (int i = 1; i <= 3; i++) {
            manifest.append("<item id=\"i").append(i).append("\" href=\"image/").append(i).append(".png\" media-type=\"image/png\"/>");
            spine.append("<itemref idref=\"i").append(i).append("\"/>");
            files.put("item/image/" + i + ".png", png(40, 100 * i, Color.GRAY));
        }
        // The flow is scrolled-continuous, and the stated resolution equals the tallest page.
        files.put("item/standard.opf", opf("<meta property=\"rendition:flow\">scrolled-continuous</meta>"
                + "<meta name=\"original-resolution\" content=\"40x300\"/>", manifest.toString(), spine + "</spine>")
                .getBytes(StandardCharsets.UTF_8));
        return zip(files);
    }

    public static byte[] reflowable() throws IOException {
        Map<String, byte[]> files = new LinkedHashMap<>();
        // No rendition:layout meta is given, so this package is reflowable.
        files.put("item/standard.opf", opf("", "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/>",
                "<spine><itemref idref=\"c1\"/></spine>").getBytes(StandardCharsets.UTF_8));
        files.put("item/c1.xhtml", "<html><body><p>Text</p></body></html>".getBytes(StandardCharsets.UTF_8));
        return zip(files);
    }

    private static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // mimetype must be the first entry and uncompressed; a STORED entry needs its size and
            // CRC-32 set before putNextEntry, or ZipOutputStream throws.
            byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry entry = new ZipEntry("mimetype");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(mimetype);
            // Written after mimetype and before any builder entry, so every package starts with
            // the same two entries.
            zip.putNextEntry(new ZipEntry("META-INF/container.xml"));
            zip.write(CONTAINER.getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
            }
        }
        // Read after the try block, so that closing the ZipOutputStream has finished the archive.
        return bytes.toByteArray();
    }

    /** The package encrypted as a server sends it: AES under the content key. */
    public static byte[] encrypt(byte[] book, byte[] key) throws Exception {
        // Plain "AES" leaves mode and padding to the provider's default; the key must be 16, 24 or
        // 32 bytes long.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(book);
    }

    /**
     * Creates or overwrites dir/name, so a second write under the same name replaces the first
     * package.
     */
    public static File write(File dir, String name, byte[] data) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), data);
        return file;
    }
}
