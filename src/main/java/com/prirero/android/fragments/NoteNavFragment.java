/*
 * Edits one note. When the view is created, it either loads the stored note document from the
 * active event's device database in a background task, or starts a new document under the nav
 * doc's parent. Saving can come from the menu or from a self-rescheduling Handler message that is
 * armed in onResume and cancelled in onPause. A save compares the editor text with the document
 * content and writes through create or update only when the text is non-empty and different.
 * Deletion goes through a confirmation dialog and then a background delete. A successful manual
 * save or delete pops the back stack, and noteDocument is shared between UI-thread code and those
 * background tasks.
 */
package com.prirero.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.api.PrireRoDatabase;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.NoteDocument;
import com.prirero.android.ui.views.FastRenderingEditText.FastRenderingEditText;
import com.prirero.android.ui.views.NoteFragmentView;
import com.prirero.android.utils.PrireRoLog;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class NoteNavFragment extends NavFragment<NoteFragmentView>
{
    private static final String TAG = NoteNavFragment.class.getSimpleName();

    static final int SHOW_KEYBOARD_MSG = 1;
    /**
     * Message code used to queue and cancel autosaves; the handler ignores message.what, so every
     * message it receives runs an autosave.
     */
    static final int AUTOSAVE_NOTE = 2;

    protected PrireRoApplication prireRoApplication;
    protected Handler autosaveHandler;
    /**
     * Read in enableAutosave and reused by saveNote to schedule the next autosave; keeps its
     * previous value, initially null, if the lookup throws.
     */
    protected Integer autosaveIntervalInSeconds;

    protected NoteFragmentView noteFragmentView;
    protected NoteDocument noteDocument;

    public NoteNavFragment()
    {
        prireRoApplication = PrireRoApplication.getInstance();

        // The no-argument Handler binds to the Looper of the thread constructing the fragment, so
        // autosaves run on that thread, where saveNote reads the editor views.
        autosaveHandler = new Handler() {
            @Override
            public void handleMessage( Message message )
            {
                saveNote( true );
            }
        };
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setHasOptionsMenu( true );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View v = inflateFragmentView( inflater, container, R.layout.fragment_note );

        final FastRenderingEditText fastRenderingEditText = (FastRenderingEditText) v.findViewById( R.id.edit_body );

        // A touch anywhere on the root view opens the keyboard for the body editor; returning true
        // consumes the touch.
        v.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch( View view, MotionEvent motionEvent )
            {
                DeviceHelper.showKeyboard( getActivity(), fastRenderingEditText );
                return true;
            }
        });

        // Must exist before loadNoteDocument runs, because that task's onPreExecute shows the
        // progress bar on this view.
        noteFragmentView = new NoteFragmentView( this, getNavDoc(), v );

        if( !isNewNote() )
            loadNoteDocument();
        else {
            // A new note takes the nav doc's parent id, so create in saveNote stores it under the
            // same parent.
            noteDocument = new NoteDocument();
            noteDocument.setParentDocId( getNavDoc().getParentDocId() );
        }

        // Runs right after the load is started, so for an existing note the text arrives later
        // through setNoteContents in the task's onSuccess.
        noteFragmentView.setupViews();

        return noteFragmentView.getView();
    }

    @Override
    public void setNavMenu()
    {
        // The save item is always wired; the delete item is wired only for a stored note and
        // hidden for a new one.
        Menu menu = inflateMenu( R.menu.new_note_menu );

        MenuItem saveItem = menu.findItem( R.id.menu_save );
        saveItem.setTitle( getTrHelper().find( "general.save" ) );
        saveItem.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick( MenuItem item )
            {
                saveNote( false );
                return true;
            }
        } );

        MenuItem deleteItem = menu.findItem( R.id.menu_delete );
        if( !isNewNote() ) {
            deleteItem.setTitle( getTrHelper().find( "general.delete" ) );
            deleteItem.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick( MenuItem item )
                {
                    askForNoteDeletion();
                    return true;
                }
            } );
        } else {
            deleteItem.setVisible( false );
        }
    }

    @Override
    protected void onReloadTriggered()
    { /* not implemented */ }

    @Override
    public void onResume()
    {
        super.onResume();

        enableAutosave();
    }

    @Override
    public void onPause()
    {
        // Drops any queued autosave so none fires while paused; onResume re-arms it through
        // enableAutosave.
        autosaveHandler.removeMessages( AUTOSAVE_NOTE );

        hideKeyboard();

        super.onPause();
    }

    /**
     * Covers a save chosen through the options menu; it leads to the same saveNote(false) as the
     * menu listener.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = true;
        switch( item.getItemId() )
        {
            case R.id.menu_save:
                saveNote( false );
                break;

            default:
                handled = super.onOptionsItemSelected( item );
        }

        return handled;
    }

    protected void enableAutosave()
    {
        // Clears any pending autosave first so that repeated resumes never stack two timers. For
        // example, an interval of 30 gives a 30000 ms delay. A null or non-positive interval
        // leaves autosave off, and an exception is logged as disabled.
        autosaveHandler.removeMessages( AUTOSAVE_NOTE );

        try {
            autosaveIntervalInSeconds = getNavDoc().getAutosaveInterval();

            if( autosaveIntervalInSeconds != null && autosaveIntervalInSeconds > 0 ) {
                PrireRoLog.v( TAG, "Auto save interval set to: " + autosaveIntervalInSeconds );
                autosaveHandler.sendEmptyMessageDelayed( AUTOSAVE_NOTE, TimeUnit.SECONDS.toMillis( autosaveIntervalInSeconds ) );
            }
        } catch( Exception e ) {
            PrireRoLog.v( TAG, "Autosave disabled." );
        }
    }

    protected void loadNoteDocument()
    {
        new SimpleTask()
        {
            @Override
            protected void onPreExecute()
            {
                noteFragmentView.showProgressBar();
            }

            @Override
            protected void doInBackground()
                throws IOException
            {
                PrireRoDatabase prireRoDatabase = prireRoApplication.getActiveEvent().getDeviceDatabase();
                // Replaces noteDocument from the background thread with the stored document
                // matching the nav doc's id.
                noteDocument = prireRoDatabase.get( NoteDocument.class, getNavDoc().getDocId() );
            }

            @Override
            protected void onError( Throwable e )
            {
                noteFragmentView.hideProgressBar();
                noteFragmentView.displayToast( getTrHelper().find( "general.operation_failed" ) );
            }

            @Override
            protected void onSuccess()
            {
                // The fragment may have been left while loading, so the editor is filled only when
                // still active, but the progress bar is hidden either way.
                if( isActive() )
                    noteFragmentView.setNoteContents( noteDocument.getContent() );
                noteFragmentView.hideProgressBar();
            }
        }.execute();
    }

    /**
     * autosave is true for timer calls and false for user saves. A user save hides the keyboard,
     * leaves the screen when nothing changed, and shows progress and a snackbar when something is
     * written. An autosave is silent and always queues the next autosave using the cached
     * interval, also from the catch block while the fragment is active.
     */
    protected void saveNote( final boolean autosave )
    {
        try {
            if( !autosave )
                hideKeyboard();

            String noteContents = noteFragmentView.getNoteContents();
            // Null or empty text is never persisted; a manual save with an empty body neither
            // writes nor leaves the screen.
            if( !Strings.isNullOrEmpty( noteContents ) ) {
                if( noteContents.equals( noteDocument.getContent() ) ) {
                    if( !autosave )
                        getFragmentManager().popBackStackImmediate();
                }
                else {
                    // Updated on the UI thread before the task starts, so a following autosave
                    // sees the same text as unchanged and skips writing it again.
                    noteDocument.setContent( noteContents );

                    new SimpleTask()
                    {
                        @Override
                        protected void onPreExecute()
                        {
                            if( !autosave )
                                noteFragmentView.showProgressBar();
                        }

                        @Override
                        protected void doInBackground()
                            throws IOException
                        {
                            PrireRoDatabase prireRoDatabase = prireRoApplication.getActiveEvent().getDeviceDatabase();

                            Date date = new Date();
                            // isNew picks create over update. Timestamps are whole seconds by
                            // integer division, so 5500 ms becomes 5. Only a new note gets the
                            // persistent timestamp, and both timestamps come from the same
                            // instant.
                            if( noteDocument.isNew() ) {
                                noteDocument.setTimestampPersistent( date.getTime() / 1000 );
                                noteDocument.setTimestampEdited( date.getTime() / 1000 );
                                prireRoDatabase.create( noteDocument );
                            }
                            else {
                                noteDocument.setTimestampEdited( date.getTime() / 1000 );
                                prireRoDatabase.update( noteDocument );
                            }
                        }

                        @Override
                        protected void onError( Throwable e )
                        {
                            super.onError( e );

                            noteFragmentView.displayToast( getTrHelper().find( "general.operation_failed" ) );
                        }

                        @Override
                        protected void onSuccess()
                        {
                            // An autosave success does nothing visible; a manual one hides
                            // progress, confirms, and returns to the previous screen.
                            if( isActive() && !autosave ) {
                                noteFragmentView.hideProgressBar();

                                noteFragmentView.displaySnackbar( getTrHelper().find( "general.saved" ) );

                                getFragmentManager().popBackStackImmediate();
                            }
                        }
                    }.execute();
                }
            }

            if( autosave ) {
                // Queued right after the write task is started, not after it finishes, and whether
                // or not anything was written.
                autosaveHandler.sendEmptyMessageDelayed( AUTOSAVE_NOTE, TimeUnit.SECONDS.toMillis( autosaveIntervalInSeconds ) );
            }
        } catch( Exception e ) {
            PrireRoLog.w( TAG, "Failed to save note", e );

            if( isActive() && autosave ) {
                autosaveHandler.sendEmptyMessageDelayed( AUTOSAVE_NOTE, autosaveIntervalInSeconds * 1000 );
            }
        }
    }

    /**
     * Only a stored note can be deleted; OK runs deleteNote and Cancel just dismisses the dialog.
     */
    protected void askForNoteDeletion()
    {
        if( !isNewNote() ) {
            DialogFragment deleteNoteDialog = new DialogFragment() {
                @Override
                public Dialog onCreateDialog(Bundle savedInstanceState )
                {
                    // Strings come from the TrHelper singleton's bundled lookup rather than the
                    // fragment's getTrHelper.
                    final TrHelper trHelper = TrHelper.getInstance();

                    AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() )
                        .setTitle( trHelper.findBundled( "note_nav.delete_note" ) )
                        .setNegativeButton( trHelper.findBundled( "general.cancel" ), new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface dialog, int id ) {
                                dialog.cancel();
                            }
                        } )
                        .setPositiveButton( trHelper.findBundled( "general.ok" ), new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface dialog, int id ) {
                                deleteNote();
                            }
                        } )
                        .setIcon( R.drawable.ic_report_problem_grey600_48dp );

                    return builder.create();
                }
            };

            deleteNoteDialog.show( getFragmentManager(), "delete_note" );
        }
    }

    protected void deleteNote()
    {
        // Deletes the current noteDocument in the background; on success while active it hides
        // progress and keyboard, confirms, and pops the back stack.
        new SimpleTask() {
            @Override
            protected void onPreExecute()
            {
                noteFragmentView.showProgressBar();
            }

            @Override
            protected void doInBackground()
                throws IOException
            {
                PrireRoDatabase prireRoDatabase = prireRoApplication.getActiveEvent().getDeviceDatabase();
                prireRoDatabase.delete( noteDocument );
            }

            @Override
            protected void onError( Throwable e )
            {
                super.onError( e );

                noteFragmentView.displayToast( getTrHelper().find( "note_nav.delete_note_failed" ) );
            }

            @Override
            protected void onSuccess()
            {
                if( isActive() ) {
                    noteFragmentView.hideProgressBar();
                    hideKeyboard();

                    noteFragmentView.displaySnackbar( getTrHelper().find( "general.deleted" ) );

                    getFragmentManager().popBackStackImmediate();
                }
            }
        }.execute();
    }

    private void hideKeyboard()
    {
        DeviceHelper.hideKeyboard( getActivity(), noteFragmentView.getView() );
    }

    protected boolean isNewNote()
    {
        // A nav doc without a doc id marks a new note; this decides whether the note is loaded and
        // whether delete is offered.
        return getNavDoc().getDocId() == null;
    }

}
