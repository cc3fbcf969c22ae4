/*
 * Builds the context map that Mustache templates render against. Each instance is filled with app,
 * device, event and URL values, plus Mustache.Lambda helpers for comparisons, dates, JSON, URL
 * escaping and translation. Two static maps hold values shared by all instances; addGlobalMappings
 * and setActivatedPerson fill them. initialize copies the shared values into each new instance
 * before its own defaults, so an instance built earlier doesn't see later global values. get
 * refreshes the clock and orientation entries on each lookup, and the map registers itself under
 * "prirero" so templates can reach the helpers.
 */
package com.prirero.android.utils;

import android.content.res.Configuration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoApi;
import com.prirero.android.appscripts.context.AsActPax;
import com.prirero.android.helpers.AppHelper;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.NetworkHelper;
import com.prirero.android.helpers.TimeZoneHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.models.enums.UriScheme;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

/**
 * Acts as a default rendering context map customized for PrireRo rendering,
 * encapsulating the generation of default values as required.  Otherwise acts
 * as a standard Map, allowing to override any of the default values.
 *
 */
public class RenderValues extends LinkedHashMap<String, Object> implements Serializable {

    private static final long serialVersionUID = -274697925882625490L;
    /**
     * Read once at class load, so PrireRoApplication.getInstance must already return the running
     * application when this class is first used; every instance and static method goes through
     * this reference for the active event, configuration and device data.
     */
    protected static final PrireRoApplication mApp = PrireRoApplication.getInstance();
    protected static final ObjectMapper mMapper = ObjectMapperFactory.getObjectMapper();

    protected static final TrHelper trHelper = TrHelper.getInstance();
    /**
     * Shared by all instances. The Collections.synchronizedMap wrapper synchronizes single puts
     * and gets, but copying the map out iterates it, which needs the explicit lock taken in
     * initialize.
     */
    protected static Map<String, Object> globalMappings = Collections.synchronizedMap(new HashMap<String, Object>());
    /**
     * Extra fields for the activated person. This same map object is attached under "_ext" to the
     * person map, so later additions show up there without attaching it again. Unlike
     * globalMappings it has no synchronization wrapper.
     */
    protected static Map<String, Object> activatedPersonExtension = new HashMap<String, Object>();

    protected static final String TAG = RenderValues.class.getSimpleName();

    /**
     * Construct a default rendering context.  Any of these default values can
     * be overridden by setting explicit values in the map
     */
    public RenderValues() {
        // The lambda fields used by initialize are already set here, because Java runs instance
        // field initializers before the constructor body.
        initialize();
    }

    /**
     * Constructs a map containing the supplied values, plus the defaults built
     * into the instance methods of this class.  Default values are put after
     * the supplied ones.
     *
     * @param initialMap
     */
    public RenderValues(Map<String, ? extends Object> initialMap) {

        // A null map just yields the defaults.
        if (initialMap != null) {
            putAll(initialMap);
        }
        // Runs after putAll, so any supplied key that initialize also writes, such as "eid" or
        // "currenttimestamp", ends up holding the default value. The key keeps its first insertion
        // position in the LinkedHashMap.
        initialize();

    }



    /**
     * Refreshes the time and device orientation values before looking up the key.
     */
    @Override
    public Object get(final Object key) {
        // Every lookup rewrites these entries, so a template reads the current Unix time in whole
        // seconds (milliseconds divided by 1000 and truncated). initialize doesn't write "ts" or
        // "unixtime", so those keys exist only after the first get call.
        put("currenttimestamp", String.valueOf(System.currentTimeMillis() / 1000));
        put("ts", String.valueOf(System.currentTimeMillis() / 1000));
        put("unixtime", String.valueOf(System.currentTimeMillis() / 1000));

        // Orientation is read again here rather than taken from initialize, so a rotation after
        // construction is reflected. Anything other than portrait, including an undefined
        // orientation, maps to "landscape".
        Configuration currentConfig = mApp.getApplicationContext().getResources().getConfiguration();
        boolean isPortrait = currentConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        put("deviceorientation", isPortrait ? "portrait" : "landscape");

        return super.get(key);
    }

    /**
     * Add default Global Values that frequently don't need to be recomputed.
     */
    public static void addGlobalMappings() {

        // mApp.getActiveEvent() is dereferenced with no null check, so an active event must exist
        // before this is called.
        String couchbaseUrl = PrireRoApi.getLocalDeviceServerUrl();

        globalMappings.put("ip_address", NetworkHelper.getIpAddress());
        globalMappings.put("cloudinstanceurl", mApp.getActiveEvent().getNodeUrl());
        globalMappings.put("couchbase_url", couchbaseUrl);

        // The database URL is joined as couchbaseUrl + "/" + the event's local database name;
        // "devdbevurl" below holds the same string.
        globalMappings.put("couchbase_url/default_db", couchbaseUrl + "/" + PrireRoApi.getEventLocalDatabaseName(mApp.getActiveEvent()));

        globalMappings.put("default_db", PrireRoApi.getEventLocalDatabaseName(mApp.getActiveEvent()));
        globalMappings.put("devdbevurl", couchbaseUrl + "/" + PrireRoApi.getEventLocalDatabaseName(mApp.getActiveEvent()));
        globalMappings.put("devdburl", couchbaseUrl);

        globalMappings.put("manifest", mApp.getActiveEvent().getManifest());

    }

