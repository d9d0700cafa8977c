/*
 * Declares a final class with no fields, methods or constructors.
 */
package jp.velvaro.mdbooks.viewer.parser;

public final class EmptyMarker {
}
