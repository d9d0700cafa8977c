/*
 * Picks a page viewer by running parsers in a chain, each started from the previous one's
 * callback: MimetypeParser, then EpubParser, then a WebtoonParser or OmfParser built on the EPUB
 * parser. Each parser started is kept in parsers so release can stop them. Whichever branch ends
 * the chain calls finish, which hands the listener at most one result and then drops it.
 */
package jp.velvaro.mdbooks.viewer.fragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.velvaro.mdbooks.io.ContentReader;
import jp.velvaro.mdbooks.viewer.exception.NotSupportedContentException;
import jp.velvaro.mdbooks.viewer.omf.PageFragment;
import jp.velvaro.mdbooks.viewer.parser.EpubParser;
import jp.velvaro.mdbooks.viewer.parser.MimetypeParser;
import jp.velvaro.mdbooks.viewer.parser.OmfParser;
import jp.velvaro.mdbooks.viewer.parser.Parser;
import jp.velvaro.mdbooks.viewer.parser.WebtoonParser;
import jp.velvaro.mdbooks.viewer.webtoon.WebtoonFragment;

/**
 * Finds what a package holds and makes its viewer: a fixed-layout EPUB gets PageFragment, a
 * scrolling one the webtoon viewer; any other book is refused. The result comes on the main
 * thread.
 */
public class PageViewerFactory {
    public interface Listener {
        void onResult(PageViewerFragment result, Exception e);
    }

    private final List<Parser> parsers = new ArrayList<>();
    private Listener listener;

    /**
     * Parsers started here join the list and stay there until release.
     */
    public void start(final ContentReader reader, Viewer.ContentType contentType, Listener listener) {
        this.listener = listener;
        final MimetypeParser mimetypeParser = new MimetypeParser();
        parsers.add(mimetypeParser);
        mimetypeParser.start(reader, (parser, error) -> {
            if (error != null) {
                finish(null, error);
            } else if (!mimetypeParser.isEpub()) {
                // A package that is read without error but is not EPUB ends with an IOException.
                finish(null, new IOException("Not an EPUB package"));
            } else {
                parseEpub(reader);
            }
        });
    }

    private void parseEpub(final ContentReader reader) {
        final EpubParser epubParser = new EpubParser();
        parsers.add(epubParser);
        epubParser.start(reader, (parser, error) -> {
            if (error != null) {
                finish(null, error);
            } else if (epubParser.isFixedLayout() && epubParser.isScrollable()) {
                final WebtoonParser webtoonParser = new WebtoonParser(epubParser);
                parsers.add(webtoonParser);
                webtoonParser.start(reader, (p, e) -> {
                    WebtoonFragment fragment = new WebtoonFragment();
                    fragment.setParser(webtoonParser);
                    // The fragment is made even when the parser reported an error; finish then
                    // drops it and passes only the error.
                    finish(fragment, e);
                });
            } else if (epubParser.isFixedLayout()) {
                final OmfParser omfParser = new OmfParser(epubParser);
                parsers.add(omfParser);
                omfParser.start(reader, (p, e) -> {
                    PageFragment fragment = new PageFragment();
                    fragment.setParser(omfParser);
                    finish(fragment, e);
                });
            } else {
                // Neither fixed layout nor scrolling: the book is refused with a detail the caller
                // can read.
                finish(null, new NotSupportedContentException(NotSupportedContentException.Detail.UNSUPPORTED_REFLOW));
            }
        });
    }

    private void finish(PageViewerFragment fragment, Exception error) {
        Listener current = listener;
        // Clearing the listener before calling it makes any later finish, and any finish after
        // release, do nothing.
        listener = null;
        if (current != null) {
            // An error always wins: the listener then gets a null fragment with the exception.
            current.onResult(error == null ? fragment : null, error);
        }
    }

    /** Stops the parsers; no result comes after this. */
    public void release() {
        listener = null;
        for (Parser parser : parsers) {
            if (parser instanceof MimetypeParser) {
                ((MimetypeParser) parser).stop();
            } else if (parser instanceof EpubParser) {
                ((EpubParser) parser).stop();
            }
        }
        parsers.clear();
    }
}