    /**
     * Overwrites any existing value for the key. Only instances built afterwards see it, since
     * initialize copies the map at construction.
     */
    public static void addGlobalMapping(String key, Object value) {
        globalMappings.put(key, value);
    }

    /**
     * Clears both shared maps. Instances already built keep their copies. A person map that
     * already holds "_ext" still refers to the now-empty extension map.
     */
    public static void clearGlobalMappings() {
        globalMappings.clear();
        activatedPersonExtension.clear();
    }

    /**
     * Same value that get writes under "currenttimestamp": Unix seconds, truncated.
     */
    public static String currenttimestamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * Returns the live shared map, not a copy; code that iterates it must synchronize on the
     * returned object.
     */
    public static Map<String, Object> globalMappings() {
        return globalMappings;
    }

    /**
     * Create the Activated Person Global Mapping
     *
     * @param person
     */
    public static void setActivatedPerson(Map<String, Object> person) {

        // Changes the caller's map in place. "_ext" is attached only when extensions already
        // exist; otherwise addActivatedPersonExtensionMapping attaches it later.
        if (activatedPersonExtension.size() > 0) {
            person.put("_ext", activatedPersonExtension);
        }

        // The same person map is stored under two keys, and "pid" takes the person's "_id" as it
        // is at this moment.
        globalMappings.put("activatedperson", person);
        globalMappings.put("actpax", person);
        globalMappings.put("pid", person.get("_id"));

        // The vault is opened only when the person carries "fp_vault", an event is active and its
        // manifest declares a context vault. Otherwise the person is registered unchanged.
        if (person.get("fp_vault") != null && mApp.getActiveEvent() != null && mApp.getActiveEvent().getManifest().getContextFpVault() != null) {
            try {
                String fp_vault = (String) person.get("fp_vault");
                // The event's private key drives the decryption, and it is also registered on
                // AsActPax under "private_key".
                AESEncryption aesEncryption = new AESEncryption(mApp.getActiveEvent().getPrivateKey());

                AsActPax.addProperty("private_key",mApp.getActiveEvent().getPrivateKey());

                String decrypt = aesEncryption.decrypt(fp_vault);

                // The decrypted text is parsed as a JSON object. Each key is then written to the
                // shared global map, the person map and AsActPax, replacing any existing value
                // with the same key.
                Map<String, Object> vaultValues = ObjectMapperFactory.getObjectMapper().readValue(decrypt.getBytes(), Map.class);

                for (Map.Entry<String, Object> entry : vaultValues.entrySet()) {
                    addGlobalMapping(entry.getKey(), entry.getValue());
                    person.put(entry.getKey(), entry.getValue());

                    AsActPax.addProperty(entry.getKey(),entry.getValue());

                }



                // The whole decrypted map is also stored on AsActPax under "_fp_vault".
                AsActPax.addProperty("_fp_vault", vaultValues);


                globalMappings.put("activatedperson", person);
                globalMappings.put("actpax", person);

            } catch (Exception e) {
                // A failure while decrypting, parsing or copying is printed and swallowed. The
                // registration done above stays in place, as do any entries copied before the
                // failure.
                e.printStackTrace();
            }
        }



    }

