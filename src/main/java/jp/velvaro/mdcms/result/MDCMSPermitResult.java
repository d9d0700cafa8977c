/*
 * A server reply that carries a single permit.
 */
package jp.velvaro.mdcms.result;

import jp.velvaro.mdcms.result.object.MDCMSPermit;

public class MDCMSPermitResult extends MDCMSResult {
    public MDCMSPermit permit;
}
