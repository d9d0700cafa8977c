/*
 * Parses a generated webtoon-style book from a temporary folder and waits until the parser calls
 * back. It then writes the parser through Java serialization, reads it back, and checks that the
 * original resolution and the scrollable flag survive the round trip.
 */
package jp.velvaro.mdbooks.viewer.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static jp.velvaro.mdcms.StoreServerSupport.until;

import android.util.Size;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import jp.velvaro.mdbooks.io.ContentReaderFactory;
import jp.velvaro.mdbooks.viewer.TestBooks;

@RunWith(RobolectricTestRunner.class)
public class EpubParserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aParsedPackageWithAnOriginalResolutionSurvivesSerialization() throws Exception {
        EpubParser parser = new EpubParser();
        // A one-element array lets the callback lambda set a flag that the test thread polls. The
        // flag becomes true only when the callback's error is null, so a failed parse ends with
        // until's timeout assertion.
        boolean[] done = {false};
        parser.start(ContentReaderFactory.createReader(TestBooks.write(folder.getRoot(), "book", TestBooks.webtoon()).toURI(), null),
                (p, error) -> done[0] = error == null);
        until(() -> done[0]);
        assertTrue(parser.isScrollable());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(parser);
        }
        EpubParser restored = (EpubParser) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(new Size(40, 300), restored.originalResolution);
        assertTrue(restored.isScrollable());
    }
}
