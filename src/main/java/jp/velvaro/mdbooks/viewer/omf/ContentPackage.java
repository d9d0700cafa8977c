/*
 * Declares a serializable class with three nested serializable types, none of which has fields or
 * methods.
 */
package jp.velvaro.mdbooks.viewer.omf;

import java.io.Serializable;

class ContentPackage implements Serializable {

    static class Metadata implements Serializable {

    }

    static class TocItem implements Serializable {

    }

    static class PageItem implements Serializable {

    }
}
