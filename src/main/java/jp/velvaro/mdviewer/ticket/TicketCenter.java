/*
 * Keeps the time tickets this device may read with, plus the running usage of the one activated
 * last, and reconciles both with the CMS server through chained jdeferred promises. init creates a
 * single instance and getInstance returns it. The id list and the last TicketInfo are kept
 * encrypted in private SharedPreferences, and persist writes both together. Timer events from
 * TimeConsumer update the last ticket's elapsed time. Any unreported time is sent through one
 * serial promise chain before tickets are listed or consumed, so those server calls run after the
 * report step.
 */
package jp.velvaro.mdviewer.ticket;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jp.velvaro.mdviewer.R;
import jp.velvaro.mdbooks.viewer.time.TimeConsumer;
import jp.velvaro.mdcms.MDCMSClient;
import jp.velvaro.mdcms.MDCMSProfile;
import jp.velvaro.mdcms.result.MDCMSReportTimeResult;
import jp.velvaro.mdcms.result.MDCMSTicketListResult;
import jp.velvaro.mdcms.result.MDCMSUseTicketResult;
import jp.velvaro.mdcms.result.object.MDCMSTicket;
import jp.velvaro.mdviewer.app.FirebaseCrashlyticsManager;
import jp.velvaro.mdviewer.main.AppCipher;
import jp.velvaro.mdviewer.main.AppException;

