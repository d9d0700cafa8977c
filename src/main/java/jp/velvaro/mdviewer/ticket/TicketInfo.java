/*
 * Serializable snapshot of one activated ticket, kept encrypted by TicketCenter, holding its ids,
 * its time and whether that time has been reported.
 */
package jp.velvaro.mdviewer.ticket;

import java.io.Serializable;

import jp.velvaro.mdcms.result.object.MDCMSTicket;

public class TicketInfo implements Serializable {

    private String serviceId;
    private String ticketId;

    /**
     * Package-private so TicketCenter can update them from timer events. reported starts true
     * because time is copied straight from the server's ticket.
     */
    boolean reported;
    int time;

    public TicketInfo(MDCMSTicket ticket) {
        ticketId = ticket.ticketid;
        serviceId = ticket.serviceid;
        reported = true;
        time = ticket.time;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getTicketId() {
        return ticketId;
    }

    public int getTime() {
        return time;
    }

    public boolean isReported() {
        return reported;
    }
}
