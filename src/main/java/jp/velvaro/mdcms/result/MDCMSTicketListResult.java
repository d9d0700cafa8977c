/*
 * A server reply listing tickets, held in the field named ticket.
 */
package jp.velvaro.mdcms.result;

import java.util.List;

import jp.velvaro.mdcms.result.object.MDCMSTicket;

public class MDCMSTicketListResult extends MDCMSResult {
    public List<MDCMSTicket> ticket;
}