import org.greenrobot.eventbus.Subscribe;
import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.DoneFilter;
import org.jdeferred.DonePipe;
import org.jdeferred.FailPipe;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class TicketCenter {

    private static final String TAG = "TicketCenter";
    /**
     * Null until init runs; getInstance returns whatever init last created.
     */
    private static TicketCenter instance;

    private Context context;
    private SharedPreferences prefs;
    private AppCipher cipher;
    /**
     * Tail of a serial chain of report steps. It starts already resolved, so the first appended
     * step runs at once, and each resolveLastConsume call replaces it with the new tail.
     */
    private Promise<Void,Exception,Void> pending = new DeferredObject<Void,Exception,Void>().resolve(null);
    /**
     * Ticket activated last, with its time as counted on this device; null until a ticket is
     * activated. Its reported flag tells whether the server already has the current time.
     */
    private TicketInfo lastTicketInfo;
    /**
     * Ids of tickets used on this device, checked again on each load; never null once the
     * constructor ends.
     */
    private ArrayList<String> ticketIds;

    private TicketCenter (Context context) {
        this.context = context.getApplicationContext();
        cipher = new AppCipher();
        prefs = context.getSharedPreferences(context.getPackageName() + "_timeticket", Context.MODE_PRIVATE);
        // A decryption failure is swallowed and leaves the field null. If the ids entry fails, the
        // last-ticket entry is not read at all. A null id list is then replaced by an empty one,
        // so later code can call size and add without checks.
        try {
            ticketIds = (ArrayList<String>)cipher.decryptObject(prefs.getString("TicketIds", null));
            lastTicketInfo = (TicketInfo)cipher.decryptObject(prefs.getString("LastTicketInfo", null));
        } catch (Exception ignore) {
        }
        if (ticketIds == null)
            ticketIds = new ArrayList<String>();
        // Registering here means timeConsumed starts receiving timer events as soon as init runs.
        TimeConsumer.getInstance().register(this);
    }

    /**
     * Writes both fields in one synchronous commit, since persist is the only writer of these two
     * entries.
     */
    private void persist() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("TicketIds", cipher.encryptObject(ticketIds));
        editor.putString("LastTicketInfo", cipher.encryptObject(lastTicketInfo));
        editor.commit();
        FirebaseCrashlyticsManager.logMessage(TAG + " commit");
    }

    public static TicketCenter getInstance() {
        return instance;
    }

    /**
     * Must run before any getInstance call. Calling it again replaces the instance and registers
     * the new one with TimeConsumer too.
     */
    public static void init(Context context) {
        instance = new TicketCenter(context);
    }

    /**
     * Appends a step to pending that sends the last ticket's time if it is unreported. The step
     * resolves whether the report call succeeds or fails, so a server error does not block later
     * steps. After a failure the flag stays false and the report is tried again on the next call.
     */
    private Promise<Void,Exception,Void> resolveLastConsume() {
        return pending = pending.then(new DonePipe<Void, Void, Exception, Void>() {
            @Override
            public Promise<Void, Exception, Void> pipeDone(Void v) {
                if (lastTicketInfo != null && !lastTicketInfo.isReported()) {
                    FirebaseCrashlyticsManager.logMessage(TAG + " resolveLastConsume start");
                    return MDCMSClient
                    .getInstance(context)
                    .reportTime(lastTicketInfo.getTicketId(), lastTicketInfo.getServiceId(), lastTicketInfo.getTime())
                    .then(new DonePipe<MDCMSReportTimeResult, Void, Exception, Void>() {
                        @Override
                        public Promise<Void, Exception, Void> pipeDone(MDCMSReportTimeResult result) {
                            FirebaseCrashlyticsManager.logMessage(TAG + " resolveLastConsume complete");
                            // Marked and stored only after the server accepted the time; a later
                            // timer event with a different time clears the flag again.
                            lastTicketInfo.reported = true;
                            persist();
                            return new DeferredObject<Void,Exception,Void>().resolve(null);
                        }
                    }, new FailPipe<Exception, Void, Exception, Void>() {
                        @Override
                        public Promise<Void, Exception, Void> pipeFail(Exception e) {
                            FirebaseCrashlyticsManager.logMessage(TAG + " resolveLastConsume fail");
                            return new DeferredObject<Void,Exception,Void>().resolve(null);
                        }
                    }
                    );
                } else
                    return new DeferredObject<Void,Exception,Void>().resolve(null);
            }
        });
    }

    /**
     * Asks the server about exactly one ticket and accepts it if it is available, partly
     * available, or transferred to this very device. A missing answer, or one with more than one
     * ticket, rejects with the invalid-ticket error; any other status rejects with the
     * already-used error.
     */
    private Promise<MDCMSTicket,Exception,Void> fetchValidTicket(String ticketId, String serviceId) {
        return MDCMSClient
                .getInstance(context)
                .checkTickets(new String[]{ticketId}, serviceId)
                .then(new DonePipe<MDCMSTicketListResult, MDCMSTicket, Exception, Void>() {
                    @Override
                    public Promise<MDCMSTicket, Exception, Void> pipeDone(MDCMSTicketListResult result) {
                        if (result.ticket == null || result.ticket.size() != 1)
                            return new DeferredObject<MDCMSTicket,Exception,Void>().reject(new AppException(context, R.string.error_code_a007_tt_invalid, true));
                        MDCMSTicket ticket = result.ticket.get(0);
                        // A transferred ticket counts only when its device code equals this
                        // device's code; TextUtils.equals treats two nulls as equal.
                        if (ticket.status == MDCMSTicket.Status.Available || ticket.status == MDCMSTicket.Status.PartialAvailable ||
                                (ticket.status == MDCMSTicket.Status.Transferred && TextUtils.equals(ticket.devicecode, MDCMSProfile.getInstance(context).getDeviceCode())))
                            return new DeferredObject<MDCMSTicket,Exception,Void>().resolve(ticket);
                        else
                            return new DeferredObject<MDCMSTicket,Exception,Void>().reject(new AppException(context, R.string.error_code_a008_tt_used, true));
                    }
                });
    }

    /**
     * Builds the list of tickets ready to read. After pending reports, it rechecks the stored ids,
     * then uses each basic ticket the server offers, one after another. It keeps only transferred
     * tickets with time left, sorts them by limit_use, and stores their ids as the new list. Every
     * stage adds to the same final tickets list.
     */
    public Promise<List<MDCMSTicket>,Exception,Void> loadUsableTickets(final String serviceId) {
        final ArrayList<MDCMSTicket> tickets = new ArrayList<MDCMSTicket>();
        return resolveLastConsume().then(new DonePipe<Void, MDCMSTicketListResult, Exception, Void>() {
            @Override
            public Promise<MDCMSTicketListResult, Exception, Void> pipeDone(Void v) {
                // With no stored ids the check is skipped and the next stage gets null, which it
                // does not read.
                if (ticketIds.size() == 0)
                    return new DeferredObject<MDCMSTicketListResult,Exception,Void>().resolve(null);
                else
                    return MDCMSClient.getInstance(context).checkTickets(ticketIds.toArray(new String[ticketIds.size()]), serviceId)
                            .then(new DoneCallback<MDCMSTicketListResult>() {
                                @Override
                                public void onDone(MDCMSTicketListResult result) {
                                    tickets.addAll(result.ticket);
                                }
                            });
            }
        }).then(new DonePipe<MDCMSTicketListResult, List<MDCMSTicket>, Exception, Void>() {
            @Override
            public Promise<List<MDCMSTicket>, Exception, Void> pipeDone(MDCMSTicketListResult result) {
                // Reached only if the stored-id check succeeded; a rejection there skips the basic
                // tickets and rejects the whole load.
                return MDCMSClient.getInstance(context).getTicketBasic(serviceId).then(new DonePipe<MDCMSTicketListResult, List<MDCMSTicket>, Exception, Void>() {
                    @Override
                    public Promise<List<MDCMSTicket>, Exception, Void> pipeDone(MDCMSTicketListResult result) {
                        // Starts already resolved so the loop can chain one useTicket per basic
                        // ticket, each waiting for the one before. A rejected call skips the
                        // useTicket calls after it, because done pipes do not run on failure.
                        Promise<MDCMSUseTicketResult,Exception,Void> apending = new DeferredObject<MDCMSUseTicketResult,Exception,Void>().resolve(null);
                        for (final MDCMSTicket ticket : result.ticket) {
                            apending = apending.then(new DonePipe<MDCMSUseTicketResult, MDCMSUseTicketResult, Exception, Void>() {
                                @Override
                                public Promise<MDCMSUseTicketResult, Exception, Void> pipeDone(MDCMSUseTicketResult result) {
                                    return MDCMSClient.getInstance(context).useTicket(ticket.ticketid, ticket.serviceid);
                                }
                            }).then(new DoneCallback<MDCMSUseTicketResult>() {
                                @Override
                                public void onDone(MDCMSUseTicketResult result) {
                                    // A Fail result is logged and adds nothing, but the chain goes
                                    // on to the next basic ticket.
                                    if (result.result == MDCMSUseTicketResult.Result.Fail) {
                                        FirebaseCrashlyticsManager.logMessage(TAG + " use time ticket " + ticket.ticketid + " fail");
                                        return;
                                    }
                                    if (result.ticket != null) {
                                        tickets.addAll(result.ticket);
                                        FirebaseCrashlyticsManager.logMessage(TAG + " use time ticket " + ticket.ticketid + " success");
                                    }
                                }
                            });
                        }
                        // Runs on both success and failure, so the filter, sort and save cover
                        // whatever was gathered even when a useTicket call rejected. The returned
                        // promise still rejects in that case, because the done pipe below is
                        // skipped.
                        return apending
                        .always(new AlwaysCallback<MDCMSUseTicketResult, Exception>() {
                            @Override
                            public void onAlways(Promise.State state, MDCMSUseTicketResult mdcmsUseTicketResult, Exception e) {
                                for (Iterator<MDCMSTicket> iter = tickets.iterator(); iter.hasNext();) {
                                    MDCMSTicket ticket = iter.next();
                                    // Only tickets transferred to this device with time above zero
                                    // stay. For example, a transferred ticket with time 0 and an
                                    // available one with time 300 are both dropped.
                                    if (ticket.time <= 0 || ticket.status != MDCMSTicket.Status.Transferred)
                                        iter.remove();
                                }
                                // Plain string order on limit_use, with null treated as empty, so
                                // tickets without a limit come first.
                                Collections.sort(tickets, new Comparator<MDCMSTicket>() {
                                    @Override
                                    public int compare(MDCMSTicket lhs, MDCMSTicket rhs) {
                                        String _lhs = lhs.limit_use;
                                        String _rhs = rhs.limit_use;
                                        if (_lhs == null)
                                            _lhs = "";
                                        if (_rhs == null)
                                            _rhs = "";
                                        return _lhs.compareTo(_rhs);
                                    }
                                });
                                ArrayList<String> ids = new ArrayList<String>();
                                for (MDCMSTicket ticket : tickets)
                                    ids.add(ticket.ticketid);
                                // The filtered ids replace the stored list, so ids of spent or no
                                // longer transferred tickets are dropped here.
                                ticketIds = ids;
                                persist();
                            }
                        })
                        .then(new DonePipe<MDCMSUseTicketResult, List<MDCMSTicket>, Exception, Void>() {
                            @Override
                            public Promise<List<MDCMSTicket>, Exception, Void> pipeDone(MDCMSUseTicketResult result) {
                                return new DeferredObject<List<MDCMSTicket>,Exception,Void>().resolve(tickets);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Makes a validated ticket the one whose time is tracked, replacing any previous last ticket;
     * unlike the other calls, it does not wait on pending.
     */
    public Promise<TicketInfo,Exception,Void> activateTicket(String ticketId, String serviceId) {
        return fetchValidTicket(ticketId, serviceId).then(new DoneFilter<MDCMSTicket, TicketInfo>() {
            @Override
            public TicketInfo filterDone(MDCMSTicket result) {
                // The new TicketInfo starts as reported, holding the server's current time.
                lastTicketInfo = new TicketInfo(result);
                persist();
                return lastTicketInfo;
            }
        });
    }

    /**
     * Waits for pending reports, revalidates the ticket, asks the server to use it, and on success
     * records its id so later loads recheck it. The promise resolves with the ticket as fetched
     * before use, not with the use result.
     */
    public Promise<MDCMSTicket,Exception,Void> consumeTicket(final String ticketId, final String serviceId) {
        return resolveLastConsume()
        .then(new DonePipe<Void, MDCMSTicket, Exception, Void>() {
            @Override
            public Promise<MDCMSTicket, Exception, Void> pipeDone(Void v) {
                return fetchValidTicket(ticketId, serviceId);
            }
        })
        .then(new DonePipe<MDCMSTicket, MDCMSTicket, Exception, Void>() {
            @Override
            public Promise<MDCMSTicket, Exception, Void> pipeDone(final MDCMSTicket ticket) {
                return MDCMSClient
                .getInstance(context)
                .useTicket(ticket.ticketid, ticket.serviceid)
                .then(new DonePipe<MDCMSUseTicketResult, MDCMSTicket, Exception, Void>() {
                    @Override
                    public Promise<MDCMSTicket, Exception, Void> pipeDone(MDCMSUseTicketResult result) {
                        // A Fail result rejects with the use-failed error and leaves the stored
                        // ids untouched.
                        if (result.result == MDCMSUseTicketResult.Result.Fail)
                            return new DeferredObject<MDCMSTicket,Exception,Void>().reject(
                                    new AppException(context, R.string.error_code_a009_tt_use_failed, true));
                        ticketIds.add(ticket.ticketid);
                        persist();
                        return new DeferredObject<MDCMSTicket,Exception,Void>().resolve(ticket);
                    }
                });
            }
        });
    }

    /**
     * Receives each TimeConsumer event; does nothing until a ticket has been activated.
     */
    @Subscribe
    public void timeConsumed(TimeConsumer event) {
        if (lastTicketInfo == null)
            return;
        int time = event.getTime();
        // Keeps reported true only if the time did not change. With a stored time of 300, an event
        // of 300 keeps the flag and an event of 299 clears it.
        lastTicketInfo.reported &= (lastTicketInfo.time == time);
        lastTicketInfo.time = time;
        // When the timer stops, the time is saved and a report is queued at once. While it runs,
        // the time is saved only on multiples of 60, e.g. at 240 but not at 241, and no report is
        // sent.
        if (!(event.isRunning())) {
            persist();
            resolveLastConsume();
        } else
        if (time % 60 == 0)
            persist();
    }
}
