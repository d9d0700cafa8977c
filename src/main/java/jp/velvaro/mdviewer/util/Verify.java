/*
 * Runs chained integrity checks on the running app; each check returns the same object and can
 * only clear the valid flag, so isValid is true only if every check in the chain passed.
 */
package jp.velvaro.mdviewer.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import jp.velvaro.mdviewer.app.FirebaseCrashlyticsManager;

public class Verify {
    private Context context;
    private boolean valid;

    public Verify(Context context) {
        this.context = context;
        valid = true;
    }

    public Verify verifySignatures(String[] expectedSignatures) {
        // A null or empty list of expected signatures fails the check.
        if (expectedSignatures == null || expectedSignatures.length == 0) {
            valid = false;
            return this;
        }

        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // One signer matching any expected value returns at once; each non-matching signer is
            // logged before the next is tried.
            for (Signature signature : info.signatures) {
                for (String expected : expectedSignatures) {
                    if (expected.equals(signature.toCharsString()))
                        return this;
                }
                FirebaseCrashlyticsManager.logMessage("Verify signature " + signature.toCharsString());
            }
            // Reached only when no signer matched; a failed package lookup also clears the flag.
            valid = false;
        } catch (Exception ex) {
            valid = false;
        }
        return this;
    }

    // check Super User
    public Verify checkRoot() {
        try {
            // If starting su succeeds, the binary exists and the flag is cleared; the process is
            // destroyed at once.
            Runtime.getRuntime().exec("su").destroy();
            valid = false;
        } catch (Exception ex) {
            // normal
        }
        return this;
    }

    public boolean isValid() {
        return valid;
    }
}
