/*
 * Displays a PDF navigation document, with stored annotations, live-slide syncing and file sharing
 * where the document enables them. onCreateView builds the DocumentFragmentView and starts
 * DownloadDocumentTask, which turns the document location into a local File held in mDocumentFile.
 * On success the PDF core is initialized, AnnotationsLoader fills mAnnotationsDocument when
 * annotations are allowed, and a live-slides polling task may start. Annotation edits reported by
 * the view are written back to the device database, and the share menu copies mDocumentFile into a
 * cache subfolder before sending it. Teardown cancels polling, deletes a temporary download and
 * releases the PDF core.
 */
package com.prirero.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Objects;
import com.prirero.android.R;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.api.UrlLoader;
import com.prirero.android.concurrent.AsyncTask;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.dto.LiveSlidesInfo;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.ErrorUiNotifier;
import com.prirero.android.helpers.FileHelper;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.helpers.UrlCacher;
import com.prirero.android.models.NavDocument;
import com.prirero.android.models.enums.UriScheme;
import com.prirero.android.models.navdocsections.LiveSlidesSettings;
import com.prirero.android.models.pdf.AnnotationsDocument;
import com.prirero.android.models.pdf.PdfAnnotation;
import com.prirero.android.prirero.android.metadata.UiErrorsCodes;
import com.prirero.android.tasks.LiveSlidesVotingUpdatesTask;
import com.prirero.android.tasks.LocalDbTask;
import com.prirero.android.tasks.SimpleLocalDbTask;
import com.prirero.android.ui.views.DocumentFragmentView;
import com.prirero.android.utils.RenderValues;
import com.prirero.android.utils.PrireRoLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives annotation edits from its DocumentFragmentView through onAnnotationsChanged.
 */
