/*
 * A server reply listing permits, held in permit_list.
 */
package jp.velvaro.mdcms.result;

import java.util.List;

import jp.velvaro.mdcms.result.object.MDCMSPermit;

public class MDCMSDownloadListResult extends MDCMSResult {
    public List<MDCMSPermit> permit_list;
}
