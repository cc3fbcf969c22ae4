/*
 * Renders notification maps as two-line list rows, reusing convertView when the list offers one.
 * The first line shows the title, and the second is built from the status, an optional formatted
 * date and the body text.
 */
package com.prirero.android.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prirero.android.helpers.CouchTyper;

import java.util.Map;

/** Local notifications: title, then status, date and text. */
public class NotificationAdapter extends ArrayAdapter<Map<String, Object>> {

    public NotificationAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_2);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        Map<String, Object> notification = getItem(position);
        // "subtitle" wins whenever it is non-null, so a notification with both a subtitle and a
        // text shows only its subtitle.
        Object text = notification.get("subtitle") != null ? notification.get("subtitle") : notification.get("text");
        StringBuilder details = new StringBuilder(CouchTyper.toString(notification.get("status")));
        // notify_date is taken as epoch seconds and multiplied by 1000, since DateUtils wants
        // milliseconds; for example, 1500000000 becomes 1500000000000. A missing or non-numeric
        // value skips both the date and its " - " separator.
        if (notification.get("notify_date") instanceof Number) {
            details.append(" - ").append(DateUtils.formatDateTime(getContext(),
                    ((Number) notification.get("notify_date")).longValue() * 1000,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        }
        details.append('\n').append(CouchTyper.toString(text));
        ((TextView) view.findViewById(android.R.id.text1)).setText(CouchTyper.toString(notification.get("title")));
        ((TextView) view.findViewById(android.R.id.text2)).setText(details);
        return view;
    }
}
