package com.prirero.android.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

/**
 * Activation screen configuration: one pager page per entry of "pages" and up to two footers.
 */
public class ActivationInfo {

    /**
     * Null when the key is absent from the document.
     */
    @JsonProperty("pages") public List<Map<String, Object>> pages;
    @JsonProperty("left_footer") public Footer leftFooter;
    @JsonProperty("right_footer") public Footer rightFooter;

    /**
     * A footer link: an e-mail to "email" with "subject"/"body", or a "url" template ("type": "email" or "url").
     */
    public static class Footer {
        @JsonProperty("title") public String title;
        @JsonProperty("email") public String email;
        @JsonProperty("subject") public String subject;
        @JsonProperty("body") public String body;
        @JsonProperty("url") public String url;
        /**
         * Unknown when "type" is absent or matches no constant.
         */
        protected FooterType type = FooterType.Unknown;

        public FooterType getType() {
            return type;
        }

        @JsonProperty("type")
        void setTypeString(String typeString) {
            // Case-insensitive: "email", "EMAIL" and "Email" all give Email. Null or other text
            // leaves Unknown.
            type = FooterType.Unknown;
            for (FooterType footerType : FooterType.values()) {
                if (footerType.name().equalsIgnoreCase(typeString)) {
                    type = footerType;
                }
            }
        }

        public enum FooterType {
            Email, Url, Unknown
        }
    }
}
