package com.prirero.android.reporting.utils;

/**
 * Notes to self:
 *
 * $ Set Events’ Tags:  tags sent at the time of event creation
 * $ Set Events' tags late: context tags are applied late, Context.tags
 * $ Set Events’ Extras: anything added to context.extra at the time of event creation
 *                       will be sent as part of the event's data (always!)
 *                       Extra data map should survive even after adding labels/fingerprints
 *                       to context.
 *
 */
public interface SentryDataSchema {

    /**
     * Tag keys are the values written into Sentry events; renaming a value changes what is sent
     * and splits existing server-side grouping.
     */
    interface Tag {
        // PrireRoDataKeys
        String APP_ID = "app_id";
        String ACTIVATION_ID = "activation_uuid";
        String APP_PLATFORM = "platform";
        String BRANDING_ID = "branding_id";
        String EVENT = "eid";

        // DeviceInfo
        String DEVICE_MANUFACTURER = "device_manufacturer";
        String DEVICE_MODEL = "device_model";
        String LOCALE = "locale";

        // App Scripts and JS scripts
        interface AppScripts {
            String JS_SOURCE_NAME = "script";
        }
    }

    /**
     * Extra keys hold free-form event data; JS_SCRIPT_PARAMS is used for the JSON produced by the
     * app scripts reporter.
     */
    interface Extra {
        // Context
        String BREADCRUMBS = "bread_crumbs";

        String HANDLED_EXCEPTIONS = "handled_exceptions";

        // App Scripts and JS scripts
        interface AppScripts {
            /**
             * Shares the value "params" with NotificationService.INTENT_BUNDLE_KEY, but the two
             * are used in separate places.
             */
            String JS_SCRIPT_PARAMS = "params";
            String THREAD_HAS_JS_CONTEXT = "thread_has_js_context";
            String THREAD_NAME = "thread_name";
        }

    }



}
