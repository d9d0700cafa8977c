/*
 * Declares an empty final class that has no members of its own.
 */
package jp.velvaro.mdviewer.main;

public final class Placeholder {
}
