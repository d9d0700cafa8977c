package jp.velvaro.mdbooks.viewer.parser;

/**
 * Where a page sits in a two-page spread (the spine item's page-spread property).
 */
public enum PageSpread {
    DEFAULT, LEFT, RIGHT, CENTER
}
