/*
 * Checks that an AppException built from a store error reply is marked reportable when the reply's
 * retdetail is "undefined" and not when it is "2002".
 */
package jp.velvaro.mdviewer.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.velvaro.mdcms.MDCMSException;
import jp.velvaro.mdcms.result.MDCMSResult;

@RunWith(RobolectricTestRunner.class)
public class AppExceptionTest {
    /**
     * Gson parses the JSON into an MDCMSResult, which is wrapped in an MDCMSException with a null
     * first argument.
     */
    private static AppException fromReply(String json) {
        Context context = RuntimeEnvironment.getApplication();
        return new AppException(context, new MDCMSException(null, new Gson().fromJson(json, MDCMSResult.class)));
    }

    @Test
    public void aStoreErrorWithAKnownDetailIsNotReportedAndAnUndefinedOneIs() {
        assertFalse(fromReply("{\"retcode\":\"0\",\"retdetail\":\"2002\"}").isReportable());
        assertTrue(fromReply("{\"retcode\":\"0\",\"retdetail\":\"undefined\"}").isReportable());
    }
}
