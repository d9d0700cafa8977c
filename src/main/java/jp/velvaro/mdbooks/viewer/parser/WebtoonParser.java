/*
 * Presents an EPUB spine as a sequence of page images decoded to bitmaps. parseContent creates one
 * Page per spine entry, linear or not, and takes the image path from the item or its fallback when
 * either is an image. getBitmap serves cached bitmaps; otherwise it resolves a missing image path
 * by parsing the page document, decodes the image and records its size on first decode.
 * getPageSize reports that size or the book's declared resolution, and onAddItem tells the
 * listener that pages are ready.
 */
package jp.velvaro.mdbooks.viewer.parser;

import android.graphics.Bitmap;
import android.util.Size;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import jp.velvaro.mdbooks.viewer.graphics.BitmapDecoder;
import jp.velvaro.mdbooks.viewer.webtoon.Page;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;

public class WebtoonParser extends AbstractParser {

    private final EpubParser epubParser;
    private List<Page> pages;
    /**
     * Decodes images and caches bitmaps by page index.
     */
    private final BitmapDecoder bitmapDecoder = new BitmapDecoder();
    /**
     * Compiled once in the constructor and shared by every lazy image-path lookup.
     */
    private XPathExpression imageXPath;
    private transient Listener pagesListener;

    public WebtoonParser(EpubParser epubParser) {
        this.epubParser = epubParser;
        XPathFactory factory = XPathFactory.newInstance();
        XPath path = factory.newXPath();
        try {
            imageXPath = path.compile("//image/@href | //img/@src");
        } catch (XPathExpressionException ignored) {}
    }

    /**
     * Returns the first image href or img src in the document, resolved against its directory;
     * e.g. "item/xhtml/p-3.xhtml" with "../image/3.jpg" gives "item/image/3.jpg". Returns null
     * when the document is absent, has no such reference, or fails to parse.
     */
    private String resolveImagePath(String filePath, XPathExpression xPathExp) {
        InputStream in = reader.getItemStream(filePath);
        if (in == null) {
            return null;
        }

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(in);
            String imagePath = xPathExp.evaluate(document);
            if (StringUtils.isNotEmpty(imagePath)) {
                return FilenameUtils.concat(FilenameUtils.getFullPath(filePath), imagePath);
            }
        } catch (Exception ex) {}
        return null;
    }

    /**
     * Only the first reported dimensions are kept, so decoding again never changes a known size.
     */
    private static void setPageSizeIfUnknown(Page page, int imageWidth, int imageHeight) {
        if (page.getSize() == null) {
            page.setSize(new Size(imageWidth, imageHeight));
        }
    }

    @Override
    protected boolean parseContent() {
        // Runs once; later calls keep the pages already built.
        if (pages != null) {
            return true;
        }

        List<EpubPackage.Spine.ItemRef> refs = epubParser.opfPackage.spine.itemRefs;
        pages = new ArrayList<>(refs.size());

        // Every spine entry becomes a page, so page indexes equal spine positions.
        for (EpubPackage.Spine.ItemRef itemRef : refs) {
            Page page = new Page();

            EpubPackage.Manifest.Item item = epubParser.findItemForRef(itemRef);
            page.setHref(item.href);

            if (epubParser.isImageItem(item)) {
                page.setImagePath(epubParser.getItemPath(item));
            } else {
                // The content is not an image, so its fallback is tried; if neither is an image,
                // the path stays null and getBitmap resolves it from the document.
                item = epubParser.findFallback(item);
                if (epubParser.isImageItem(item)) {
                    page.setImagePath(epubParser.getItemPath(item));
                }
            }

            pages.add(page);
        }
        return true;
    }

    public Bitmap getBitmap(int index) {
        // Returns null for an index past the end or when the image stream cannot be opened.
        if (index >= pages.size()) {
            return null;
        }

        Bitmap bitmap;
        if ((bitmap = bitmapDecoder.getBitmap(index)) != null) {
            return bitmap;
        }

        Page page = pages.get(index);

        // A resolved path is stored on the page; a null result leads to another attempt on the
        // next call.
        if (page.getImagePath() == null) {
            page.setImagePath(resolveImagePath(epubParser.resolvePath(page.getHref()), imageXPath));
        }

        InputStream in = reader.getItemStream(page.getImagePath());
        if (in == null) {
            return null;
        }

        // The decoder reports the image dimensions, which become the page size if none is set; the
        // bitmap is then cached under the page index.
        bitmap = bitmapDecoder.decode(in, (width, height) -> WebtoonParser.setPageSizeIfUnknown(page, width, height));
        bitmapDecoder.cacheBitmap(index, bitmap);
        return bitmap;
    }

    public int getPageCount() {
        return pages.size();
    }

    public Size getPageSize(int index) {
        if (index >= pages.size()) {
            return null;
        }
        // Until a page is decoded its size is unknown, so the book's originalResolution is
        // returned instead.
        Size size = pages.get(index).getSize();
        if (size != null) {
            return size;
        }
        return epubParser.originalResolution;
    }

    public void setListener(Listener listener) {
        this.pagesListener = listener;
    }

    @Override
    public void onAddItem(int count) {
        // Each added batch, whatever its count, fires onPagesReady after the base handling.
        super.onAddItem(count);

        Listener listener = pagesListener;
        if (listener != null) {
            listener.onPagesReady();
        }
    }

    public interface Listener {
        public void onPagesReady();
    }
}
