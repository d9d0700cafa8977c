/*
 * Lets the user pick a ticket to read with and turns the pick into an activated TicketInfo. show
 * checks login, then loads usable tickets from TicketCenter behind a progress dialog. It then
 * shows either an empty notice or a list, and tapping an entry activates that ticket, again behind
 * progress. The returned promise resolves with the TicketInfo on activation and rejects with null
 * on logout, cancel, empty list, or an error once its error dialog closes.
 */
package jp.velvaro.mdviewer.ticket;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Collections;
import java.util.List;

import jp.velvaro.mdviewer.R;
import jp.velvaro.mdcms.MDCMSProfile;
import jp.velvaro.mdcms.result.object.MDCMSTicket;
import jp.velvaro.mdviewer.main.AppDialog;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class TicketListDialog {

    private Context context;
    private String serviceId;

    public TicketListDialog(Context context, String serviceId) {
        this.context = context;
        this.serviceId = serviceId;
    }

    /**
     * Resolves only when a tapped ticket is activated; a cancel by back key or outside touch, or a
     * failed activation, rejects with null.
     */
    private Promise<TicketInfo,Void,Void> pickTicket(List<MDCMSTicket> tickets) {
        final DeferredObject<TicketInfo,Void,Void> deferred = new DeferredObject<TicketInfo,Void,Void>();
        final TicketListAdapter adapter = new TicketListAdapter();
        adapter.setTickets(tickets);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(R.string.ticket_read);
        builder.setCancelable(true);
        // Tapping an item closes the list, as AlertDialog does for adapter items. That does not
        // fire the cancel listener, so only the activation outcome settles the promise.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MDCMSTicket ticket = adapter.getItem(which);
                waitWithProgress(
                        TicketCenter.getInstance().activateTicket(ticket.ticketid, ticket.serviceid))
                        .then(new DoneCallback<TicketInfo>() {
                            @Override
                            public void onDone(TicketInfo result) {
                                deferred.resolve(result);
                            }
                        }, new FailCallback<Void>() {
                            @Override
                            public void onFail(Void result) {
                                deferred.reject(null);
                            }
                        });
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                deferred.reject(null);
            }
        });
        builder.show();
        return deferred;
    }

    /**
     * Uses the dismiss listener so the close button, back key and outside touch all reject the
     * same way; this dialog never resolves.
     */
    private Promise<TicketInfo,Void,Void> showEmptyDialog() {
        final DeferredObject<TicketInfo,Void,Void> deferred = new DeferredObject<TicketInfo,Void,Void>();
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(R.string.ticket_read);
        builder.setCancelable(true);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                deferred.reject(null);
            }
        });
        builder.setMessage(R.string.ticket_empty);
        builder.setNegativeButton(R.string.close, null);
        builder.show();
        return deferred;
    }

    /**
     * Shows a non-cancelable spinner until the promise settles and turns its Exception failure
     * into a null one. On failure it first shows an AppDialog for the exception and rejects only
     * after that dialog closes, so the caller's next step follows the user's acknowledgement.
     */
    private <D> Promise<D,Void,Void> waitWithProgress(Promise<D,Exception,Void> promise) {
        final DeferredObject<D,Void,Void> deferred = new DeferredObject<D,Void,Void>();
        final MaterialDialog progress = new MaterialDialog.Builder(this.context)
                .title(R.string.in_progress)
                .progress(true, 0)
                .cancelable(false)
                .show();
        promise.always(new AlwaysCallback<D, Exception>() {
            @Override
            public void onAlways(Promise.State state, D result, Exception exception) {
                progress.dismiss();
            }
        });
        promise.done(new DoneCallback<D>() {
            @Override
            public void onDone(D result) {
                deferred.resolve(result);
            }
        });
        promise.fail(new FailCallback<Exception>() {
            @Override
            public void onFail(Exception result) {
                (new AppDialog(TicketListDialog.this.context, result))
                        .setNegativeText(android.R.string.ok)
                        .resolveOnPositive()
                        .always(new AlwaysCallback<Void, Exception>() {
                            @Override
                            public void onAlways(Promise.State state, Void resolved, Exception rejected) {
                                deferred.reject(null);
                            }
                        });
            }
        });
        return deferred;
    }

    public Promise<TicketInfo,Void,Void> show() {
        // Needs TicketCenter.init to have run. When not logged in, it rejects at once without any
        // dialog.
        if (!MDCMSProfile.getInstance(context).isLoggedIn())
            return new DeferredObject<TicketInfo,Void,Void>().reject(null);
        return waitWithProgress(TicketCenter.getInstance().loadUsableTickets(serviceId))
                .then(new DonePipe<List<MDCMSTicket>, TicketInfo, Void, Void>() {
                    @Override
                    public Promise<TicketInfo, Void, Void> pipeDone(List<MDCMSTicket> tickets) {
                        if (tickets.size() == 0)
                            return showEmptyDialog();
                        else
                            return pickTicket(tickets);
                    }
                });
    }

    /**
     * Binds the ticket list to ticket_list_item rows; setTickets replaces the whole list.
     */
    private class TicketListAdapter extends BaseAdapter {

        private List<MDCMSTicket> tickets = Collections.emptyList();
        private LayoutInflater inflater;

        public TicketListAdapter() {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return tickets.size();
        }

        @Override
        public MDCMSTicket getItem(int position) {
            return tickets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return tickets.get(position).hashCode();
        }

        public void setTickets(List<MDCMSTicket> tickets) {
            this.tickets = tickets;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = this.inflater.inflate(R.layout.ticket_list_item, parent, false);
            final View rootView = convertView;
            final MDCMSTicket ticket = getItem(position);

            ImageView ticketIcon = convertView.findViewById(R.id.icon);
            ticketIcon.setImageResource(ticket.type == MDCMSTicket.Type.Basic ?
                    R.drawable.ic_ticket_basic : R.drawable.ic_ticket_additional);
            // Long-pressing the icon shows the ticket id in that row's time text. The row's next
            // bind writes the time back, because getView always sets that text below.
            ticketIcon.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ((TextView) rootView.findViewById(R.id.ticket_last_time)).setText(ticket.ticketid);
                    return true;
                }
            });
            TextView lastTimeText = convertView.findViewById(R.id.ticket_last_time);
            // time is split by 60 into the two values the string formats; for example, 125 gives 2
            // and 5.
            lastTimeText.setText(context.getString(R.string.ticket_item_last_time, ticket.time / 60, ticket.time % 60));
            TextView serviceIdText = convertView.findViewById(R.id.ticket_limit_use);
            serviceIdText.setText(context.getString(R.string.ticket_item_limit_use, ticket.getPrettyLimitUse()));

            return convertView;
        }
    }
}