    /**
     * Add value to Activated Person Extension
     *
     * @param key
     * @param value
     */
    public static void addActivatedPersonExtensionMapping(String key, Object value) {
        // Stored in the shared extension map first, then attached to the current activated person,
        // so templates can read it as activatedperson._ext.<key>. If no person is set yet,
        // setActivatedPerson attaches the map later.
        activatedPersonExtension.put(key, value);

        // Also affects "actpax", since both keys hold the same person map.
        if (globalMappings.get("activatedperson") != null) {
            ((Map<String, Object>) globalMappings.get("activatedperson")).put("_ext", activatedPersonExtension);
        }
    }
    /**
     * Populate the map with initial default values - invoked from both
     * constructors.
     */
    protected void initialize() {

        // May be null; each event-derived value below then becomes null.
        PrireRoEvent event = mApp.getActiveEvent();

        String deviceType;
        String deviceorientation;

        Configuration currentConfig = mApp.getApplicationContext().getResources().getConfiguration();
        boolean isPortrait = currentConfig.orientation == Configuration.ORIENTATION_PORTRAIT;

        // Receives the active event even when it is null; a null URL yields an empty
        // http_cloudnodeurl.
        String cloudNodeUrl = PrireRoApi.getNodeDatabaseUrl(mApp.getActiveEvent());
        // A plain replace swaps every occurrence of the https scheme value for the http one, not
        // only the leading one.
        String httpCloudNodeUrl  = cloudNodeUrl != null ? cloudNodeUrl.replace(UriScheme.HTTPS.value(), UriScheme.HTTP.value()) : "";
        String currenttimestamp = String.valueOf(System.currentTimeMillis() / 1000);

        // Only two device type strings are produced, chosen solely by mApp.isTablet().
        if (mApp.isTablet()) {

            deviceType = "ipad";
        } else {
            deviceType = "iphone";
        }

        if (isPortrait) {
            deviceorientation = "portrait";
        } else {
            deviceorientation = "landscape";
        }

        // Event manifest properties
        String eid = event != null ? event.getEventId() : null;

        // App Level Properties
        String lang = DeviceHelper.getSystemDefaultLanguage();

        String nodeUrl = event != null ? event.getNodeUrl() : null;
        String nodeApiUrl = event != null ? event.getNodeApiUrl() : null;
        String eventDeviceDatabaseName = event != null ? PrireRoApi.getEventLocalDatabaseName(event) : null;
        String nodeDatabaseUrl = event != null ? PrireRoApi.getNodeDatabaseUrl(event) : null;
        // Formed by appending to the node URL: a node URL N and event id 42 give N/dbnode-ev-42
        // and N/dbnode-evinq-42.
        String nodeMainDatabaseUrl = event != null ? event.getNodeUrl() + "/dbnode-ev-" + event.getEventId() : null;
        String nodeMainIncomingDatabaseUrl = event != null ? event.getNodeUrl() + "/dbnode-evinq-" + event.getEventId() : null;
        String nodeApiEventUrl = event != null ? PrireRoApi.getNodeApiEventUrl(event) : null;
        String deviceDatabaseNameUpstream = event != null ? PrireRoApi.getDeviceDatabaseNameUpstream(event) : null;
        String incomingDatabaseName = event != null ? PrireRoApi.getIncomingDatabaseName(event) : null;
        // Falls back to "en" when the device reports a null or empty language.
        String systemlang = !Strings.isNullOrEmpty(lang) ? lang : "en";

        // Add the Global Values
        synchronized (globalMappings) {
            // Copied first so that the puts below win for shared keys like "default_db" and
            // "cloudinstanceurl". The lock is required because putAll iterates the synchronized
            // map.
            putAll(globalMappings);
        }

        // "appeid" and "eid" carry the same event id, or null without an event.
        put("appeid", eid);
        put("app_build_date", mApp.getAppBuildDate());
        put("app_branch", mApp.getAppBranch());
        put("app_manifest", mApp.getAppManifest());
        put("app_theme", mApp.getAppBranding());
        put("app_version", AppHelper.getAppVersion());
        // Replaces the "default_db" copied from globalMappings with the name computed from the
        // current event.
        put("default_db", eventDeviceDatabaseName);
        put("devdbev", eventDeviceDatabaseName);
        put("cloudinstanceurl", nodeUrl);

        put("cloudnodeurl", cloudNodeUrl);
        put("http_cloudnodeurl", httpCloudNodeUrl);

        put("currenttimestamp", currenttimestamp);

        // Lambda fields are stored under their template-facing names. A template calls one as a
        // section, such as {{#prirero.datefmt}}...{{/prirero.datefmt}}, and the section body
        // becomes the lambda's input.
        put("daymonthtime", daymonthtime);
        put("daystartts", daystartts);
        put("datefmt", datefmt);
        put("device_id", mApp.getDeviceUdid());
        put("deviceorientation", deviceorientation);
        put("devicetype", deviceType);
        put("donotrender", donotrender);
        put("eid", eid);

        put("empty", empty);

        put("equals_to", equalsto);
        put("eval", eval);

        // Taken from the shared map rather than the value computed above, so it is null until
        // addGlobalMappings has run.
        put("event_db", globalMappings.get("default_db"));

        put("greater_than", greaterthan);
        put("greater_than_or_equal_to", greaterthanorequalto);

        // Fixed platform flags. Only "isphone" and "istablet" vary, and they are always opposite
        // each other.
        put("isandroid", true);
        put("isios", false);
        put("isipad", false);
        put("isiphone", false);
        put("isipod", false);
        put("isphone", !mApp.isTablet());
        put("ispod", true);
        put("issod", false);

        put("istablet", mApp.isTablet());

        put("jsonboolean", jsonboolean);
        put("jsonescape", jsonescape);
        put("jsonunescape", jsonunescape);

        put("less_than", lessthan);
        put("less_than_or_equal_to", lessthanorequalto);

        put("monthdayyear", monthdayyear);

        put("nodeapievurl", nodeApiEventUrl);
        put("nodeapiurl", nodeApiUrl);
        put("nodedbev", nodeDatabaseUrl);
        put("nodedbevinq", deviceDatabaseNameUpstream);
        put("nodedbevinqurl", incomingDatabaseName);
        put("nodedbevurl", nodeDatabaseUrl);
        put("nodehandlerurl", nodeUrl);
        put("nodeurl", nodeUrl);

        put("notempty", notempty);

        put("remote_db_url", nodeDatabaseUrl);
        put("remote_incoming_db_url", incomingDatabaseName);
        put("remote_main_db_url", nodeMainDatabaseUrl);
        put("remote_main_incoming_db_url", nodeMainIncomingDatabaseUrl);
        put("remote_node_host", nodeUrl);

        put("removelastcharacter", removelastcharacter);

        put("shorttime", shorttime);
        put("screen_size", mApp.getScreenSizeInPt());
        put("screen_aspect_type", mApp.getScreenDimensions());

        put("systemlang", systemlang);

        put("todevicets", todevicets);
        put("toeventts", toeventts);
        put("tojson", tojson);
        put("tr", tr);
        put("trdata", trdata);
        put("trinline", trinline);
        put("trstatic", trstatic);
        put("urlunescape", urlunescape);
        put("urlescape", urlescape);

        put("weekdaydaymonth", weekdaydaymonth);

        // Registers this map under "prirero" so templates can call lambdas as "prirero.name", for
        // example "{{#prirero.tr}}key{{/prirero.tr}}".
        put("prirero", this);
    }

