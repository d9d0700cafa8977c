/*
 * Holds seven viewer options, each starting at a default, which code outside this package can set
 * only through the nested Builder, since the fields and constructors are package-private. The
 * Builder writes into a private working instance, and build() hands out a copy made by the copy
 * constructor, so later Builder calls never change a config already built. Public getters expose
 * the stored values, the nested enums define the allowed values, and the class is Serializable so
 * ViewerDialogFragment can pass a config through its arguments Bundle.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import androidx.annotation.Keep;

import java.io.Serializable;

/**
 * ビューワの設定。
 *
 * 初期状態や表示位置などの指定を行う。
 *
 * {@link Builder} クラスのメソッド経由で値の指定を行う。
 * 指定しない場合は各フィールドの初期値が既定値となる。
 */
@Keep
public class ViewerConfig implements Serializable
{
    /**
     * 開く際の初期表示ページ指定。
     */
    InitialPage initialPage = InitialPage.FIRST;

    /**
     * Each getter returns the field exactly as stored; the Builder setters do not reject null, so
     * any getter may return null if a setter was given null.
     */
    public BookmarkButtonMode getBookmarkButtonModeFixed() {
        return bookmarkButtonModeFixed;
    }

    public BookmarkButtonMode getBookmarkButtonModeReflow() {
        return bookmarkButtonModeReflow;
    }

    public BookmarkButtonPosition getBookmarkButtonPosition() {
        return bookmarkButtonPosition;
    }

    public CloseButtonPosition getCloseButtonPosition() {
        return closeButtonPosition;
    }

    public HighlightMode getHighlightMode() {
        return highlightMode;
    }

    public InitialPage getInitialPage() {
        return initialPage;
    }

    public WebtoonViewerUse getWebtoonViewerUse() {
        return webtoonViewerUse;
    }

    /**
     * ブックマーク操作のモードの定義(Reflow)。
     */
    BookmarkButtonMode bookmarkButtonModeReflow = BookmarkButtonMode.ENABLE;

    /**
     * ブックマーク操作のモードの定義(Fixed)。
     */
    BookmarkButtonMode bookmarkButtonModeFixed = BookmarkButtonMode.ENABLE;

    /**
     * ハイライトのモードの定義。
     */
    HighlightMode highlightMode = HighlightMode.ENABLE;

    /**
     * 閉じるボタンの位置
     */
    CloseButtonPosition closeButtonPosition = CloseButtonPosition.RIGHT;

    /**
     * ブックマークボタンの位置
     */
    BookmarkButtonPosition bookmarkButtonPosition = BookmarkButtonPosition.LEFT;

    /**
     * 縦読み設定の指定
     */
    WebtoonViewerUse webtoonViewerUse = WebtoonViewerUse.Disable;

    /**
     * Leaves every field at its default; package-private, so callers outside this package start
     * from Builder instead.
     */
    ViewerConfig(){
    }

    /**
     * Copies all seven fields one by one; a field added to the class must also be copied here, or
     * build() will return it at its default value regardless of what the Builder set.
     */
    ViewerConfig(ViewerConfig config) {
        initialPage = config.initialPage;
        bookmarkButtonModeFixed = config.bookmarkButtonModeFixed;
        bookmarkButtonModeReflow = config.bookmarkButtonModeReflow;
        highlightMode = config.highlightMode;
        closeButtonPosition = config.closeButtonPosition;
        bookmarkButtonPosition = config.bookmarkButtonPosition;
        webtoonViewerUse = config.webtoonViewerUse;
    }

    /**
     * Every setter returns this so calls can be chained, and none validates its argument, so a
     * null is stored as given.
     */
    @Keep
    public static class Builder
    {
        /**
         * Working instance changed by each setter; it is never handed out, only copied by build().
         */
        private final ViewerConfig config = new ViewerConfig();

        /**
         * Each call returns a fresh copy, so one Builder can yield several configs: build(), then
         * setInitialPage(LAST), then build() gives one config with FIRST and a second with LAST.
         */
        public ViewerConfig build()
        {
            return new ViewerConfig(config);
        }


