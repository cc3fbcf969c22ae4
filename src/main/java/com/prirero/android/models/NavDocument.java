/*
 * Maps one nav document from JSON, using Jackson, into a Serializable object that fragments read
 * to build a screen. Plain fields bind through @JsonProperty. The navtype, decoration and row
 * strings go through package-private setters that turn them into NavFragment enums. Nested
 * sections become their own types: DataSource for "ds", FilterSettings, NavEvent, the live slides
 * and voting settings, and further NavDocuments for the meeting pickers. Getter auto-detection is
 * off, so accessor names such as isLiveSlidesEnabled or getRowThemeOverride never become JSON
 * properties.
 */
package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.google.common.base.MoreObjects;
import com.prirero.android.fragments.NavFragment;
import com.prirero.android.models.ds.SourceLoader;
import com.prirero.android.models.navdocsections.LiveSlidesSettings;
import com.prirero.android.models.navdocsections.LiveVotingSettings;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A CMS navigation document (fp_type "nav"): what one screen shows and how. Only the keys of the
 * screen's navtype are filled; the others stay at their defaults.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class NavDocument implements Serializable {
    /**
     * Changing this value makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 4170093958411383519L;

    @JsonProperty("_id") protected String id;
    /**
     * Not bound directly: setNavTypeString fills it from "navtype", and it stays UNKNOWN when that
     * key is absent.
     */
    protected NavFragment.NavFragmentType navType = NavFragment.NavFragmentType.UNKNOWN;
    /**
     * An absent title gives an empty string rather than null.
     */
    @JsonProperty("title") protected String title = "";
    @JsonProperty("fullscreen") protected boolean fullscreen;
    @JsonProperty("breadcrumb_name") protected String breadcrumbName;
    /**
     * Null when the document has no "events" list; getNavEventSpecs returns it unchanged.
     */
    @JsonProperty("events") protected List<NavEvent> navEventSpecs;
    @JsonProperty("ds") protected DataSource dataSource;
    /**
     * render_mapping and ds_mapping start empty, so the mapping lookups never hit a null map when
     * those keys are absent.
     */
    @JsonProperty("render_mapping") protected Map<String, Object> renderMappings = new LinkedHashMap<>();
    @JsonProperty("ds_mapping") protected Map<String, Object> dataSourceMappings = new LinkedHashMap<>();
    /**
     * Filled in by setDecorationString from "decoration"; without that key it stays
     * PlainDecoration.
     */
    protected NavFragment.DecorationType decorationType = NavFragment.DecorationType.PlainDecoration;
    /**
     * Null, not empty, when the document has no "filters" key.
     */
    @JsonProperty("filters") protected List<FilterSettings> filterSettings;
    @JsonProperty("searchable") protected boolean searchable;
    @JsonProperty("search_template") protected String searchTemplate;
    @JsonProperty("doc_id") protected String docId;
    @JsonProperty("parent_doc_id") protected String parentDocId;
    @JsonProperty("editing") protected Map<String, Object> editing;
    @JsonProperty("shows_cancel_warning") protected boolean showsCancelWarning;
    @JsonProperty("comments") protected Map<String, Object> comments;
    @JsonProperty("doc_location") protected String docLocation;
    /**
     * Starts empty, so getRequestHeaders returns a map when the document names no headers.
     */
    @JsonProperty("request_headers") protected Map<String, Object> requestHeaders = new LinkedHashMap<>();
    @JsonProperty("cache") protected boolean cache;
    @JsonProperty("file_sharing") protected boolean fileSharingEnabled;
    @JsonProperty("annotations") protected boolean anyAnnotationsAllowed;
    @JsonProperty("live_slides") protected LiveSlidesSettings liveSlidesSettings;
    @JsonProperty("live_voting") protected LiveVotingSettings liveVotingSettings;
    @JsonProperty("autoplay") protected boolean autoPlay;
    @JsonProperty("video_url") protected String mediaUrl;
    @JsonProperty("media_title") protected String mediaTitle;
    @JsonProperty("invited_participants") protected List<Map<String, Object>> invitedParticipants;
    /**
     * Sub-documents with the same shape as this class, parsed recursively, for the meeting's
     * participant, start time, duration and location choices.
     */
    @JsonProperty("participants") protected NavDocument participants;
    @JsonProperty("start_time") protected NavDocument startTime;
    @JsonProperty("durations_list") protected NavDocument durationsList;
    @JsonProperty("locations") protected NavDocument locations;
    /**
     * Kept as whatever Jackson's untyped binding produces (maps, lists, strings, numbers, booleans
     * or null), which getAvailability casts to Serializable.
     */
    @JsonProperty("availability") protected Object availability;
    @JsonProperty("meeting_topic") protected boolean meetingTopicEnabled;
    @JsonProperty("search_on_demand") protected boolean searchOnDemand;
    /**
     * A boxed Integer, so an absent key stays null and can be told apart from an explicit 0.
     */
    @JsonProperty("autosave_interval") protected Integer autosaveInterval;
    /**
     * Set only by setRowRenderTypeString from "row"; null when the document has no "row" key.
     */
    protected NavFragment.RowRenderType rowRenderType;
    @JsonProperty("render") protected Map<String, Object> render;
    @JsonProperty("i18n") protected Map<String, Object> i18n;
    @JsonProperty("toolbar") protected Object toolbar;
    @JsonProperty("recipients") protected List<Map<String, Object>> recipients;
    @JsonProperty("message") protected String message;
    @JsonProperty("onload_js") protected String onLoadJs;
    @JsonProperty("willappear_js") protected String willAppearJs;
    @JsonProperty("didappear_js") protected String didAppearJs;
    @JsonProperty("willdisappear_js") protected String willDisappearJs;
    @JsonProperty("diddisappear_js") protected String didDisappearJs;
    @JsonProperty("row_theme") protected Object rowThemeOverride;
    @JsonProperty("vote") protected Map<String, Object> voteInfo;
    @JsonProperty("text") protected String text;
    @JsonProperty("link") protected String link;
    @JsonProperty("links") protected List<String> links;
    /**
     * True unless the JSON sets "scroll_enabled" to false.
     */
    @JsonProperty("scroll_enabled") protected boolean scrollEnabled = true;

    public NavDocument() {
    }

    public String getId() {
        return id;
    }

    public NavFragment.NavFragmentType getNavType() {
        return navType;
    }

    @JsonProperty("navtype")
    void setNavTypeString(String navString) {
        // Runs only when the JSON has a "navtype" key, and its result replaces the UNKNOWN
        // default.
        navType = NavFragment.NavFragmentType.fromString(navString);
    }

    public String getTitle() {
        return title;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public String getBreadcrumbName() {
        return breadcrumbName;
    }

    public List<NavEvent> getNavEventSpecs() {
        return navEventSpecs;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    /**
     * A new loader for this document's data source on every call.
     */
    public SourceLoader getSourceLoader() {
        // The loader receives the document id along with the "ds" section, which is null when the
        // document has none.
        return SourceLoader.forDataSource(getDataSource(), getId());
    }

    public Map<String, Object> getRenderMappings() {
        return renderMappings;
    }

    public String getRenderMapping(String key) {
        // An absent key gives null; a non-string value throws ClassCastException.
        return (String) renderMappings.get(key);
    }

    public String getDataSourceMapping(String key) {
        // The same lookup as getRenderMapping, on the "ds_mapping" map.
        return (String) dataSourceMappings.get(key);
    }

    public NavFragment.DecorationType getDecorationType() {
        return decorationType;
    }

    @JsonProperty("decoration")
    void setDecorationString(String decoration) {
        // Runs only when "decoration" is present, and overrides the PlainDecoration default.
        decorationType = NavFragment.DecorationType.fromString(decoration);
    }

    public List<FilterSettings> getFilterSettings() {
        return filterSettings;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public String getSearchTemplate() {
        return searchTemplate;
    }

    public String getDocId() {
        return docId;
    }

    /**
     * The only setter for a string bound from JSON; it replaces the "doc_id" value read from the
     * document.
     */
    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getParentDocId() {
        return parentDocId;
    }

    public Map<String, Object> getEditing() {
        return editing;
    }

    public boolean isShowsCancelWarning() {
        return showsCancelWarning;
    }

    public Map<String, Object> getComments() {
        return comments;
    }

    public String getDocLocation() {
        return docLocation;
    }

    public Map<String, Object> getRequestHeaders() {
        return requestHeaders;
    }

    /**
     * Reads "cache"; false when the key is absent, like every primitive boolean flag here.
     */
    public boolean shouldCache() {
        return cache;
    }

    public boolean isFileSharingEnabled() {
        return fileSharingEnabled;
    }

    public boolean isAnyAnnotationsAllowed() {
        return anyAnnotationsAllowed;
    }

    public boolean isLiveSlidesEnabled() {
        // A "live_slides" object being present is enough to turn the feature on; its contents are
        // not checked here.
        return liveSlidesSettings != null;
    }

    public boolean isLiveVotingEnabled() {
        // The same presence test, for "live_voting".
        return liveVotingSettings != null;
    }

    public LiveSlidesSettings getLiveSlidesSettings() {
        return liveSlidesSettings;
    }

    /**
     * Hands the live slides settings of the presenting document to this (vote/comment) document.
     */
    public void setLiveSlidesVotingSettings(LiveSlidesSettings liveSlidesSettings) {
        // After this call, isLiveSlidesEnabled follows the argument: non-null turns it on and null
        // turns it off.
        this.liveSlidesSettings = liveSlidesSettings;
    }

    public LiveVotingSettings getLiveVotingSettings() {
        return liveVotingSettings;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getMediaTitle() {
        return mediaTitle;
    }

    public List<Map<String, Object>> getInvitedParticipants() {
        return invitedParticipants;
    }

    public NavDocument getParticipants() {
        return participants;
    }

    public NavDocument getStartTime() {
        return startTime;
    }

    public NavDocument getDurationsList() {
        return durationsList;
    }

    public NavDocument getLocations() {
        return locations;
    }

    public Serializable getAvailability() {
        // The cast succeeds for the values Jackson's untyped binding produces; null passes through
        // unchanged.
        return (Serializable) availability;
    }

    public boolean isMeetingTopicEnabled() {
        return meetingTopicEnabled;
    }

    public boolean isSearchOnDemand() {
        return searchOnDemand;
    }

    public Integer getAutosaveInterval() {
        return autosaveInterval;
    }

    public NavFragment.RowRenderType getRowRenderType() {
        return rowRenderType;
    }

    @JsonProperty("row")
    void setRowRenderTypeString(String row) {
        // The only place rowRenderType is set; EventTheme.getRow accepts the null that a missing
        // "row" key leaves.
        rowRenderType = NavFragment.RowRenderType.fromString(row);
    }

    public Map<String, Object> getRender() {
        return render;
    }

    public Map<String, Object> getI18n() {
        return i18n;
    }

    public Object getToolbar() {
        return toolbar;
    }

    public List<Map<String, Object>> getRecipients() {
        return recipients;
    }

    public String getMessage() {
        return message;
    }

    public String getOnLoadJs() {
        return onLoadJs;
    }

    public String getWillAppearJs() {
        return willAppearJs;
    }

    public String getDidAppearJs() {
        return didAppearJs;
    }

    public String getWillDisappearJs() {
        return willDisappearJs;
    }

    public String getDidDisappearJs() {
        return didDisappearJs;
    }

    /**
     * Kept as plain maps (JsonNode is not Serializable) and turned into a tree on each call.
     */
    public JsonNode getRowThemeOverride() {
        // Each call builds a new tree, so edits to the returned node do not reach this document;
        // an absent "row_theme" gives MissingNode rather than null.
        return rowThemeOverride == null ? MissingNode.getInstance()
                : ObjectMapperFactory.getObjectMapper().valueToTree(rowThemeOverride);
    }

    public Map<String, Object> getVoteInfo() {
        return voteInfo;
    }

    public String getText() {
        return text;
    }

    public String getLink() {
        return link;
    }

    public List<String> getLinks() {
        return links;
    }

    public boolean getScrollEnabled() {
        return scrollEnabled;
    }

    @Override
    public String toString() {
        // Only id, navtype and title are printed; the other fields are left out.
        return MoreObjects.toStringHelper(this)
                .add("_id", id)
                .add("navtype", navType)
                .add("title", title)
                .toString();
    }
}