    /**
     * Takes Unix seconds and writes that instant in the device time zone, using the locale's short
     * date-time pattern with the year removed. There is no try block, so a non-numeric body throws
     * out of the lambda.
     */
    public transient Mustache.Lambda daymonthtime = new Mustache.Lambda() {

        public void execute(Template.Fragment frag, Writer out) throws IOException {

            String compiled = frag.execute();

            long timeMillis = Long.parseLong(compiled) * 1000;

            DateTime dt = new DateTime(timeMillis, TimeZoneHelper.getDeviceTimeZone());

            // mDayMonthTimeFormatPattern is static, so it is already set at class load even though
            // it is declared at the bottom of the class.
            DateTimeFormatter dayMonthTimeFormatter = DateTimeFormat.forPattern(mDayMonthTimeFormatPattern);

            String formattedDateTime = dayMonthTimeFormatter.print(dt);

            out.write(formattedDateTime);


        }
    };

    /**
     * Writes the Unix seconds of local midnight, in the device time zone, for the day that
     * contains the input; an afternoon input yields the seconds at 00:00 of that same day. Parse
     * failures are logged and write nothing.
     */
    public final transient Mustache.Lambda daystartts = new Mustache.Lambda() {

        public void execute(Template.Fragment frag, Writer out)
                throws IOException {
            try {

                String escaped = frag.execute();

                // Integer.valueOf limits the input to the int range.
                Integer ts = Integer.valueOf(escaped);

                DateTime dt = new DateTime((long) ts * 1000, TimeZoneHelper.getDeviceTimeZone());
                DateTime start = dt.withTimeAtStartOfDay();
                out.write(String.valueOf((int) (start.getMillis() / 1000)));
            } catch (Exception ex) {
                PrireRoLog.e(TAG, "daystartts failed: " + ex.getMessage());
            }
        }
    };

