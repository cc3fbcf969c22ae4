/*
 * Keeps a master list of event and invitation rows plus a filtered list that RecyclerView shows.
 * Every add, set, remove or filter call rebuilds the filtered list from the master list by a
 * case-insensitive title match and redraws everything. Only addEvent re-sorts, so other callers
 * must pass rows in the order they want shown. Row info comes from the static factories, and
 * clicks go to the listener with the holder's current position.
 */
package com.prirero.android.adapters.recyclerviews;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.prirero.android.R;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.Invitation;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.utils.ImageUtils;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Installed events (single-column cards, view type 2) and invitations (full-width rows, view type
 * 1), filtered by name.
 */
public class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> {

    /**
     * Gets row clicks and long clicks, plus a notice after addEvents has rebuilt the rows.
     */
    public interface EventAdapterListener {
        void onItemClick(View view, int position, EventRowInfo info);

        void onItemLongClick(View view, int position, EventRowInfo info);

        /** The rows have been (re)shown from the start. */
        void categoriesShown();
    }

    /**
     * Display data precomputed for one row; type tells whether event or invitation is set and
     * which layout is used.
     */
    public static class EventRowInfo {
        public enum Type {EVENT, INVITATION}

        public Type type;
        public PrireRoEvent event;
        public Invitation invitation;
        public String title;
        public String subtitle;
        public String iconUrl;
        public DateTime start;
    }

    /** Invitations first, then events by start date (latest first), then by title. */
    public static class EventRowComparator implements Comparator<EventRowInfo> {
        @Override
        public int compare(EventRowInfo a, EventRowInfo b) {
            // When the types differ, the invitation always sorts first; for example, [EVENT,
            // INVITATION] becomes [INVITATION, EVENT].
            if (a.type != b.type) return a.type == EventRowInfo.Type.INVITATION ? -1 : 1;
            // Start dates decide only when both are known and differ, and the swapped operands put
            // the later one first. Otherwise titles decide, with a null title compared as the text
            // "null".
            if (a.start != null && b.start != null && !a.start.equals(b.start)) return b.start.compareTo(a.start);
            return String.valueOf(a.title).compareToIgnoreCase(String.valueOf(b.title));
        }
    }

    public static EventRowInfo preCalculateRowInfoForEvent(PrireRoEvent event) {
        EventRowInfo info = new EventRowInfo();
        info.type = EventRowInfo.Type.EVENT;
        info.event = event;
        info.title = event.getEventName();
        info.start = event.getStartDateTime();
        // The subtitle reads "start - end" in medium date format only when both dates are known;
        // otherwise it stays null.
        if (!PrireRoEvent.UNKNOWN_DATE_TIME.equals(info.start) && !PrireRoEvent.UNKNOWN_DATE_TIME.equals(event.getEndDateTime())) {
            info.subtitle = DateTimeFormat.mediumDate().print(info.start) + " - " + DateTimeFormat.mediumDate().print(event.getEndDateTime());
        }
        info.iconUrl = ImageUtils.getEventIconURI(event);
        return info;
    }

    public static EventRowInfo preCalculateRowInfoForInvitation(Invitation invitation) {
        EventRowInfo info = new EventRowInfo();
        info.type = EventRowInfo.Type.INVITATION;
        info.invitation = invitation;
        // With a description, the "title" entry for the system language is looked up in it;
        // without one, the activation code serves as the title.
        info.title = invitation.description != null
                ? TrHelper.getInstance().findWithSystemLanguage("title", invitation.description) : invitation.actcode;
        return info;
    }

    protected final EventAdapterListener mListener;
    protected final List<EventRowInfo> mAllRows = new ArrayList<>();
    protected List<EventRowInfo> mRows = new ArrayList<>();
    /**
     * Kept lower case and never null; "" matches every row, since every string contains it.
     */
    protected String mFilter = "";

    public EventAdapter(EventAdapterListener listener) {
        mListener = listener;
    }

    /**
     * Appends without sorting, unlike addEvent.
     */
    public void addEvents(List<EventRowInfo> rows) {
        mAllRows.addAll(rows);
        applyFilter();
        mListener.categoriesShown();
    }

    /** Inserts the row at its sorted place. */
    public void addEvent(EventRowInfo row) {
        mAllRows.add(row);
        Collections.sort(mAllRows, new EventRowComparator());
        applyFilter();
    }

    public void setList(List<EventRowInfo> rows) {
        mAllRows.clear();
        mAllRows.addAll(rows);
        applyFilter();
    }

    public void removeEvent(EventRowInfo row) {
        // Removes by equals, which EventRowInfo doesn't override, so only that same instance is
        // removed.
        mAllRows.remove(row);
        applyFilter();
    }

    /** Shows the rows whose title contains filter, ignoring case. */
    public void filter(String filter) {
        mFilter = filter == null ? "" : filter.toLowerCase();
        applyFilter();
    }

    protected void applyFilter() {
        mRows = new ArrayList<>();
        for (EventRowInfo row : mAllRows) {
            // Because of String.valueOf, a null title is matched as the text "null".
            if (String.valueOf(row.title).toLowerCase().contains(mFilter)) mRows.add(row);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Events use view type 2 and invitations use 1; onCreateViewHolder picks row_event for 2
        // and row_invitation for any other value.
        return mRows.get(position).type == EventRowInfo.Type.EVENT ? 2 : 1;
    }

    @Override
    public int getItemCount() {
        return mRows.size();
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new EventViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(viewType == 2 ? R.layout.row_event : R.layout.row_invitation, parent, false));
    }

    @Override
    public void onBindViewHolder(final EventViewHolder holder, int position) {
        final EventRowInfo row = mRows.get(position);
        holder.title.setText(row.title);
        // A layout may lack the subtitle or image view; findViewById then left the field null, and
        // it is skipped here.
        if (holder.subtitle != null) holder.subtitle.setText(row.subtitle);
        if (holder.image != null) ImageLoader.getInstance().displayImage(row.iconUrl, holder.image);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position is read at click time, not at bind time, so it follows later
                // insertions; the row itself was captured at bind.
                mListener.onItemClick(v, holder.getAdapterPosition(), row);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mListener.onItemLongClick(v, holder.getAdapterPosition(), row);
                // Returning true consumes the long press, so no plain click follows it.
                return true;
            }
        });
    }

    static class EventViewHolder extends RecyclerView.ViewHolder {
        final TextView title, subtitle;
        final ImageView image;

        EventViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            subtitle = (TextView) view.findViewById(R.id.subtitle);
            image = (ImageView) view.findViewById(R.id.image);
        }
    }
}
