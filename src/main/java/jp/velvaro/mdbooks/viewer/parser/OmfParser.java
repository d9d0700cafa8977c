/*
 * Turns the EPUB package read by an EpubParser into a list of fixed-layout pages, groups them into
 * spreads, finds each page's image, and builds per-page clickable link areas from SVG markup.
 * parseContent compiles the XPath queries and builds the page and spread lists from the linear
 * spine entries. It then resolves page images up to the first item the reader lacks, and starts a
 * background thread that fills every page's clickable map and reports completion through the
 * Listener. Pages, spreads, locators and loadIndex are serializable state, while the XPath
 * expressions, the listener and the EpubParser are transient. getLocators separately maps the
 * navigation document's table of contents onto page indexes.
 */
package jp.velvaro.mdbooks.viewer.parser;

import android.os.Process;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import jp.velvaro.mdbooks.viewer.model.BasePageLocator;
import jp.velvaro.mdbooks.viewer.model.PageLocator;
import jp.velvaro.mdbooks.viewer.omf.PageClickableMap;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OmfParser extends AbstractParser implements Serializable {
    /**
     * Receives onLoaded and onProgress; stop clears it, so later callbacks are dropped.
     */
    private transient OmfParser.Listener loadListener;

    /**
     * Page index last passed to onProgress; -1 until the first reported error, which only sets it
     * to 0 without notifying.
     */
    private int lastErrorIndex = -1;

    /**
     * Transient, so not serialized; parseContent compiles all four before any page work uses them.
     */
    private transient XPathExpression imageHrefXPath;
    private transient XPathExpression objectXPath;
    private transient XPathExpression svgImageXPath;
    private transient XPathExpression svgLinkXPath;

    /**
     * Linear spine pages in reading order; a page's index is its position here.
     */
    private ArrayList<OmfPage> pages;
    private ArrayList<ArrayList<OmfPage>> spreads;
    /**
     * First page whose content, fallback or image item the reader did not yet contain when
     * resolvePageImages stopped; equals the page count when every page resolved.
     */
    private int loadIndex;
    private boolean loaded = false;
    /**
     * Table-of-contents locators cached by getLocators.
     */
    private ArrayList<PageLocator> locators;

    private transient EpubParser epubParser;

    public OmfParser(EpubParser epubParser) {
        this.epubParser = epubParser;
    }

    /**
     * Resolves path against the directory of parent, normalizing dot segments; e.g. parent
     * "OEBPS/nav.xhtml" and path "xhtml/p-001.xhtml" give "OEBPS/xhtml/p-001.xhtml".
     */
    private String resolvePath(String parent, String path) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(parent), path);
    }

    /**
     * Returns null only when the page's document is not in the reader; any parse or XPath failure
     * is swallowed and the map is returned as filled so far.
     */
    private PageClickableMap buildClickableMap(String path, OmfPage page) {
        InputStream in = reader.getItemStream(path);
        if (in == null) {
            return null;
        }

        PageClickableMap clickableMap = new PageClickableMap();

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // The default factory is not namespace aware, so the XPath queries match element names
            // as written and attributes are read by qualified names such as xlink:href.
            Document document = builder.parse(in);
            Element imageElement = (Element) svgImageXPath.evaluate(document, XPathConstants.NODE);
            // No inline SVG image: try an HTML object embedding an SVG file, resolve its path
            // against the page, and search that file instead.
            if (imageElement == null) {
                Element objectElement = (Element) objectXPath.evaluate(document, XPathConstants.NODE);
                if (objectElement != null) {
                    String type = objectElement.getAttribute("type");
                    if (type != null && type.equals("image/svg+xml")) {
                        String svgItemPath = objectElement.getAttribute("data");
                        if (svgItemPath != null) {
                            svgItemPath = page.resolvePath(svgItemPath);
                            InputStream svgFileIn = reader.getItemStream(svgItemPath);
                            if (svgFileIn != null) {
                                DocumentBuilderFactory svgFileFactory = DocumentBuilderFactory.newInstance();
                                DocumentBuilder svgFileBuilder = svgFileFactory.newDocumentBuilder();
                                // document now points at the SVG file, so the link search below
                                // runs in the same document where the image was found.
                                document = svgFileBuilder.parse(svgFileIn);
                                if (document != null) {
                                    imageElement = (Element) svgImageXPath.evaluate(document, XPathConstants.NODE);
                                }
                            }
                        }
                    }
                }
            }

            // Links are collected only when an image exists and setSize accepts its width and
            // height.
            if (imageElement != null && clickableMap.setSize(imageElement.getAttribute("width"), imageElement.getAttribute("height"))) {

                NodeList anchorElements = (NodeList) svgLinkXPath.evaluate(document, XPathConstants.NODESET);
                for (int i = 0; i < anchorElements.getLength(); i ++) {
                    Element anchorElement = (Element) anchorElements.item(i);
                    // Prefer xlink:href and fall back to plain href; DOM getAttribute yields an
                    // empty string for a missing attribute.
                    String href = anchorElement.getAttribute("xlink:href");
                    if (href == null || href.isEmpty()) {
                        href = anchorElement.getAttribute("href");
                    }
                    // The first element child of the link, skipping text and comment nodes,
                    // supplies the hit rectangle's x, y, width and height.
                    Node rectNode = anchorElement.getFirstChild();
                    while (rectNode != null && rectNode.getNodeType() != Node.ELEMENT_NODE) {
                        rectNode = rectNode.getNextSibling();
                    }
                    Element rectElement = (Element) rectNode;
                    if (href != null && rectElement != null) {
                        clickableMap.addRect(
                            href,
                            indexOfPageFile(href),
                            rectElement.getAttribute("x"),
                            rectElement.getAttribute("y"),
                            rectElement.getAttribute("width"),
                            rectElement.getAttribute("height")
                        );
                    }
                }
            }
        } catch (Exception ex) {}
        return clickableMap;
    }

    /**
     * Finds the first image href or img src in the item and resolves it against the item's
     * directory; returns null when the item is absent, has no such reference, or fails to parse.
     */
    private String readCoverPath(String itemPath) {
        InputStream in = reader.getItemStream(itemPath);
        if (in == null) {
            return null;
        }

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(in);
            // String evaluation of the union yields the value of the first matching attribute in
            // document order, or an empty string when none match.
            String coverPath = imageHrefXPath.evaluate(document);
            if (StringUtils.isNotEmpty(coverPath)) {
                return resolvePath(itemPath, coverPath);
            }
        } catch (Exception ex) {}
        return null;
    }

    /**
     * Matches file against the last path component of each page's content href: "p-002.xhtml"
     * matches a page whose href is "xhtml/p-002.xhtml". Any string containing "http" gives -1, and
     * a name with no match gives 0, the first page.
     */
    private int indexOfPageFile(String file) {
        if (file.contains("http")) {
            return -1;
        }

        int index = 0;
        for (OmfPage page : pages) {
            EpubPackage.Manifest.Item contentItem = page.contentItem;
            if (contentItem != null && contentItem.href != null) {
                File itemFile = new File(page.contentItem.href);
                if (itemFile.getName().equals(file)) {
                    return index;
                }
            }
            index ++;
        }
        return 0;
    }

    /**
     * Takes the first recognized spread token among the space-separated properties; e.g.
     * "rendition:layout-pre-paginated page-spread-right" yields RIGHT. Missing properties or no
     * recognized token yield DEFAULT.
     */
    private PageSpread parseSpread(EpubPackage.Spine.ItemRef itemRef) {
        if (itemRef.properties == null) {
            return PageSpread.DEFAULT;
        }

        PageSpread spread = PageSpread.DEFAULT;
        for (String property : itemRef.properties.split(" ")) {
            if (property.equals("page-spread-left")) {
                spread = PageSpread.LEFT;
                break;
            } else if (property.equals("page-spread-right")) {
                spread = PageSpread.RIGHT;
                break;
            } else if (property.equals("rendition:page-spread-center")) {
                spread = PageSpread.CENTER;
                break;
            }
        }
        return spread;
    }

    /**
     * True for image media types other than SVG: "image/jpeg" passes, while "image/svg+xml", a
     * null item and a null media type do not.
     */
    private boolean isImageItem(EpubPackage.Manifest.Item item) {
        return item != null && StringUtils.startsWith(item.mediaType, "image/") && !StringUtils.endsWith(item.mediaType, "/svg+xml");
    }

    /**
     * Reads the listener once into a local, so a concurrent stop() clearing the field cannot null
     * it between the check and the call.
     */
    private void markLoaded() {
        loaded = true;
        OmfParser.Listener listener = loadListener;
        if (listener != null) {
            listener.onLoaded();
        }
    }

    /**
     * Walks from loadIndex, setting each page's label to its image path: from the content
     * document, else from the fallback document, else the empty string meaning no image. It stops
     * at the first page whose needed document or found image the reader does not contain, leaving
     * loadIndex there. Pages labelled in buildPageList skip straight to the image check. Always
     * starts the preload thread and returns true.
     */
    private boolean resolvePageImages() {
        int index = loadIndex;
        for (; index < pages.size(); index ++) {
            OmfPage page = pages.get(index);
            if (page.label == null) {
                String itemPath = page.getContentPath();
                if (reader.containsItem(itemPath)) {
                    page.label = readCoverPath(itemPath);
                } else break;
            }
            if (page.label == null && page.spineItem != null) {
                String itemPath = page.getSpinePath();
                if (reader.containsItem(itemPath)) {
                    page.label = readCoverPath(itemPath);
                } else break;
            }
            if (page.label == null) {
                page.label = "";
            } else if (!reader.containsItem(page.label)) break;
        }
        loadIndex = index;

        startPreloadThread();
        return true;
    }

    /**
     * Builds pages and spreads only once; a non-null pages list, including one restored by
     * deserialization, returns at once.
     */
    private boolean buildPageList() {
        if (pages != null) {
            return true;
        }

        List<EpubPackage.Manifest.Item> items = epubParser.opfPackage.manifest.items;
        // Manifest items indexed by id; a duplicate id keeps the later item.
        Map<String, EpubPackage.Manifest.Item> itemById = new HashMap<>(items.size());
        for (EpubPackage.Manifest.Item item : items) {
            itemById.put(item.id, item);
        }

        List<EpubPackage.Spine.ItemRef> refs = epubParser.opfPackage.spine.itemRefs;
        pages = new ArrayList<>(refs.size());
        spreads = new ArrayList<>(refs.size());
        ArrayList<OmfPage> spreadPages = null;
        for (EpubPackage.Spine.ItemRef itemRef : refs) {
            // Non-linear spine entries get no page, so page indexes count linear entries only.
            if (!itemRef.linear) {
                continue;
            }
            OmfPage page = new OmfPage(epubParser.rootFilePath);
            page.spread = parseSpread(itemRef);
            page.contentItem = itemById.get(itemRef.idRef);
            // The content item's fallback, used when the content is not itself an image.
            page.spineItem = itemById.get(page.contentItem.fallback);

            // Pages whose content or fallback is a bitmap image get their label now;
            // resolvePageImages handles the rest.
            if (isImageItem(page.contentItem)) {
                page.label = page.getContentPath();
            } else if (isImageItem(page.spineItem)) {
                page.label = page.getSpinePath();
            }

            // A page opens a new spread when there is none yet or the current spread's last page
            // refuses its spread side for the reading direction. E.g. if the second page is
            // accepted and the third refused, spreads are [p0, p1] and [p2], and numbers are 0, 0,
            // 1.
            if (spreadPages == null || !spreadPages.get(spreadPages.size() - 1).acceptsSpread(page.spread, epubParser.leftToRight)) {
                spreadPages = new ArrayList<>(2);
                spreads.add(spreadPages);
            }
            pages.add(page);
            spreadPages.add(page);
            // index is the page's position in pages; number is its spread's position in spreads.
            page.index = pages.size() - 1;
            page.number = spreads.size() - 1;
        }
        return true;
    }

    public void setListener(OmfParser.Listener listener) {
        loadListener = listener;
    }

    @Override
    public void stop() {
        // Cleared first, so the preload thread, which may still be running, reports nothing once
        // stopping begins.
        loadListener = null;
        super.stop();
    }

    @Override
    protected void reportError(Exception ex) {
        // After the base handler runs, the first error only moves lastErrorIndex from -1 to 0.
        // Each later error sends onProgress(loadIndex) when loadIndex differs from the last value
        // sent. E.g. later errors at loadIndex 5, 5 and 7 send 5 then 7, and one at 0 sends
        // nothing.
        super.reportError(ex);
        if (lastErrorIndex < 0) {
            lastErrorIndex = 0;
        } else {
            int index = loadIndex;
            if (lastErrorIndex != index) {
                lastErrorIndex = index;
                OmfParser.Listener listener = loadListener;
                if (listener != null) {
                    listener.onProgress(index);
                }
            }
        }
    }

    @Override
    protected boolean parseContent() throws Exception {
        // The compiled expressions are transient, so they are rebuilt on every parse before
        // resolvePageImages and the preload thread use them.
        XPathFactory factory = XPathFactory.newInstance();
        XPath path = factory.newXPath();

        imageHrefXPath = path.compile("//image/@href | //img/@src");
        svgImageXPath = path.compile("//svg/image");
        objectXPath = path.compile("//html//object");
        svgLinkXPath = path.compile("//svg/a");

        buildPageList();
        resolvePageImages();
        return true;
    }

    /**
     * Starts a new background-priority thread on each call. The thread builds the clickable map of
     * every page lacking one, in order and regardless of loadIndex, then calls markLoaded.
     */
    private boolean startPreloadThread() {
        Thread preloadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                for (int i = 0; i < pages.size(); i++) {
                    OmfPage page = pages.get(i);
                    if (page.clickableMap == null) {
                        loadClickableMap(page);
                    }
                }
                markLoaded();
            }
        });
        preloadThread.start();
        return true;
    }

    /**
     * Keeps any existing map when the page's document is absent, since buildClickableMap then
     * returns null.
     */
    public void loadClickableMap(OmfPage page) {
        PageClickableMap map;
        if ((map = buildClickableMap(page.getContentPath(), page)) != null) {
            page.clickableMap = map;
        }
    }

    public OmfPage getPage(int index) {
        return pages.get(index);
    }

    public int getLoadIndex() {
        return loadIndex;
    }

    /**
     * label holds the page's resolved image path, so this opens that image.
     */
    public InputStream getPageStream(int index) {
        OmfPage page = pages.get(index);
        return reader.getItemStream(page.label);
    }

    /**
     * index is a spread number as stored in OmfPage.number, not a page index.
     */
    public List<OmfPage> getSpread(int index) {
        return spreads.get(index);
    }

    public int getPageCount() {
        return pages.size();
    }

    /**
     * onLoaded fires after the preload thread has processed every page; onProgress receives
     * loadIndex from reportError.
     */
    public interface Listener {
        void onLoaded();
        void onProgress(int progress);
    }

    public boolean isRightToLeft() {
        return !epubParser.leftToRight;
    }

    /**
     * Built once and cached. Uses the first manifest item whose properties equal "nav" exactly,
     * and with none an empty list is cached. When the nav document cannot be opened, the empty
     * list is returned without being stored, so a later call tries again. A parse failure keeps
     * the locators found so far.
     */
    public ArrayList<PageLocator> getLocators() {
        if (locators != null) {
            return locators;
        }
        ArrayList<PageLocator> list = new ArrayList<>();

        Optional<EpubPackage.Manifest.Item> first = epubParser.opfPackage.manifest.items.stream().filter(item -> StringUtils.equals(item.properties, "nav")).findFirst();
        if (!first.isPresent()) {
            locators = list;
            return list;
        }
        var item = first.get();
        var path = resolvePath(epubParser.rootFilePath, item.href);
        var input = reader.getItemStream(path);
        if (input == null) {
            return list;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(input);
            var xPath = XPathFactory.newInstance().newXPath();
            var objs = (NodeList) xPath.evaluate("//nav", document, XPathConstants.NODESET);
            // Ruby rt elements are removed, last first, so anchor text content omits the readings.
            var rt = (NodeList) xPath.compile(".//rt").evaluate(document, XPathConstants.NODESET);
            for (int i = rt.getLength() - 1; i >= 0; i--) {
                rt.item(i).getParentNode().removeChild(rt.item(i));
            }
            var aXpath = xPath.compile(".//a");
            for (int i = 0; i < objs.getLength(); i++) {
                var obj = objs.item(i);
                var epubTypeAttr = obj.getAttributes().getNamedItem("epub:type");
                final String epubType;
                if (epubTypeAttr == null) {
                    epubType = null;
                } else {
                    epubType = epubTypeAttr.getNodeValue();
                }
                // Only nav elements without epub:type or with epub:type "toc" are read; page-list,
                // landmarks and others are skipped.
                if (epubType != null && ! StringUtils.equals(epubType, "toc")) {
                    continue;
                }

                var anchorObjs = (NodeList) aXpath.evaluate(obj, XPathConstants.NODESET);
                for (int j = 0; j < anchorObjs.getLength(); j++) {
                    var anchorObj = anchorObjs.item(j);
                    var hrefAttr = anchorObj.getAttributes().getNamedItem("href");
                    String href;
                    if (hrefAttr == null) {
                        href = null;
                    } else {
                        href = hrefAttr.getNodeValue();
                    }

                    href = resolvePath(path, href);
                    // An anchor without a target names no page
                    if (href == null) {
                        continue;
                    }
                    // Drops the fragment, so "OEBPS/xhtml/p-005.xhtml#s1" matches the page whose
                    // content path is "OEBPS/xhtml/p-005.xhtml".
                    href = href.replaceAll("#(.*)", "");

                    // The first page with that content path gets a locator carrying its index and
                    // the anchor's text; links to files with no page add nothing.
                    for (OmfPage page: pages) {
                        if (StringUtils.equals(page.getContentPath(), href)) {
                            list.add(BasePageLocator.builder().pageIndex(Long.valueOf(page.getIndex())).text(anchorObj.getTextContent()).build());
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {}
        locators = list;
        return list;
    }
}
