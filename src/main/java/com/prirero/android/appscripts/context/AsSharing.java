/*
 * Opens the system share sheet from a script call, running on a worker thread, and then reports to
 * the script callback. The "data" map may hold text, url and binary_url. The "metadata" map may
 * give an intent_mime_type that overrides the type set here, and export_dialog_title becomes the
 * chooser title. A binary is first downloaded into a cache subdirectory so the intent can point at
 * a local file.
 */
package com.prirero.android.appscripts.context;

import android.content.Intent;
import android.net.Uri;

import com.prirero.android.api.UrlLoader;
import com.prirero.android.appscripts.AsExecutor;
import com.prirero.android.appscripts.AsRunnable;
import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.helpers.CouchTyper;
import com.prirero.android.helpers.FileHelper;
import com.prirero.android.utils.PrireRoLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.annotations.JSFunction;

public class AsSharing extends AsScriptableObject {
    private final static String EXPORTED_FILES_DIR = "exported_files";
    private static final long serialVersionUID = 2947403194577852962L;

    protected final static String TAG = AsSharing.class.getSimpleName();

    @JSFunction
    public void systemExport(final NativeObject params, final Function callBackFunction) {
        Runnable runnable = new AsRunnable(getContext(), getScope()) {
            @Override
            public void run() {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                Object[] functionParams = new Object[2];
                Map dataToShare = CouchTyper.toMap(params.get("data"));

                // Either key turns on a text share. Both values go into one text, joined by a
                // newline.
                if (dataToShare.containsKey("text") || dataToShare.containsKey("url")){
                    String textToShare = CouchTyper.toString(dataToShare.get("text")) + "\n" + CouchTyper.toString(dataToShare.get("url"));
                    shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                    shareIntent.setType("text/plain");
                }

                try {
                    if (dataToShare.containsKey("binary_url")) {
                        String binaryUri = CouchTyper.toString(dataToShare.get("binary_url"));
                        InputStream fileInDbStream = new UrlLoader(binaryUri).getInputStream();
                        // The last path segment of the URL becomes the name of the cached file.
                        String pdfFileName = Uri.parse(binaryUri).getLastPathSegment();
                        File newPdfFile = FileHelper.createCacheSubDirFile(fileInDbStream, EXPORTED_FILES_DIR, pdfFileName, AsSharing.this.mApp);
                        Uri exportedPdfUri = Uri.fromFile(newPdfFile);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, exportedPdfUri);
                        shareIntent.setType("image/*");
                    }

                    Map<?, ?> metadata = CouchTyper.toMap(params.get("metadata"));
                    String mimeType = CouchTyper.toString(metadata.get("intent_mime_type"));
                    // An empty mime type keeps whichever type was set above.
                    if (!mimeType.isEmpty()) {
                        shareIntent.setType(mimeType);
                    }

                    String appChooserTitle = CouchTyper.toString(params.get("export_dialog_title"));
                    Intent intentWithChooser = Intent.createChooser(shareIntent, appChooserTitle);
                    // The flag lets the chooser start from a context that is not an activity, such
                    // as the app object used here.
                    intentWithChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AsSharing.this.mApp.startActivity(intentWithChooser);
                    // Success means the chooser was launched, not that the user picked a target.
                    // The result is {exported: "true"}, with the value as a string.
                    functionParams[0] = null;
                    functionParams[1] = wrapToJs(Collections.singletonMap("exported", "true"));
                } catch (IOException e) {
                    PrireRoLog.e(AsSharing.TAG, "Unable to share " + dataToShare.get("binary_url"), e);
                    // After an I/O failure from the download or the file copy, the result slot
                    // stays null and the error carries the exception message.
                    functionParams[0] = wrapToJs(Collections.singletonMap("message", e.getMessage()));
                }

                executeFunctionOnEventLoop(callBackFunction, functionParams);
            }
        };
        AsExecutor.getInstance().executeAppScriptsWorkers(runnable);
    }
}
