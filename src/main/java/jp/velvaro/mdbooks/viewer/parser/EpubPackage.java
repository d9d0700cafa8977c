/*
 * Data shape of an EPUB package document as XStream reads it: the metadata, the manifest of items
 * with ids and hrefs, and the spine that orders them. Annotations map elements and attributes to
 * fields. Lists marked implicit collect repeated elements directly under their parent, with no
 * wrapper element. Every class is Serializable, so a parser holding a package can be saved and
 * restored.
 */
package jp.velvaro.mdbooks.viewer.parser;

import androidx.annotation.Keep;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.converters.basic.BooleanConverter;
import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XStreamAlias("package")
public class EpubPackage implements Serializable {

    @XStreamAlias("opf:metadata")
    Metadata metadata = new Metadata();

    @XStreamAlias("opf:manifest")
    Manifest manifest = new Manifest();

    @XStreamAlias("opf:spine")
    Spine spine = new Spine();

    static class Metadata implements Serializable {
        @XStreamImplicit(itemFieldName = "dc:title")
        List<String> title;

        @XStreamImplicit(itemFieldName = "dc:creator")
        List<String> creator;

        @XStreamAlias("dc:publisher")
        String publisher;

        @XStreamImplicit(itemFieldName = "opf:meta")
        List<Meta> meta = new ArrayList<>();

        /**
         * Element text goes to value and the other fields come from attributes, so both
         * name/content metas and property metas fit one class.
         */
        @XStreamConverter(value = ToAttributedValueConverter.class, strings = {"value"})
        static class Meta implements Serializable {
            @XStreamAlias("name")
            @XStreamAsAttribute
            String name;
            @XStreamAlias("content")
            @XStreamAsAttribute
            String content;
            @XStreamAlias("property")
            @XStreamAsAttribute
            String property;
            // This field is only set by reflection, so it is kept from being removed by code
            // shrinking.
            @Keep
            String value;
        }
    }

    static class Manifest implements Serializable {
        @XStreamImplicit(itemFieldName = "item")
        List<Item> items = new ArrayList<>();

        static class Item implements Serializable {
            @XStreamAlias("id")
            @XStreamAsAttribute
            String id;
            @XStreamAlias("href")
            @XStreamAsAttribute
            String href;
            @XStreamAlias("media-type")
            @XStreamAsAttribute
            String mediaType;
            /**
             * Id of another manifest item to use in place of this one.
             */
            @XStreamAlias("fallback")
            @XStreamAsAttribute
            String fallback;
            @XStreamAlias("properties")
            @XStreamAsAttribute
            String properties;
        }
    }

    /**
     * Reading order of the book; each entry names a manifest item by its id.
     */
    static class Spine implements Serializable {
        @XStreamAlias("page-progression-direction")
        @XStreamAsAttribute
        String pageProgressionDirection;

        @XStreamImplicit(itemFieldName = "itemref")
        List<ItemRef> itemRefs = new ArrayList<>();

        static class ItemRef implements Serializable {
            @XStreamAlias("idref")
            @XStreamAsAttribute
            String idRef;
            /**
             * Attribute text yes and no are read as true and false.
             */
            @XStreamAlias("linear")
            @XStreamAsAttribute
            @XStreamConverter(value = BooleanConverter.class, booleans = {false}, strings = {"yes", "no"})
            boolean linear = true;

            @XStreamAlias("properties")
            @XStreamAsAttribute
            String properties;
        }
    }
}