    /**
     * The body is "pattern,seconds". The last comma-separated piece is the timestamp and the rest
     * is joined back together as the Joda pattern, so a pattern may contain commas.
     */
    public final transient Mustache.Lambda datefmt = new Mustache.Lambda() {

        public void execute(Template.Fragment frag, Writer out) {
            try {

                String[] tab = frag.execute().split(",");
                String format = tab[0];
                String ts = tab[tab.length - 1];
                // Example: "EEE, MMM d,1700000000" splits into "EEE", " MMM d" and "1700000000".
                // The pieces before the last are rejoined with commas, giving the pattern "EEE,
                // MMM d".
                if (tab.length > 2) {
                    for (int i = 1; i < tab.length - 1; i++) {
                        format += "," + tab[i];
                    }
                }

                Date date = new Date(Long.valueOf(ts) * 1000);
                // Built from a Date with no zone given, so the output uses the JVM default zone
                // rather than the device zone from TimeZoneHelper that the other date lambdas use.
                DateTime dateTime = new DateTime(date);
                DateTimeFormatter output = DateTimeFormat.forPattern(format);
                out.write(output.print(dateTime));

            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    };

    public transient Mustache.Lambda donotrender = new Mustache.Lambda() {

        public void execute(Template.Fragment frag, Writer out) throws IOException {
            // write the raw template without rendering it
            String initialTemplate = frag.decompile();
            out.write(initialTemplate);
        }
    };

    /**
     * The syntax is "condition->whenEmpty|otherwise". The whole body is rendered first, then each
     * result part is rendered again through MustacheHelper.execute. Without "->" the index access
     * throws, the error is logged and nothing is written.
     */
    public final transient Mustache.Lambda empty = new Mustache.Lambda() {

        public void execute(Template.Fragment frag, Writer out) throws IOException {
            String res = "";
            try {

                String[] blocks = frag.execute().split("->");
                String condition = blocks[0];
                String[] results = blocks[1].split("\\|");

                String trueResult = MustacheHelper.execute(results[0], this);
                if (results.length > 1) {

                    res = MustacheHelper.execute(results[1], this);
                }

                // Rendered text counts as empty when it is "", "[]", "{}" or "null". Example:
                // "{{x}}->none|some" writes "none" when x is empty. With only "->none" and x set,
                // res stays "" and nothing visible is written.
                if (condition == null || "".equals(condition) || "[]".equals(condition) || "{}".equals(condition) || "null".equals(condition)) {
                    res = trueResult;
                }

                out.write(res);

            } catch (Exception e) {
                PrireRoLog.e(TAG, " :: #prirero.empty failed: unable to execute template from: " + frag);
            }

        }
    };

    /**
     * The syntax is "first|second|...->whenEqual|otherwise". The result is whenEqual only if the
     * first value matches every other value, ignoring case, so "Yes|yes|YES->1|0" writes "1" and
     * "a|a|b->1|0" writes "0". With a single value before "->" the loop never runs and whenEqual
     * is written.
     */
    public final transient Mustache.Lambda equalsto = new Mustache.Lambda() {

        public void execute(Template.Fragment frag, Writer out) throws IOException {
            try {
                String falseResult = "";
                String[] blocks = frag.execute().split("->");
                // The -1 limit keeps trailing empty pieces, so "x|->1|0" compares x with an empty
                // string instead of dropping it. The ordering lambdas below split without this
                // limit.
                String[] conditions = blocks[0].split("\\|", -1);
                String[] results = blocks[1].split("\\|", -1);
                String trueResult = MustacheHelper.execute(results[0], this);
                if (results.length > 1) {
                    falseResult = MustacheHelper.execute(results[1], this);
                }

                String res = trueResult;
                for (int i = 1; i < conditions.length; i++) {
                    String a = MustacheHelper.execute(conditions[0], this);
                    String b = MustacheHelper.execute(conditions[i], this);
                    if (a != null && !a.equalsIgnoreCase(b)) {
                        res = falseResult;
                        break;
                    }
                }
                out.write(res);

            } catch (Exception e) {
                PrireRoLog.e(TAG, " :: #prirero.equals_to failed: unable to execute template from: " + frag);
            }

        }
    };

    /**
     * Renders in two passes. The body is rendered in the current context, and the resulting text
     * is rendered again as a template against a fresh RenderValues wrapping the fragment's
     * context, so a value that itself contains tags gets expanded. A context that is not a Map
     * fails the cast; the error is logged and nothing is written.
     */
    public final transient Mustache.Lambda eval = new Mustache.Lambda() {

        public void execute(Template.Fragment frag, Writer out) throws IOException {
            try {
                String precompile = frag.execute();
                String eval = MustacheHelper.execute(precompile, new RenderValues((Map<String, ?>) frag.context()));

                out.write(eval);

            } catch (Exception e) {
                PrireRoLog.e(TAG, " :: #prirero.eval failed: unable to execute template from: " + frag, e);
            }

        }
    };

    /**
     * The syntax is "value|other1|other2->ifGreater|otherwise", compared as floats. The result is
     * true as soon as value exceeds any one of the others: "5|7|3->hi|lo" fails against 7,
     * succeeds against 3 and writes "hi". Pairs that don't parse are logged and skipped, so if
     * none parse, the otherwise part is written.
     */
    public final transient Mustache.Lambda greaterthan = new Mustache.Lambda() {
        public void execute(Template.Fragment frag, Writer out) throws IOException {
            try {
                String falseResult = "";
                String[] blocks = frag.execute().split("->");
                String[] conditions = blocks[0].split("\\|");
                String[] results = blocks[1].split("\\|");
                String trueResult = MustacheHelper.execute(results[0], this);
                if (results.length > 1) {
                    falseResult = MustacheHelper.execute(results[1], this);
                }

                String res = falseResult;
                for (int i = 1; i < conditions.length; i++) {
                    String a = MustacheHelper.execute(conditions[0], this);
                    String b = MustacheHelper.execute(conditions[i], this);
                    try {
                        if (Float.valueOf(a) > Float.valueOf(b)) {
                            res = trueResult;
                            break;
                        }
                    } catch (NumberFormatException nfe) {
                        PrireRoLog.e(TAG, "Unable to parse number: " + nfe);
                    }
                }
                out.write(res);
            } catch (Exception e) {
                PrireRoLog.e(TAG, " :: #prirero.greater_than failed: unable to execute template from: " + frag);
            }
        }
    };

    /**
     * Works like greater_than but with >=, so "3|3->y|n" writes "y".
     */
    public final transient Mustache.Lambda greaterthanorequalto = new Mustache.Lambda() {
        public void execute(Template.Fragment frag, Writer out) throws IOException {
            try {
                String falseResult = "";
                String[] blocks = frag.execute().split("->");
                String[] conditions = blocks[0].split("\\|");
                String[] results = blocks[1].split("\\|");
                String trueResult = MustacheHelper.execute(results[0], this);
                if (results.length > 1) {
                    falseResult = MustacheHelper.execute(results[1], this);
                }

                String res = falseResult;
                for (int i = 1; i < conditions.length; i++) {
                    String a = MustacheHelper.execute(conditions[0], this);
                    String b = MustacheHelper.execute(conditions[i], this);
                    try {
                        if (Float.valueOf(a) >= Float.valueOf(b)) {
                            res = trueResult;
                            break;
                        }
                    } catch (NumberFormatException nfe) {
                        PrireRoLog.e(TAG, "Unable to parse number: " + nfe);
                    }
                }
                out.write(res);
            } catch (Exception e) {
                PrireRoLog.e(TAG, " :: #prirero.greater_than_or_equal_to failed: unable to execute template from: " + frag);
            }
        }
    };

    /**
     * Maps "1" to true and "0" to false. Anything else goes through Boolean.valueOf, which is true
     * only for "true" in any letter case, so "yes" or an empty body writes "false".
     */
    public final transient Mustache.Lambda jsonboolean = new Mustache.Lambda() {

        public void execute(Template.Fragment frag, Writer out) throws IOException {
            try {
                String rendered = frag.execute();
                boolean ret = false;
                try {
                    if (rendered.equals("0")) {
                        ret = false;
                    } else if (rendered.equals("1")) {
                        ret = true;
                    } else {
                        ret = Boolean.valueOf(rendered);
                    }
                } catch (Exception e) {
                } // ignore; fallback to default (false)

                out.write(String.valueOf(ret));
            } catch (Exception ex) {

                PrireRoLog.e(TAG, "jsonboolean failed with " + frag);
            }
        }
    };

    /**
     * JSONObject.quote escapes quotes, backslashes and control characters and wraps the result in
     * double quotes. Stripping those quotes lets the output sit inside an existing JSON string
     * literal; for example, a"b becomes a\"b.
     */
    public final transient Mustache.Lambda jsonescape = new Mustache.Lambda() {

        public void execute(Template.Fragment frag, Writer out) throws IOException {
            try {
                String rendered = frag.execute();
                String result = JSONObject.quote(rendered);
                // remove the quotes that are put around the escaped string
                result = result.substring(1, result.length() - 1);
                out.write(result);
            } catch (Exception ex) {
                PrireRoLog.e(TAG, "jsonescape failed with " + frag);
            }
        }
    };

    public final transient Mustache.Lambda jsonunescape = new Mustache.Lambda() {

        public void execute(Template.Fragment frag, Writer out) {
            try {

                String result = frag.execute().replace("\\\"", "\"").replace("\\\\", "\\").replace("\\/", "/").replace("\\b", "b")
                        .replace("\\f", "f").replace("\\n", "n").replace("\\r", "r").replace("\\t", "t");
                if (result.contains("\\u")) {
                    result = transformUnicodeChar(result);
                }
                out.write(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Same syntax as greater_than, but true if the first value is below any of the others;
     * "2|1|5->y|n" writes "y" because 2 < 5.
     */
    public final transient Mustache.Lambda lessthan = new Mustache.Lambda() {
        public void execute(Template.Fragment frag, Writer out) throws IOException {
            try {
                String falseResult = "";
                String[] blocks = frag.execute().split("->");
                String[] conditions = blocks[0].split("\\|");
                String[] results = blocks[1].split("\\|");
                String trueResult = MustacheHelper.execute(results[0], this);
                if (results.length > 1) {
                    falseResult = MustacheHelper.execute(results[1], this);
                }

                String res = falseResult;
                for (int i = 1; i < conditions.length; i++) {
                    String a = MustacheHelper.execute(conditions[0], this);
                    String b = MustacheHelper.execute(conditions[i], this);
                    try {
                        if (Float.valueOf(a) < Float.valueOf(b)) {
                            res = trueResult;
                            break;
                        }
                    } catch (NumberFormatException nfe) {
                        PrireRoLog.e(TAG, "Unable to parse number: " + nfe);
                    }
                }
                out.write(res);
            } catch (Exception e) {
                PrireRoLog.e(TAG, " :: #prirero.less_than failed: unable to execute template from: " + frag);
            }
        }
    };

    /**
     * Same as less_than but with <=, so "3|3->y|n" writes "y".
     */
    public final transient Mustache.Lambda lessthanorequalto = new Mustache.Lambda() {
        public void execute(Template.Fragment frag, Writer out) throws IOException {
            try {
                String falseResult = "";
                String[] blocks = frag.execute().split("->");
                String[] conditions = blocks[0].split("\\|");
                String[] results = blocks[1].split("\\|");
                String trueResult = MustacheHelper.execute(results[0], this);
                if (results.length > 1) {
                    falseResult = MustacheHelper.execute(results[1], this);
                }

                String res = falseResult;
                for (int i = 1; i < conditions.length; i++) {
                    String a = MustacheHelper.execute(conditions[0], this);
                    String b = MustacheHelper.execute(conditions[i], this);
                    try {
                        if (Float.valueOf(a) <= Float.valueOf(b)) {
                            res = trueResult;
                            break;
                        }
                    } catch (NumberFormatException nfe) {
                        PrireRoLog.e(TAG, "Unable to parse number: " + nfe);
                    }
                }
                out.write(res);
            } catch (Exception e) {
                PrireRoLog.e(TAG, " :: #prirero.less_than_or_equal_to failed: unable to execute template from: " + frag);
            }
        }
    };

    /**
     * Takes Unix seconds in the int range and formats them in the device zone with "MMM dd, yyyy",
     * using the default locale's month names. Failures are logged and write nothing.
     */
    public final transient Mustache.Lambda monthdayyear = new Mustache.Lambda() {

        public void execute(Template.Fragment frag, Writer out) throws IOException {
            try {
                String escaped = frag.execute();
                Integer ts = Integer.valueOf(escaped);
                DateTime dt = new DateTime((long) ts * 1000, TimeZoneHelper.getDeviceTimeZone());
                DateTimeFormatter mMonthDayYearFormatter = DateTimeFormat.forPattern("MMM dd, yyyy");
                out.write(mMonthDayYearFormatter.print(dt));
            } catch (Exception ex) {
                PrireRoLog.e(TAG, "monthdayyear failed: " + ex.getMessage());
            }
        }
    };
    /**
     * Mirror of empty. It writes the first result when the rendered condition is anything other
     * than "", "[]", "{}" or "null", and otherwise writes the second part, or "" if there is none.
     */
    public final transient Mustache.Lambda notempty = new Mustache.Lambda() {

        public void execute(Template.Fragment frag, Writer out) throws IOException {
            String res = "";
            String trueResult = null;
            try {

                String[] blocks = frag.execute().split("->");
                String condition = blocks[0];
                String[] results = blocks[1].split("\\|");
                trueResult = MustacheHelper.execute(results[0], this);
                if (results.length > 1) {

                    res = MustacheHelper.execute(results[1], this);
                }

                if (condition != null && !"".equals(condition) && !"[]".equals(condition) && !"{}".equals(condition) && !"null".equals(condition)) {
                    res = trueResult;
                }

                out.write(res);

            } catch (Exception e) {
                PrireRoLog.e(TAG, " :: #prirero.notempty failed: unable to execute template from: " + frag);
            }

        }
    };

    /**
     * Drops exactly one trailing character, so "a,b," becomes "a,b". A null or empty body writes
     * "" instead of failing on substring.
     */
    public transient Mustache.Lambda removelastcharacter = new Mustache.Lambda() {
        public void execute(Template.Fragment frag, Writer out) throws IOException {

            String compiled = frag.execute();

            out.write(!Strings.isNullOrEmpty(compiled) ? compiled.substring(0, compiled.length() - 1) : "");

        }
    };

    /**
     * Formats in Joda's short time style for the default locale, in the device zone. As in
     * daymonthtime, a non-numeric body throws out of the lambda.
     */
    public final transient Mustache.Lambda shorttime = new Mustache.Lambda() {

        public void execute(Template.Fragment frag, Writer out) throws IOException {

            String rendered = frag.execute();
            DateTime dt = new DateTime(Long.parseLong(rendered) * 1000, TimeZoneHelper.getDeviceTimeZone());
            String shortTime = DateTimeFormat.shortTime().print(dt);
            out.write(shortTime);

        }
    };
    /**
     * Runs only when an event time zone is set; otherwise the input passes through unchanged. The
     * event zone offset is added and the device zone offset subtracted, both applied to
     * millisecond values. Example: with the event at +2 h and the device at 0, an input of 0
     * becomes 7200. The device offset is taken at the already shifted instant.
     */
    public final transient Mustache.Lambda todevicets = new Mustache.Lambda() {

        public void execute(Template.Fragment frag, Writer out) throws IOException {

            long renderedTime = TimeUnit.SECONDS.toMillis(Long.parseLong(frag.execute()));

            if (TimeZoneHelper.hasEventTimeZone()) {
                long ets = TimeZoneHelper.getEventTimeZoneOffset(renderedTime);

                renderedTime = renderedTime + ets;

                long dts = TimeZoneHelper.getDeviceTimeZoneOffset(renderedTime);

                renderedTime = renderedTime - dts;
            }

            out.write(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(renderedTime)));
        }
    };

    /**
     * Inverse of todevicets: the event offset is subtracted and the device offset added, so with
     * the event at +2 h and the device at 0, an input of 7200 becomes 0. The input is parsed as an
     * int, and a non-numeric body throws out of the lambda.
     */
    public final transient Mustache.Lambda toeventts = new Mustache.Lambda() {

        public void execute(Template.Fragment frag, Writer out) throws IOException {

            long renderedTime = TimeUnit.SECONDS.toMillis(Integer.parseInt(frag.execute()));

            if (TimeZoneHelper.hasEventTimeZone()) {


                long ets = TimeZoneHelper.getEventTimeZoneOffset(renderedTime);

                renderedTime = renderedTime - ets;

                long dts = TimeZoneHelper.getDeviceTimeZoneOffset(renderedTime);

                renderedTime = renderedTime + dts;

            }

            out.write(String.valueOf(TimeUnit.MILLISECONDS.toSeconds(renderedTime)));
        }
    };

    /**
     * Resolves a dotted path such as "a.b" against the fragment context and writes the value as
     * JSON through Jackson; a context {a:{b:[1,2]}} gives "[1,2]". A missing value writes "".
     */
    public transient Mustache.Lambda tojson = new Mustache.Lambda() {

        public void execute(Template.Fragment frag, Writer out) throws IOException {
            Object ctx = frag.context();
            ObjectMapper mapper = ObjectMapperFactory.getObjectMapper();
            String inside = frag.execute();
            try {
                String[] parts = inside.split("\\.");
                Object value = null;
                // Descends only into Map values. When a part resolves to a non-map, later parts
                // are still looked up in the last map reached, and the written value is whatever
                // the final lookup returned.
                for (String part : parts) {
                    if (ctx instanceof Map) {
                        value = ((Map) ctx).get(part);
                        if (value instanceof Map) {
                            ctx = value;
                        }
                    }
                }

                String s;
                if (value != null) {
                    s = mapper.writeValueAsString(value);
                } else {
                    s = "";
                }
                if (s != null) {
                    out.write(s);
                }

            } catch (Exception e) {
                PrireRoLog.e(TAG, "tojson failed fetching " + inside + " with error: " + e.getMessage());
            }
        }
    };

    /**
     * The rendered body is the key that trHelper.find resolves. There is no try block, so errors
     * from find propagate.
     */
    public final transient Mustache.Lambda tr = new Mustache.Lambda() {

        public void execute(Template.Fragment frag, Writer out) throws IOException {
            String compiled = frag.execute();

            String result = trHelper.find(compiled);

            out.write(result);
        }
    };

    /**
     * Renders the body to get the key, then resolves it against the current context; a missing key
     * leaves the output empty.
     */
    public final transient Mustache.Lambda trinline = new Mustache.Lambda() {
        public void execute(Template.Fragment frag, Writer out) throws IOException {

            String translatedText;
            String innerTextToTranslate = frag.execute();
            translatedText = "";
            try {
                translatedText = trdataInner(innerTextToTranslate, frag.context());

            } catch (IllegalStateException e) {

            }
            out.write(translatedText);
        }
    };

    /**
     * Uses the raw body text as the key, with braces stripped and without rendering, so {{label}}
     * becomes the key "label". If that key is missing, the rendered body is written instead.
     */
    public final transient Mustache.Lambda trdata = new Mustache.Lambda() {

        public void execute(Template.Fragment frag, Writer out) throws IOException {
            String translatedText;
            String initialTemplate = frag.decompile();

            if (initialTemplate.contains("{") || initialTemplate.contains("}")) {
                initialTemplate = initialTemplate.replace("{", "").replace("}", "");
            }
            try {
                translatedText = trdataInner(initialTemplate, frag.context());
            } catch (IllegalStateException e) {
                translatedText = frag.execute();
            }
            out.write(translatedText);
        }
    };

    @SuppressWarnings("unchecked")
    private String trdataInner(String translationKey, Object ctx) throws IllegalStateException {
        String translatedText = "";
        if (ctx instanceof String) {
            translatedText = (String) ctx;
        } else if (ctx instanceof Map<?, ?>) {
            // A null key returns "" before any lookup, so it never reaches the missing-key
            // exception.
            if (translationKey == null) {
                return "";
            }

            Map<String, Object> translationContext = (Map<String, Object>) ctx;
            Object translationValue;
            if (translationKey.contains(".")) {
                String[] nestedKeys = translationKey.split("\\.");
                // A copy is walked, so nothing in the context map is changed. A missing
                // intermediate key, or one whose value is not a map, stops the walk with null,
                // which validateTranslationObject rejects.
                translationValue = new HashMap<String, Object>(translationContext);
                for (String nestedKey : nestedKeys) {
                    if (!(translationValue instanceof Map<?, ?>)) {
                        translationValue = null;
                        break;
                    }
                    translationValue = ((Map<String, Object>) translationValue).get(nestedKey);
                }
            } else {
                translationValue = translationContext.get(translationKey);
            }

            // Throws on a missing key so that each caller chooses its own fallback: trinline
            // writes "" and trdata writes the rendered body.
            validateTranslationObject(translationValue);
            if (translationValue instanceof Map<?, ?>) {
                Map<String, Object> translationMap = (Map<String, Object>) translationValue;
                translatedText = Strings.nullToEmpty(trHelper.getStringByCurrentOrEventLocale(translationMap));
            } else if (translationValue instanceof String) {
                translatedText = (String) translationValue;
            }
        }
        return translatedText;
    }

    /**
     * Rejects only null; an empty string or an empty map passes.
     */
    private void validateTranslationObject(Object translationValue) {
        if (translationValue == null) {
            throw new IllegalStateException("Translation hash misses required key");
        }
    }

    /**
     * Same as tr, but resolves through trHelper.findStatic.
     */
    public final transient Mustache.Lambda trstatic = new Mustache.Lambda() {
        public void execute(Template.Fragment frag, Writer out) throws IOException {

            String compiled = frag.execute();

            String result = trHelper.findStatic(compiled);

            out.write(result);
        }
    };
    /**
     * URLEncoder applies form encoding in UTF-8, so spaces become "+" and reserved characters
     * become %XX; "a b&c" becomes "a+b%26c". On failure the empty builder is written.
     */
    public final transient Mustache.Lambda urlescape = new Mustache.Lambda() {

        public void execute(Template.Fragment frag, Writer out) throws IOException {

            StringBuilder sb = new StringBuilder();
            try {
                sb.append(URLEncoder.encode(frag.execute(), "UTF-8"));

            } catch (Exception ex) {
                PrireRoLog.e(TAG, "urlescape failed: " + ex.getMessage());
            }
            out.write(sb.toString());

        }
    };

    /**
     * Reverses form encoding: "+" becomes a space and %XX sequences decode as UTF-8. A malformed
     * escape is logged and "" is written.
     */
    public final transient Mustache.Lambda urlunescape = new Mustache.Lambda() {

        public void execute(Template.Fragment frag, Writer out) throws IOException {
            StringBuilder sb = new StringBuilder();
            try {
                sb.append(URLDecoder.decode(frag.execute(), "UTF-8"));

            } catch (Exception ex) {
                PrireRoLog.e(TAG, "urlescape failed: " + ex.getMessage());
            }
            out.write(sb.toString());
        }
    };

    /**
     * Takes Unix seconds in the int range and formats them in the device zone with "EEE, MMM dd".
     * Failures are logged and write nothing.
     */
    public final transient Mustache.Lambda weekdaydaymonth = new Mustache.Lambda() {

        public void execute(Template.Fragment frag, Writer out)
                throws IOException {
            try {

                String escaped = frag.execute();
                Integer ts = Integer.valueOf(escaped);
                DateTime dt = new DateTime((long) ts * 1000, TimeZoneHelper.getDeviceTimeZone());
                out.write(DateTimeFormat.forPattern("EEE, MMM dd").print(dt));

            } catch (Exception ex) {
                PrireRoLog.e(TAG, "weekdaydaymonth failed: " + ex.getMessage());
            }

        }
    };

    private String transformUnicodeChar(String originalString) {

        Pattern p = Pattern.compile("\\\\u([0-9A-Fa-f]{4})");
        Matcher m = p.matcher(originalString);
        String res = originalString;
        while (m.find()) {
            res = res.replaceAll("\\" + m.group(0), Matcher.quoteReplacement(Character.toString((char) Integer.parseInt(m.group(1), 16))));
        }
        return res;
    }

    /**
     * Built once at class load from the default locale's short date and short time styles, so a
     * later locale change isn't picked up.
     */
    private static final String mLocalDateTimeFormatPattern = DateTimeFormat.patternForStyle("SS", Locale.getDefault());

    /**
     * The regex ".y+" removes each run of y letters together with the one character before it, so
     * a pattern like "M/d/yy h:mm a" becomes "M/d h:mm a".
     */
    private static final String mDayMonthTimeFormatPattern = mLocalDateTimeFormatPattern.replaceAll(".y+", "");
}
