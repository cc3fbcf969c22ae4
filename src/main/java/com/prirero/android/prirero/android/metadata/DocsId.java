package com.prirero.android.prirero.android.metadata;

import com.prirero.android.PrireRoApplication;
import com.prirero.android.models.PrireRoEvent;

import java.util.Map;

/**
 * Ids of well-known documents of the active event.
 */
public final class DocsId {
    private DocsId() { }

    /**
     * Document id of the activated person, or null without an active event or person.
     */
    public static String getPerson() {
        PrireRoEvent event = PrireRoApplication.getInstance().getActiveEvent();
        Map<String, Object> person = event == null ? null : event.getActivatedPerson();
        return person == null ? null : (String) person.get("_id");
    }
}
