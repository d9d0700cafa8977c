/*
 * Reads an EPUB's layout facts in two steps. First, container.xml gives the package document path;
 * then that document is loaded through XStream, and its meta entries set the fixed-layout,
 * scrolling, reading-direction and resolution flags. Each step caches its result, so parseContent
 * can be rerun as items arrive and stops at the first file not yet present. Manifest items are
 * then indexed by id, and the lookup and path helpers resolve hrefs against the package document's
 * folder.
 */
package jp.velvaro.mdbooks.viewer.parser;

import android.util.Size;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;

public class EpubParser extends AbstractParser implements Serializable {
    String rootFilePath;
    EpubPackage opfPackage;
    Map<String, EpubPackage.Manifest.Item> itemsById;
    boolean fixedLayout;
    boolean leftToRight;
    boolean scrollable;
    /** Size is not serializable: writeObject and readObject carry it as its text. */
    transient Size originalResolution;

    /**
     * Size is written as its text, for example 1200x1600, which readObject turns back with
     * Size.parseSize; null round-trips as null.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(originalResolution == null ? null : originalResolution.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String size = (String) in.readObject();
        originalResolution = size == null ? null : Size.parseSize(size);
    }

    private boolean loadRootPath() throws Exception {
        if (rootFilePath != null) {
            return true;
        }
        // Null means the entry has not arrived yet; returning false lets a later run try again.
        InputStream stream = reader.getItemStream("META-INF/container.xml");
        if (stream == null) {
            return false;
        }
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
        XPath xpath = XPathFactory.newInstance().newXPath();
        // Takes the string value of the first matching rootfile's full-path attribute, for example
        // OEBPS/content.opf.
        rootFilePath = xpath.evaluate("/container/rootfiles/rootfile/@full-path", document);
        return true;
    }

    private boolean loadPackage() throws Exception {
        if (opfPackage != null) {
            return true;
        }
        InputStream stream = reader.getItemStream(rootFilePath);
        if (stream == null) {
            return false;
        }
        try {
            XStream xstream = new XStream(new PureJavaReflectionProvider());
            xstream.ignoreUnknownElements();
            // Everything is denied first, then only nulls, primitives and the package classes
            // below are allowed, so the XML can only build those types.
            xstream.addPermission(NoTypePermission.NONE);
            xstream.addPermission(NullPermission.NULL);
            xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
            xstream.allowTypes(new Class[]{
                    String.class,
                    ArrayList.class,
                    EpubPackage.class,
                    EpubPackage.Metadata.class,
                    EpubPackage.Metadata.Meta.class,
                    EpubPackage.Manifest.class,
                    EpubPackage.Manifest.Item.class,
                    EpubPackage.Spine.class,
                    EpubPackage.Spine.ItemRef.class
            });
            xstream.processAnnotations(EpubPackage.class);
            opfPackage = (EpubPackage) xstream.fromXML(stream);
            // Entries are applied in document order, so a later one overrides an earlier one. For
            // example, book-type comic followed by rendition:layout reflowable leaves fixedLayout
            // false. Scrolling is only ever switched on.
            for (EpubPackage.Metadata.Meta meta : opfPackage.metadata.meta) {
                if (StringUtils.equals(meta.name, "scroll-direction")) {
                    if (StringUtils.equals(meta.content, "ttb")) {
                        scrollable = true;
                        fixedLayout = true;
                    }
                    continue;
                }
                if (StringUtils.equals(meta.name, "book-type")) {
                    fixedLayout = StringUtils.equals(meta.content, "comic");
                    continue;
                }
                if (StringUtils.equals(meta.name, "original-resolution")) {
                    try {
                        originalResolution = Size.parseSize(meta.content);
                    } catch (NumberFormatException e) {
                        // Ignore
                    }
                    continue;
                }

                if (StringUtils.equals(meta.property, "rendition:flow")) {
                    if (StringUtils.equals(meta.value, "scrolled-continuous")) {
                        scrollable = true;
                        fixedLayout = true;
                    }
                    continue;
                }
                if (StringUtils.equals(meta.property, "rendition:layout")) {
                    fixedLayout = StringUtils.equals(meta.value, "pre-paginated");
                    continue;
                }

                // Any omf: property marks the book as fixed layout
                if (StringUtils.startsWith(meta.property, "omf:")) {
                    fixedLayout = true;
                }
            }
            // Reading is left to right unless the spine says rtl, which includes the case where
            // the attribute is absent.
            leftToRight = !StringUtils.equals(opfPackage.spine.pageProgressionDirection, "rtl");
        } catch (Exception e) {
            // An unreadable package document still counts as loaded, as an empty package with no
            // items.
            opfPackage = new EpubPackage();
        }
        List<EpubPackage.Manifest.Item> items = opfPackage.manifest.items;
        // Maps ids to items; a repeated id keeps the last item.
        itemsById = new HashMap<>(items.size());
        for (EpubPackage.Manifest.Item item : items) {
            itemsById.put(item.id, item);
        }
        return true;
    }

    @Override
    protected boolean parseContent() throws Exception {
        if (!loadRootPath()) {
            return false;
        }

        if (!loadPackage()) {
            return false;
        }

        // A reflowable book is only done once the whole package is in; a fixed-layout one is done
        // as soon as its package document is read.
        return fixedLayout || reader.isCompletion();
    }

    EpubPackage.Manifest.Item findItemForRef(EpubPackage.Spine.ItemRef itemRef) {
        return itemsById.get(itemRef.idRef);
    }

    EpubPackage.Manifest.Item findFallback(EpubPackage.Manifest.Item item) {
        return itemsById.get(item.fallback);
    }

    /**
     * For example, image/jpeg passes; image/svg+xml, a missing media type or a null item do not.
     */
    boolean isImageItem(EpubPackage.Manifest.Item item) {
        return item != null
                && StringUtils.startsWith(item.mediaType, "image/")
                && !StringUtils.endsWith(item.mediaType, "/svg+xml");
    }

    /**
     * Resolves against the package document's folder. With OEBPS/content.opf, images/p1.jpg
     * becomes OEBPS/images/p1.jpg; an entry climbing above the root, like ../../a, gives null.
     */
    String resolvePath(String entry) {
        return FilenameUtils.concat(FilenameUtils.getFullPath(rootFilePath), entry);
    }

    String getItemPath(EpubPackage.Manifest.Item item) {
        return resolvePath(item.href);
    }

    public boolean isFixedLayout() {
        return fixedLayout;
    }

    public boolean isScrollable() {
        return scrollable;
    }
}
