/*
 * Reads the package's mimetype entry once and reports an EPUB only on an exact match, so extra
 * whitespace or a newline fails the check. Later runs return false, since the entry is already
 * read.
 */
package jp.velvaro.mdbooks.viewer.parser;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class MimetypeParser extends AbstractParser {
    private String mimetype;

    @Override
    protected boolean parseContent() throws Exception {
        if (mimetype != null) {
            return false;
        }
        InputStream stream = reader.getItemStream("mimetype");
        if (stream == null) {
            return false;
        }
        mimetype = IOUtils.toString(stream);
        return true;
    }

    public boolean isEpub() {
        return StringUtils.equals(mimetype, "application/epub+zip");
    }
}
