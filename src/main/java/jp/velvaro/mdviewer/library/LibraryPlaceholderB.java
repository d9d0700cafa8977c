/*
 * Declares an empty final class with no fields and no methods of its own.
 */
package jp.velvaro.mdviewer.library;

public final class LibraryPlaceholderB {
}
