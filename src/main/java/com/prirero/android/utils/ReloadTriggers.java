package com.prirero.android.utils;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Names of the app-reload broadcasts a view or service listens to: changed doc ids, changed doc
 * types (fp_type) and timer or in-app notices such as "1min_timer" or "i18n_updated". In JSON, an
 * array of those names.
 */
public class ReloadTriggers implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Set<String> mTriggers;

    public ReloadTriggers() {
        // Insertion-ordered set: a name added twice is kept once, in its first position.
        this(new LinkedHashSet<String>());
    }

    /**
     * Built straight from a JSON array of names; the given set becomes the stored one as is.
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public ReloadTriggers(LinkedHashSet<String> triggers) {
        mTriggers = triggers;
    }

    public void addDocId(String docId) {
        mTriggers.add(docId);
    }

    public void addTimerOrInAppNotice(String notice) {
        mTriggers.add(notice);
    }

    /**
     * Written out as that array. The returned set is the stored one, so changes to it change the
     * triggers.
     */
    @JsonValue
    public Set<String> getAll() {
        return mTriggers;
    }
}