public class DocumentNavFragment extends NavFragment<DocumentFragmentView> implements
        DocumentFragmentView.AnnotationsChangedListener {

    /**
     * Set in the background by AnnotationsLoader and read by onAnnotationsChanged; it stays null
     * when the document allows no annotations.
     */
    protected AnnotationsDocument mAnnotationsDocument;
    protected DocumentFragmentView mView;
    /**
     * Local PDF being shown, assigned by DownloadDocumentTask: the file named by a file URI, a
     * cached copy, or a fresh download.
     */
    private File mDocumentFile;
    /**
     * True only for a document downloaded without caching; onDestroy deletes mDocumentFile only
     * when this is set.
     */
    private boolean mTempDocumentCreated;

    /**
     * Held so onDestroyView can cancel polling; null when live slides never started or after
     * teardown.
     */
    private LiveSlidesVotingUpdatesTask mSlideUpdateTask;
    /**
     * Question id of the last voting screen opened. It lives on the fragment rather than the task,
     * so one question is not shown twice, and it is cleared when the presenter returns to slides
     * mode.
     */
    private String mLastVoteQuestionId;
    private String currentAnnotationText;

    private static final String TAG = DocumentNavFragment.class.getSimpleName();

    private static final String SHARED_PDFS_DIR = "shared_pdfs";
    private static final String PDF_FILE_ENDING = ".pdf";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup layoutContainerView = (ViewGroup) inflateFragmentView(inflater, container,
                R.layout.fragment_document_nav);

        mView = new DocumentFragmentView(this, getNavDoc(), layoutContainerView);

        // Must run after mView exists, since the download task's callbacks show the progress bar
        // and set up the PDF core on it.
        loadDocumentLocation();

        return mView.getView();
    }

    @Override
    public void setNavMenu() {
        // The share item is only inflated when the document permits file sharing, so no menu is
        // added otherwise.
        if (getNavDoc().isFileSharingEnabled()) {
            Menu menu = inflateMenu(R.menu.document_menu);

            MenuItem sharePdf = menu.findItem(R.id.menu_share_pdf);
            sharePdf.setTitle(getTrHelper().find("general.share"));
            sharePdf.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {

                    new SimpleTask() {
                        @Override
                        protected void doInBackground() throws IOException {
                            // Example: title "Agenda" gives "Agenda.pdf"; an empty title with file
                            // "report" gives "report.pdf", and file "slides.pdf" keeps its name.
                            String sharedFileName;
                            if (!getNavDoc().getTitle().isEmpty()) {
                                // use original file title
                                sharedFileName = getNavDoc().getTitle() + PDF_FILE_ENDING;
                            } else {
                                // if title of original file is empty, append pdf file ending if missing
                                if (mDocumentFile.getName().endsWith(PDF_FILE_ENDING)) {
                                    // file ending already available
                                    sharedFileName = mDocumentFile.getName();
                                } else {
                                    sharedFileName = mDocumentFile.getName() + PDF_FILE_ENDING;
                                }
                            }

                            FileInputStream fileInputStream = new FileInputStream(mDocumentFile);
                            // Copies the document into the shared_pdfs cache subdirectory under
                            // the chosen name, so the shared file carries a readable name however
                            // mDocumentFile itself is named.
                            File cachedFile = FileHelper.createCacheSubDirFile(fileInputStream, SHARED_PDFS_DIR,
                                    sharedFileName, getActivity());

                            sharedFile(cachedFile);
                        }
                    }.execute();

                    return true;
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        DeviceHelper.hideKeyboard(getActivity(), getView());
        // Polling must stop with the view, because its callbacks draw pages on mView and can open
        // the voting screen.
        if (mSlideUpdateTask != null) {
            mSlideUpdateTask.cancel(true);
            mSlideUpdateTask = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        clearCustomActionBar();

        // Only a temporary download is deleted; files from file URIs and cached copies are kept.
        // The null check covers a download that failed before the file was assigned.
        if (mTempDocumentCreated && mDocumentFile != null){
            mDocumentFile.delete();
        }

        // mView is null if onCreateView never ran.
        if (mView != null) {
            mView.hideKeyboard();
            mView.destroyPdfCore();
        }
        super.onDestroy();
    }

    /**
     * Reload requests have no effect here; the document is fetched once each time the view is
     * created.
     */
    @Override
    protected void onReloadTriggered() {
    }

    @Override
    public void onAnnotationsChanged() {
        // The database comes from the active event, so annotations are stored per event.
        new SimpleLocalDbTask() {
            @Override
            protected void doInBackground() throws Exception {
                PrireRoDatabase db = mApp.getActiveEvent().getDeviceDatabase();
                try {
                    // An existing record is updated while it still has annotations and deleted
                    // once the last one is removed; a new record is created whatever its
                    // annotation count.
                    if (!mAnnotationsDocument.isNew()) {
                        if (mAnnotationsDocument.hasAnnotations()) {
                            db.update(mAnnotationsDocument);
                        } else {
                            db.delete(mAnnotationsDocument);
                        }
                    } else {
                        db.create(mAnnotationsDocument);
                    }
                } catch (IOException e) {
                    // The IOException is wrapped with an error code and translation key so the
                    // task's workflow error handling takes over.
                    throw new LocalDbTask.LocalDbException(UiErrorsCodes.Db.OperationFailed, "general.operation_failed", e);
                }
            }

            // Failure is logged and reported as a generic error dialog; the change is not
            // persisted.
            @Override
            protected void onWorkflowError(Throwable t) {
                super.onWorkflowError(t);
                PrireRoLog.e(TAG, "Annotations were not saved: 1600", t);
                ErrorUiNotifier.showDialog(UiErrorsCodes.UnknownError.UnknownError, "general.operation_failed");
            }
        }.execute();
    }


    /**
     * The message is prefixed with the translated "general.error" text, e.g. "Error - msg" when
     * that key translates to "Error".
     */
    protected void displayError(String msg) {
        mView.displayToast(getTrHelper().find("general.error") + " - " + msg);
    }

    protected void loadDocumentLocation() {
        new DownloadDocumentTask().execute(getNavDoc().getDocLocation());
    }

    /**
     * The PDF core is initialized before setupViews, and annotations are loaded only after both,
     * and only when the document allows any annotation type.
     */
    protected void initilizePDFCore(String file) {
        mView.initilizePDFCore(file);

        mView.setupViews();

        if (getNavDoc().isAnyAnnotationsAllowed())
            new AnnotationsLoader().execute();
    }

    /**
     * Opens the vote-comment document from the live voting settings as a new top fragment, after
     * giving it this document's live slides settings and the default session id as its doc id.
     */
    public void showVotingScreen() {
        NavDocument voteCommentNavDoc = getNavDoc().getLiveVotingSettings().getVoteCommentNavDoc();
        voteCommentNavDoc.setLiveSlidesVotingSettings(getNavDoc().getLiveSlidesSettings());

        voteCommentNavDoc.setDocId(getNavDoc().getLiveVotingSettings().getDefaultSessionId());
        NavFragment votingFragment = NavFragment.createNavFragment(voteCommentNavDoc);
        // Dual-pane placement needs both the app in dual-pane mode and a fullscreen voting
        // document.
        boolean dualPane = mApp.isDualPanes() && voteCommentNavDoc.isFullscreen();
        FragmentHelper.addTopFragment(votingFragment, voteCommentNavDoc.getId(), dualPane, getActivity());
    }

    /**
     * Sends the file through a chooser with the document title as subject and text; the stream is
     * a plain file URI built from the given file.
     */
    private void sharedFile(File filePath) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getNavDoc().getTitle());
        sendIntent.putExtra(Intent.EXTRA_TEXT, getNavDoc().getTitle());
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(filePath));
        sendIntent.setType("application/pdf");
        startActivity(Intent.createChooser(sendIntent, getTrHelper().find("general.share_using")));
    }

    /**
     * Plain holder for the annotation text the view is working with; nothing else in this class
     * reads it.
     */
    public void setCurrentAnnotationText(String currentAnnotationText) {
        this.currentAnnotationText = currentAnnotationText;
    }

    public String getCurrentAnnotationText() {
        return currentAnnotationText;
    }

    /**
     * Polling starts only when live slides are enabled and the PDF core exists, since each update
     * jumps to a page of the loaded document.
     */
    private void checkAndStartLiveSlides() {
        if (getNavDoc().isLiveSlidesEnabled() && mView != null && mView.getMuPdfCore() != null) {
            LiveSlidesSettings liveSlidesSettings = getNavDoc().getLiveSlidesSettings();
            // Each call replaces mSlideUpdateTask; the refresh interval from the settings is
            // passed to the base task.
            mSlideUpdateTask = new LiveSlidesUpdatesTask(liveSlidesSettings.getRefreshInterval());
            mSlideUpdateTask.execute(liveSlidesSettings.getLiveSlidesUrl());
        }
    }

    /**
     * Polls the live slides URL and mirrors the presenter: page changes are shown in the PDF, and
     * voting mode opens the voting screen once per question.
     */
    private class LiveSlidesUpdatesTask extends LiveSlidesVotingUpdatesTask {

        /**
         * Starts at 0, so onPreExecute shows the first page before any poll result arrives.
         */
        private int mLastPageToDisplay = 0;

        public LiveSlidesUpdatesTask(int refreshInterval) {
            super(refreshInterval);
        }


        @Override
        protected void onPreExecute() {
            mView.displayLiveSlidesPage(mLastPageToDisplay);
        }

        @Override
        public void onNewInfo(LiveSlidesInfo liveSlidesInfo) {

                // Only a changed page redraws: with last page 0, info with page 3 shows page 3, a
                // repeated 3 does nothing, and a null page leaves the display as it is.
                Integer pageToDisplay = liveSlidesInfo.getPageToDisplay();
                if (pageToDisplay != null && pageToDisplay != mLastPageToDisplay) {
                    mLastPageToDisplay = pageToDisplay;
                    mView.displayLiveSlidesPage(pageToDisplay);
                }

            // check if voting is active and trigger voting
            switch (liveSlidesInfo.getMode()) {

                case SLIDES:
                    // reset voting question id so same voting session can
                    // be retriggered later
                    mLastVoteQuestionId = null;
                    break;

                // Voting opens only if the task is not cancelled, the user is not touching the
                // document, live voting is enabled and the question id differs from
                // mLastVoteQuestionId (Guava's Objects.equal treats two nulls as equal). While the
                // user is interacting nothing is recorded, so the next poll with the same question
                // tries again. Once opened, the task cancels itself and polling stops.
                case Voting:
                    PrireRoLog.v(TAG, "got request fot voting: " + liveSlidesInfo);
                    // do not start new voting, if canceled
                    if (!isCancelled()){
                        // if there was a new voting session, jump to the new voting session
                        String voteQuestionId = liveSlidesInfo.getVotingInfo().getVoteQuestionId();

                        if (!mView.isUserInteractingWithDocument() && getNavDoc().isLiveVotingEnabled()
                                && !Objects.equal(voteQuestionId, mLastVoteQuestionId)) {
                            // remember last vote question
                            mLastVoteQuestionId = liveSlidesInfo.getVotingInfo().getVoteQuestionId();
                            // this voting has not yet seen, trigger Voting
                            // if user is currently interacting with page, postpone voting dialog
                            showVotingScreen();
                            // canceling is only done here!
                            cancel(true);
                        }
                    }
                    break;

                // Any other mode is only logged.
                default:
                    PrireRoLog.e(TAG, "Unknown live slide mode: " + liveSlidesInfo);
            }
        }
    }



    /**
     * Loads this document's annotations in the background, then hands them to the view.
     */
    protected class AnnotationsLoader extends SimpleTask {

        @Override
        protected void doInBackground() throws Exception {
            PrireRoDatabase db = mApp.getActiveEvent().getDeviceDatabase();
            NavDocument navDoc = getNavDoc();
            String docId = navDoc.getDocId();

            // With a doc id the stored record is read; without one a new, unsaved document is made
            // that refers to the parent doc id, which onAnnotationsChanged later creates in the
            // database.
            if (docId != null){
                mAnnotationsDocument = db.get(AnnotationsDocument.class, docId);
            } else {
                mAnnotationsDocument = new AnnotationsDocument();
                mAnnotationsDocument.setParentDocId(navDoc.getParentDocId());
            }
        }

        /**
         * Load failures are logged and shown as a translated toast; displayAnnotations is not
         * called.
         */
        @Override
        protected void onError(Throwable t) {
            PrireRoLog.e(TAG, "Loading Annotations error", t);
            displayError(mView.translate("annotations_loading_error"));
        }

        @Override
        protected void onSuccess() {
            mView.displayAnnotations(mAnnotationsDocument);
        }


    }

    /**
     * Resolves the nav document's location string into a local PDF file, showing a progress bar
     * meanwhile.
     */
    protected class DownloadDocumentTask extends AsyncTask<String, Void, File> {

        @Override
        protected void onPreExecute() {
            mView.showProgressBar();
        }

        @Override
        protected File doInBackground(String... locationStrings) throws IOException, URISyntaxException {
            RenderValues renderValues = new RenderValues();
            // The location is a Mustache template rendered with fresh RenderValues before its
            // scheme is read; header keys and values below are rendered with the same values.
            String renderedDocUriString = MustacheHelper.execute(locationStrings[0], renderValues);
            UriScheme locationScheme = UriScheme.fromUriString(renderedDocUriString);

            switch (locationScheme) {
                // A file URI is used in place, with no copy, so mTempDocumentCreated stays false
                // and onDestroy keeps the file.
                case FILE:
                    //handle local filesystem URI
                    URI location = new URI(renderedDocUriString);
                    mDocumentFile = new File(location);

                    break;

                case HTTP:
                case HTTPS:
                    //mustache process request headers

                    Map<String, String> mustachedHeaders = new HashMap<String, String>();
                    // Header values are turned into text with String.valueOf, so a null value
                    // becomes "null".
                    for (Map.Entry<String, Object> entry : getNavDoc().getRequestHeaders().entrySet()) {
                        mustachedHeaders.put(
                                MustacheHelper.execute(entry.getKey(), renderValues),
                                MustacheHelper.execute(String.valueOf(entry.getValue()), renderValues));
                    }

                    //set accepted mimetype
                    mustachedHeaders.put("Accept", "application/pdf");

                    // Cached documents come from UrlCacher and survive onDestroy; otherwise the
                    // stream is written to the cache dir under the URL's last path segment, e.g. a
                    // URL ending in /files/agenda.pdf gives agenda.pdf.
                    if (getNavDoc().shouldCache()) {
                        mDocumentFile = UrlCacher.getCachedFile(renderedDocUriString, mustachedHeaders);
                    } else {
                        UrlLoader documentLoader = new UrlLoader(renderedDocUriString, mustachedHeaders);
                        InputStream inputStream = documentLoader.getInputStream();

                        String pdfFileName = Uri.parse(renderedDocUriString).getLastPathSegment();

                        // set flag before attempting to create a file, so file is deleted, no matter if file was created or not
                        mTempDocumentCreated = true;
                        mDocumentFile = FileHelper.createCacheDirFile(inputStream, pdfFileName, getActivity());
                    }
                    // detect potential error responses
                    FileHelper.validate(mDocumentFile);

                    break;

                // Any scheme other than file, http or https fails the task, which ends in onError.
                default:
                    throw new MalformedURLException("Unable to parse URI's scheme : " + renderedDocUriString);
            }

            return mDocumentFile;
        }

        /**
         * The PDF core is set up before live slides start, because checkAndStartLiveSlides
         * requires the core to exist.
         */
        @Override
        protected void onSuccess(File filePath) {
            // check if datafragment still running, prevent NPE if datafragment is destroyed
            if (isActive()) {
                initilizePDFCore(filePath.getAbsolutePath());
                checkAndStartLiveSlides();
                mView.hideProgressBar();
            }
        }

        /**
         * Shows a translated error toast and hides the progress bar; the PDF core is not set up
         * and live slides do not start.
         */
        @Override
        protected void onError(Throwable throwable) {
            PrireRoLog.e(TAG, "Error loading document", throwable);
            displayError(mView.translate("document_loading_error"));
            mView.hideProgressBar();
        }
    }

    /**
     * Exception for annotation errors; the PdfAnnotation constructor prefixes the annotation's
     * string form with "Annotation is incorrect: ".
     */
    public static class IllegalAnnotationException extends Exception {

        /** Annotations related exception class.*/

        private static final long serialVersionUID = 6430075057521235901L;

        private static final String message = "Annotation is incorrect: ";

        public IllegalAnnotationException() {
            super();
        }

        public IllegalAnnotationException(String detailMessage) {
            super(detailMessage);
        }

        public IllegalAnnotationException(PdfAnnotation pdfAnnotation) {
            super(message + pdfAnnotation);
        }

        /**
         * Uses the cause's toString as message, or null without a cause; e.g. an IOException with
         * message "x" yields "java.io.IOException: x".
         */
        public IllegalAnnotationException(Throwable throwable) {
            super(((throwable == null) ? null : throwable.toString()), throwable);
        }

        public IllegalAnnotationException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

    }
}
