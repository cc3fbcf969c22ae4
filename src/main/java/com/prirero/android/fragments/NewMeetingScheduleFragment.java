/*
 * Builds a list of bookable meeting start times and hands the chosen one to a subclass.
 * onCreateView creates the list and starts loadSlots. The background task posts the tenants to the
 * busy-schedule URL of the active event and merges every tenant's busy slots into one list. It
 * then walks each availability window in steps of the duration and keeps each step that isFree
 * accepts. onSuccess replaces mSlots and the adapter rows together, so a row position is also an
 * index into mSlots for the click handler.
 */
package com.prirero.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.prirero.android.api.PrireRoApi;
import com.prirero.android.api.RemoteUrlLoader;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.utils.ObjectMapperFactory;
import com.squareup.okhttp.Response;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Start-time picker of a new meeting: the free slots of "meetingDuration" seconds within the
 * "availability" windows ([{start, end}] in epoch seconds) that overlap none of the tenants' busy
 * slots from the node, none while there is no duration. A pick reports the slot start (epoch seconds).
 */
public abstract class NewMeetingScheduleFragment extends CoreFragment {

    protected ArrayAdapter<String> mAdapter;
    /**
     * Holds epoch-second starts in the same order as the adapter rows. It is written only in
     * onSuccess, on the main thread, so a clicked position indexes it directly.
     */
    protected final List<Long> mSlots = new ArrayList<>();

    /**
     * Subclass hook that receives the picked start in epoch seconds, exactly as stored in mSlots.
     */
    protected abstract void onTimeScheduled(long time);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This works because onSuccess fills mSlots and the adapter from the same list in
                // the same order.
                onTimeScheduled(mSlots.get(position));
            }
        });
        // Loading starts again each time the view is created, and the list stays empty until the
        // task succeeds.
        loadSlots();
        return list;
    }

    protected void loadSlots() {
        new SimpleTask() {
            // Results are collected off the main thread and copied into mSlots only in onSuccess,
            // so the click handler never reads a list that is still being filled.
            final List<Long> mFree = new ArrayList<>();

            @Override
            protected void doInBackground() throws Exception {
                int duration = getArguments().getInt("meetingDuration");
                // A zero or negative duration leaves mFree empty and sends no request. It also
                // keeps the stepping loop below from never advancing, since "start += 0" would
                // loop forever.
                if (duration <= 0) return;
                Map<String, Object> body = Collections.<String, Object>singletonMap("pids", getArguments().getSerializable("tenants"));
                Response response = new RemoteUrlLoader(PrireRoApi.getOthersMeetingScheduleUrl(mApp.getActiveEvent())).post(body);
                // Any non-2xx status becomes an exception, so the task stops before any slot is
                // computed.
                if (!response.isSuccessful()) throw new IOException("Busy slots request failed with status " + response.code());
                // The response's "busyslots" object maps each tenant id to a list of {start, end}
                // maps; the raw cast accepts that shape unchecked.
                Map<String, List<Map<String, Object>>> byPid = (Map) ObjectMapperFactory.getObjectMapper().readValue(response.body().string(), Map.class).get("busyslots");
                List<Map<String, Object>> busy = new ArrayList<>();
                // All tenants' busy slots go into one list because a slot must be free for
                // everyone, and which tenant is busy does not matter.
                for (List<Map<String, Object>> slots : byPid.values()) busy.addAll(slots);
                for (Object window : CouchTyper.toList(getArguments().getSerializable("availability"))) {
                    long end = CouchTyper.toLong(((Map) window).get("end"));
                    // Steps are aligned to the window start. For example, window 3600–7200 with
                    // duration 1800 tries starts 3600 and 5400, then stops because 7200 + 1800 >
                    // 7200. Any remainder shorter than one duration is dropped.
                    for (long start = CouchTyper.toLong(((Map) window).get("start")); start + duration <= end; start += duration) {
                        if (isFree(start, start + duration, busy)) mFree.add(start);
                    }
                }
            }

            @Override
            protected void onSuccess() {
                mSlots.clear();
                mSlots.addAll(mFree);
                mAdapter.clear();
                for (long slot : mSlots) {
                    // Seconds are multiplied by 1000 to get milliseconds, and DateTime prints them
                    // in the device's default time zone.
                    mAdapter.add(DateTimeFormat.forPattern("dd.MM HH:mm").print(new DateTime(slot * 1000)));
                }
            }
        }.execute();
    }

    /**
     * Half-open overlap test: [start, end) clashes with a busy slot when each one starts before
     * the other ends. For example, a slot 3600–5400 against busy 5400–6000 gives 3600 < 6000 but
     * 5400 < 5400 is false, so touching edges count as free.
     */
    protected static boolean isFree(long start, long end, List<Map<String, Object>> busy) {
        for (Map<String, Object> slot : busy) {
            if (start < CouchTyper.toLong(slot.get("end")) && CouchTyper.toLong(slot.get("start")) < end) return false;
        }
        return true;
    }
}
