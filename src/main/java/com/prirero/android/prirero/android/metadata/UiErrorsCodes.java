/*
 * Assigns a numeric code to each error the UI can report, with one nested interface per area.
 * Every value is distinct across all the groups, so a code alone identifies its error without the
 * group name. Interface fields are implicitly public static final int constants, so they can serve
 * as switch case labels. Their values are copied into calling code at compile time, so a changed
 * value needs its callers recompiled.
 */
package com.prirero.android.prirero.android.metadata;

/**
 * Class that holds error codes used to identify the error at the UI level.
 */
public interface UiErrorsCodes {

    /**
     * These codes follow AccountError in the 1700s. They are listed out of numeric order, with
     * 1721 before 1720.
     */
    interface ActivationConfError {
        int LoginConfFallBackFailedError = 1721;
        int LoginConfFailedError = 1720;
    }

    interface AccountError {
        int EmailExpiredError = 1700;
        int EmailInvitationsFailedError = 1701;
        int EmailTokenRequestFailedError = 1702;
        int TPLInvitationsFailedError = 1703;
        int TPLInvitationsUnauthorizedError = 1704;
        int TPLInvitationsLoginFailedError = 1705;
        int AccountUnknownError = 1706;
    }


    /**
     * This group holds the 1600 band. UnknownError is both the group name and a field name, so the
     * full reference is UnknownError.UnknownError.
     */
    interface UnknownError {
        int UnknownError = 1600;
        int ActivationError = 1601;
        int InitialReplicationError = 1602;
    }


    interface SpotMan {
        int MalformedRowData = 1580;
    }

    /**
     * The codes pair a raw source and a typed source at each stage: loading is 1540/1541,
     * processing is 1542/1543 and error handling is 1544/1545.
     */
    interface DataSource {
        int RawSourceLoadingError = 1540;
        int TypedSourceLoadingError = 1541;

        int RawSourceProcessingError = 1542;
        int TypedSourceProcessingError = 1543;

        int RawSourceErrorHandlingError = 1544;
        int TypedSourceErrorHandlingError = 1545;
    }

    interface EventsList {
        int ReActivateEventError = 1480;
        int ReActivateEventAccessDbError = 1481;
        int OpenEventDbError = 1482;
    }

    interface Comment {
        int SaveFailed = 1460;
    }

    /**
     * Network codes span two ranges, 1400–1404 and 1500–1521. The second range lies between
     * EventsList in the 1480s and DataSource in the 1540s and overlaps neither.
     */
    interface Network {
        int BadRequest = 1400;
        int FileNotFound=1404;
        int InternalServerError = 1500;
        int ServerDown = 1502;
        int HTTPTimeOut = 1504;
        int RequestExpired = 1520;
        int RequestErrorDomain = 1521;
    }

    interface Storage {
        int OperationFailed = 1380;
        int CachingFailed = 1381;
    }

    interface Theme {
        int DeserializationFailed = 1340;
        int LoadingFailed = 1341;
    }

    interface Vote {
        int FetchVoteDocFailed = 1320;
    }

    interface Note {
        int DeletingFailed = 1300;
    }

    interface Conversation {
        int FetchNewMessageFailed = 1280;
        int CreateConversationFailed = 1281;
        int CreateNewMessageFailed = 1282;
    }

    interface Meeting {
        int CreationFailed = 1260;
    }

    interface Camera {
        int CapturingImageFailed = 1240;
        int LoadingLibraryFailed = 1241;
    }

    /**
     * The codes split by operation: the plain request uses 1220/1221 and 1227, the updater fetch
     * uses 1222/1223, and the updater save uses 1224–1226.
     */
    interface MeDoc {
        int DeserializationFailed = 1220;
        int RequestFailed = 1221;

        int UpdaterFetchDeserializationFailed = 1222;
        int UpdaterFetchRequestFailed = 1223;

        int UpdaterSaveErrorSerializing = 1224;
        int UpdaterSaveDeserializationFailed = 1225;
        int UpdaterSaveRequestFailed = 1226;

        int RequestUnknownAppError = 1227;
    }

    /**
     * Numbering skips 1205 and 1206, jumping from CreateEventDbFailed at 1204 to OperationFailed
     * at 1207.
     */
    interface Db {
        int DeleteEventDbRequestFailed = 1200;
        int StartCouchDBFailed = 1201;
        int InitializeCouchDbFailed = 1202;
        int CreatePrireRoDbFailed = 1203;
        int CreateEventDbFailed = 1204;

