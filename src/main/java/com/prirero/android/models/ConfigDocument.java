/*
 * Binds the event's config document with Jackson. Getter detection is off, so only the annotated
 * fields are bound and the is/get accessors are not treated as properties. A section missing from
 * the document stays disabled with no data source. The requery interval keeps its default of 300
 * when absent.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.utils.ReloadTriggers;

import java.io.Serializable;

/**
 * The event's "config" document: {"local_notifications": {"enabled", "ds"},
 * "on_demand_replication": {"enabled", "ds"}, "requery_ds_interval": seconds}.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class ConfigDocument implements Serializable {
    private static final long serialVersionUID = 6795244385046416541L;

    @JsonProperty("local_notifications") protected Section localNotifications = new Section();
    @JsonProperty("on_demand_replication") protected Section onDemandReplication = new Section();
    /**
     * In seconds, so the default of 300 means five minutes.
     */
    @JsonProperty("requery_ds_interval") protected long requeryDsInterval = 300;

    public boolean isLocalNotificationsEnabled() {
        return localNotifications.enabled;
    }

    /**
     * The reload triggers of the local notifications' data source, or null.
     */
    public ReloadTriggers getLocalNotificationsReloadTriggers() {
        // Null both when the section has no "ds" and when the data source itself has no triggers.
        return localNotifications.dataSource != null ? localNotifications.dataSource.getReloadTriggers() : null;
    }

    public SourceLoader getLocalNotificationsSourceLoader() {
        return SourceLoader.forDataSource(localNotifications.dataSource, "local_notifications");
    }

    public boolean isOnDemandReplicationEnabled() {
        return onDemandReplication.enabled;
    }

    /**
     * Rows carry the id of a document to replicate under "key".
     */
    public SourceLoader getOnDemandReplicationSourceLoader() {
        // The same data source lookup as local notifications, under the "on_demand_replication"
        // name.
        return SourceLoader.forDataSource(onDemandReplication.dataSource, "on_demand_replication");
    }

    public long getRequeryDsInterval() {
        return requeryDsInterval;
    }

    /**
     * Shared shape of both switchable sections: an on/off flag plus the data source feeding it.
     */
    public static class Section implements Serializable {
        private static final long serialVersionUID = -2279233062574939036L;

        /**
         * Defaults to false when the section or key is absent.
         */
        @JsonProperty("enabled") boolean enabled;
        @JsonProperty("ds") DataSource dataSource;
    }
}
