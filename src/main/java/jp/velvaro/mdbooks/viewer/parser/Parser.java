/*
 * Declares the parser type with a listener for parse errors.
 */
package jp.velvaro.mdbooks.viewer.parser;

public interface Parser {
    public static interface Listener {
        public void onParseError(Parser parser, Exception ex);
    }
}