        int OperationFailed = 1207;
    }

    /**
     * Local fetch, save and serialization codes run 1180–1184. Loading request failures, split by
     * cause, run 1190–1195.
     */
    interface Kickback {
        int ResponseDeserializationFailed = 1180;
        int LocalFetchingFailed = 1181;
        int SaveFailed = 1182;
        int SerializationFailed = 1183;
        int LoadingRequestUnknownAppFailure = 1184;
        int LoadingRequestUnknownServerFailure = 1190;
        int LoadingRequestNodeDown = 1191;
        int LoadingRequestInternalServerError = 1192;
        int LoadingRequestTimeOut = 1193;
        int LoadingRequestRequestExpired = 1194;
        int LoadingRequestErrorDomain = 1195;
    }

    /**
     * Activation codes fall into three bands: 1140 for an unknown app failure, 1150–1160 for
     * server responses and transport, and 1170–1174 for domain, cancellation, SSL and access
     * checks. Source order is not numeric; 1173 is listed before 1172 and 1171.
     */
    interface Node {
        int ActivationFailedWithUnknownAppFailure = 1140;
        int ActivationInvalidActCode = 1150;
        int ActivationResponseManifestError = 1151;
        int ActivationFailedWithInvalidIdentifier = 1152;
        int ActivationFailedWithInconsistentAccountState = 1153;
        int ActivationFailedWithUnknownServerFailure = 1154;
        int ActivationDeserializationFailed = 1155;

        int ActivationTimeOut = 1156;
        int ActivationServerDown = 1157;
        int ActivationInternalServerError = 1158;
        int ActivationRequestExpired = 1159;

        int ActivationAccessCheckDeserializationFailed = 1160;

        int ActivationErrorDomain = 1170;
        int ActivationAccessRestricted = 1173;

        int ActivationInvalidSSLError = 1172;
        int ActivationUserCanceledError = 1171;
        int ActivationAccessCheckError = 1174;
    }

    /**
     * ShortCodeLookup codes occupy 1110–1119 and RequestActCodesByEmail codes occupy 1130–1137.
     * Their unknown app failures sit outside those runs, at 1105 and 1120. No field holds 1101,
     * and 1131 is listed after 1133.
     */
    interface Ds {
        int ActCodeTooShort = 1100;
        int RequestActivationSerializationFailed = 1102;
        int ResponseActivationDeserializationFailed = 1103;
        int ResponseActivationInvalidData = 1104;
        int ShortCodeLookupUnknownAppFailure = 1105;

        int RequestActCodesByEmailUnknownAppError = 1120;

        int ShortCodeLookupUnknownServerFailure = 1110;
        int ShortCodeLookupTimeOut = 1111;
        int ShortCodeLookupServerDown = 1112;
        int ShortCodeLookupInternalServerError = 1113;
        int ShortCodeLookupEventCollision = 1114;
        int ShortCodeLookupWrongActivationCode = 1115;
        int ShortCodeLookupRequestExpired = 1116;
        int ShortCodeLookupErrorDomain = 1117;
        int ShortCodeLookupNoEvent = 1118;
        int ShortCodeLookupEventInactive = 1119;

        int RequestActCodesByEmailTimeOut = 1130;
        int RequestActCodesByEmailUnknownServerError = 1132;
        int RequestActCodesByEmailServerDown = 1133;
        int RequestActCodesByEmailInternalServerError = 1131;
        int RequestActCodesByEmailNotFound = 1134;
        int RequestActCodesByEmailIncorrectEmail = 1135;
        int RequestActCodesByEmailRequestExpired = 1136;
        int RequestActCodesByEmailErrorDomain = 1137;
    }

    /**
     * Interpreter codes start at 2000, above every other group: Ds uses 2000–2003 and Node uses
     * 2100–2104. The nested Ds and Node share names with the top-level groups, so a reference must
     * say Interpreter.Ds or Interpreter.Node to reach these instead of the top-level ones.
     */
    interface Interpreter {
        interface Ds {
            int EventCollision = 2000;
            int NoEvent = 2001;
            int EmailNotFound = 2002;
            int EventInactive = 2003;
        }

        interface Node {
            int InvalidIdentifier = 2100;
            int InvalidActCode = 2101;
            int InconsistentAccountState = 2102;
            int ManifestIncompatibility = 2103;
            int UserCanceled = 2104;
        }
    }

}