        /**
         * ブックマークボタンのモードを指定する(Fixed/Reflow共通)。
         *
         * @param mode モードの指定
         * @return ViewerConfigのBuilder
         */
        public Builder setBookmarkButtonMode(BookmarkButtonMode mode)
        {
            // Writes both fields, so call order decides the result: setBookmarkButtonMode(HIDE)
            // followed by setBookmarkButtonModeReflow(ENABLE) leaves Fixed HIDE and Reflow ENABLE,
            // while the reverse order leaves both HIDE.
            config.bookmarkButtonModeFixed = mode;
            config.bookmarkButtonModeReflow = mode;
            return this;
        }

        /**
         * ブックマークボタンのモードを指定する(Fixed)。
         *
         * @param mode モードの指定
         * @return ViewerConfigのBuilder
         */
        public Builder setBookmarkButtonModeFixed(BookmarkButtonMode mode)
        {
            // Touches only the Fixed field, leaving the Reflow mode as it was.
            config.bookmarkButtonModeFixed = mode;
            return this;
        }

        /**
         * ブックマークボタンのモードを指定する(Reflow)。
         *
         * @param mode モードの指定
         * @return ViewerConfigのBuilder
         */
        public Builder setBookmarkButtonModeReflow(BookmarkButtonMode mode)
        {
            // Touches only the Reflow field, leaving the Fixed mode as it was.
            config.bookmarkButtonModeReflow = mode;
            return this;
        }

        /**
         * ブックマークボタンの位置を指定する。
         *
         * @param position ブックマークボタンの位置
         * @return ViewerConfigのBuilder
         */
        public Builder setBookmarkButtonPosition(BookmarkButtonPosition position)
        {
            config.bookmarkButtonPosition = position;
            return this;
        }

        /**
         * 閉じるボタンの位置を設定する。
         *
         * @param position 閉じるボタンの位置
         * @return ViewerConfigのBuilder
         */
        public Builder setCloseButtonPosition(CloseButtonPosition position)
        {
            config.closeButtonPosition = position;
            return this;
        }

        /**
         * ハイライトのモードを設定する。
         *
         * @param mode ハイライトのモード
         * @return ViewerConfigのBuilder
         */
        public Builder setHighlightMode(HighlightMode mode)
        {
            config.highlightMode = mode;
            return this;
        }

        /**
         * 開いたときに表示するページを設定する。
         *
         * @param page 開いたときに表示するページ
         * @return ViewerConfigのBuilder
         */
        public Builder setInitialPage(InitialPage page)
        {
            config.initialPage = page;
            return this;
        }

        /**
         * 縦読み設定を指定
         *
         * @param use 縦読み設定
         * @return ViewerConfigのBuilder
         */
        public Builder setWebtoonViewerUse(WebtoonViewerUse use)
        {
            config.webtoonViewerUse = use;
            return this;
        }
    }

    /**
     * 開く時の初期ページ表示の定義。
     */
    @Keep
    public enum InitialPage
    {
        /**
         * 最初のページ
         */
        FIRST,

        /**
         * 最後のページ
         */
        LAST,

        /**
         * 最近読んだページ
         */
        RECENT
    }

    /**
     * ブックマークボタンモードの定義
     */
    @Keep
    public enum BookmarkButtonMode
    {
        /**
         * ボタン非表示
         */
        HIDE,

        /**
         * ボタン不活
         */
        DISABLE,

        /**
         * ボタン活
         */
        ENABLE
    }

    /**
     * ハイライトのモード
     */
    @Keep
    public enum HighlightMode {
        /**
         * 無効化
         */
        DISABLE,

        /**
         * 有効化
         */
        ENABLE,
    }

    /**
     * 閉じるボタンの位置設定
     */
    @Keep
    public enum CloseButtonPosition {
        /**
         * 左に指定
         */
        LEFT,

        /**
         * 右に指定
         */
        RIGHT,
    }

    /**
     * ブックマークボタンの位置設定
     */
    @Keep
    public enum BookmarkButtonPosition {
        /**
         * 左に指定
         */
        LEFT,

        /**
         * 右に指定
         */
        RIGHT,
    }

    /**
     * 縦読み設定の種別
     */
    @Keep
    public enum WebtoonViewerUse {
        /**
         * 縦読み無効
         */
        Disable,

        /**
         * 縦読み有効
         */
        Enable,
    }
}
