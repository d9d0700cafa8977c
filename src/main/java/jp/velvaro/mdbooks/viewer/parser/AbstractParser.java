/*
 * Base for parsers that read a package which may still be arriving. Each start, and each item the
 * reader adds, runs parseContent on a background task. Returning false cancels that run, and it is
 * retried when more items arrive; once the reader is complete, a cancelled run is reported as
 * incomplete content. A finished run passes its exception, or null, to reportError, which forwards
 * at most one result per start to the listener.
 */
package jp.velvaro.mdbooks.viewer.parser;

import android.os.AsyncTask;

import java.io.IOException;

import jp.velvaro.mdbooks.io.ContentReader;

abstract class AbstractParser implements Parser, ContentReader.Listener {
    protected transient ContentReader reader;
    private transient Listener listener;

    private transient ParseTask task;

    private boolean errorReported;

    private void startTask() {
        new ParseTask().execute();
    }

    /**
     * Runs off the main thread. True means parsing is done; false means the needed items are not
     * there yet.
     */
    protected abstract boolean parseContent() throws Exception;

    private class ParseTask extends AsyncTask<Void, Object, Exception> {
        @Override
        protected void onPreExecute() {
            // Only the latest task is kept, so stop waits on that one alone.
            task = this;
        }

        @Override
        protected Exception doInBackground(Void... params) {
            try {
                if (!parseContent()) {
                    cancel(false);
                }
            } catch (Exception e) {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception error) {
            AbstractParser.this.reportError(error);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A whole package that still lacks what this parser needs will never parse.
            if (reader.isCompletion()) {
                AbstractParser.this.reportError(new IOException("Incomplete content"));
            }
        }
    }

    public void stop() {
        if (task != null) {
            try {
                // Blocks until the last task finishes; its outcome is ignored here.
                task.get();
            } catch (Exception e) {
            }
            task = null;
            listener = null;
        }
    }

    protected void reportError(Exception error) {
        if (errorReported) {
            return;
        }
        errorReported = true;
        if (listener != null) {
            listener.onParseError(this, error);
        }
    }

    @Override
    public void onAddItem(int count) {
        startTask();
    }

    public void start(ContentReader reader, Listener listener) {
        this.reader = reader;
        this.listener = listener;
        // Each start reports once, to the listener it was given.
        errorReported = false;

        reader.setListener(this);
        try {
            reader.open();
        } catch (IOException error) {
            reportError(error);
            return;
        }

        startTask();
    }
}
