/*
 * Implements an event lock screen that either sets a new lock code (with a confirmation field) or
 * unlocks with a code or a fingerprint, and hands everything the user enters to a
 * LockFragmentListener instead of checking it here. Two static factories cache one instance per
 * mode, and cleanAndClose clears that cache before removing the fragment tagged
 * "event_lock_fragment". Arguments read in onCreate pick the layout in onCreateView. On each
 * resume the cached lock info decides between the fingerprint dialog and the expanded password
 * bottom sheet. The fingerprint path creates a user-authenticated AES key in the Android keystore,
 * initialises a Cipher with it and passes it to LockFingerprintDialog, whose outcome returns
 * through onFingerprintRecognized and onFingerprintDismissed.
 */
package com.prirero.android.lock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.prirero.android.R;
import com.prirero.android.PrireRoActivity;
import com.prirero.android.PrireRoApplication;
import com.prirero.android.appscripts.AsExecutor;
import com.prirero.android.appscripts.OnScriptExecutedCallBack;
import com.prirero.android.concurrent.SimpleTask;
import com.prirero.android.helpers.DeviceHelper;
import com.prirero.android.helpers.FragmentHelper;
import com.prirero.android.helpers.ThemeHelper;
import com.prirero.android.helpers.TrHelper;
import com.prirero.android.models.AppScripts;
import com.prirero.android.models.LockedInfo;
import com.prirero.android.models.MeDocument;
import com.prirero.android.models.PrireRoEvent;
import com.prirero.android.tasks.LocalDbTask;
import com.prirero.android.ui.elements.gif.NoBitmapFailingLoadingListener;
import com.prirero.android.ui.views.LockUIView;
import com.prirero.android.utils.ImageUtils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class LockFragment extends Fragment implements LockFingerprintDialog.LockFingerprintDialogListener, LockUIView {

    private static final String TAG = LockFragment.class.getSimpleName();

    /**
     * Bundle keys under which the factories store arguments and from which onCreate reads them
     * back.
     */
    private static final String TITLE_ARG = "title";
    private static final String SUBTITLE_ARG = "subtitle";
    private static final String TYPE_ARG = "type";
    private static final String SET_MASTER_PASSWORD_ARG = "setMasterPassword";
    private static final String IS_FINGERPRINT_ALLOWED = "isFingerprintAllowed";


    /**
     * Lock code kind: 0 selects a numeric keyboard and any other value a text password (see
     * setKeyboardLockType). newInstance never stores it, so in unlock mode getInt falls back to 0.
     */
    private int type;

    /**
     * Per-mode cached instances. Each factory returns its cached instance while it is non-null, so
     * arguments from later calls are ignored until clean() resets both fields.
     */
    private static LockFragment lockFragment;
    private static LockFragment lockMasterFragment;

    /**
     * Picks the mode in onCreateView: true inflates the new-lock layout with a confirmation field,
     * false inflates the unlock layout.
     */
    private boolean setMasterPassword;
    private boolean isFingerprintAllowed;

    private TextInputLayout passwordTextInputLayout;
    private TextInputEditText passwordTextInputEditText;

    private TextInputLayout passwordConfirmTextInputLayout;
    private TextInputEditText passwordConfirmTextInputEditText;

    private FloatingActionButton okButton;
    private String title;
    private String subtitle;
    private TextView lockTitleTextView;
    private TextView lockDescriptionTextView;

    /**
     * Active event taken once when the fragment is constructed. It supplies the icon and event
     * name for both layouts, while showFingerDialogIfPreferredMethod fetches the active event
     * again.
     */
    private PrireRoEvent prireRoEvent = PrireRoApplication.getInstance().getActiveEvent();
    private TrHelper trHelper = TrHelper.getInstance();
    private LockFragmentListener lockFragmentListener;
    private TextView loginSubtitleTextView;

    private LockFingerprintDialog lockFingerprintDialog;
    /**
     * Keystore alias shared by generateKey and initCipher. Both must use the same alias for the
     * cipher to find the key that was just generated.
     */
    private static final String KEY_NAME = "lock_key";
    /**
     * Set by initCipher and wrapped in the CryptoObject handed to the fingerprint dialog.
     */
    private Cipher cipher;

    /**
     * Returns the new-lock instance, creating it with its arguments only on the first call after a
     * clean(). For example, calling it with type 0 and then with type 1 still gives the numeric
     * lock until cleanAndClose runs.
     */
    public static LockFragment setNewLockInstance(int type, String title, String subtitle, Boolean isFingerprintAllowed) {
        if (lockMasterFragment == null) {
            lockMasterFragment = new LockFragment();
            Bundle args = new Bundle();
            args.putInt(TYPE_ARG, type);
            args.putString(TITLE_ARG, title);
            args.putString(SUBTITLE_ARG, subtitle);
            args.putBoolean(SET_MASTER_PASSWORD_ARG, true);
            args.putBoolean(IS_FINGERPRINT_ALLOWED, isFingerprintAllowed);
            lockMasterFragment.setArguments(args);
        }
        return lockMasterFragment;
    }

    /**
     * Returns the unlock instance. Title, subtitle and type are not stored, so onCreate reads them
     * as null, null and 0.
     */
    public static LockFragment newInstance(boolean isFingerprintAllowed) {
        if (lockFragment == null) {
            lockFragment = new LockFragment();
            Bundle args = new Bundle();
            args.putBoolean(SET_MASTER_PASSWORD_ARG, false);
            args.putBoolean(IS_FINGERPRINT_ALLOWED, isFingerprintAllowed);
            lockFragment.setArguments(args);
        }
        return lockFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was built by one of the factories; otherwise getArguments() is null
        // here.
        type = getArguments().getInt(TYPE_ARG);
        title = getArguments().getString(TITLE_ARG);
        subtitle = getArguments().getString(SUBTITLE_ARG);
        setMasterPassword = getArguments().getBoolean(SET_MASTER_PASSWORD_ARG);
        isFingerprintAllowed = getArguments().getBoolean(IS_FINGERPRINT_ALLOWED);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden and stops the window from resizing, so the blurred
        // background and bottom sheet keep their layout.
        setSoftKeyboardInputMode();
        View view;
        if (setMasterPassword) {
            view = inflater.inflate(R.layout.fragment_lock_new, container, false);
            initNewLock(view);
        } else {
            view = inflater.inflate(R.layout.fragment_lock, container, false);
            initLock(view);
        }

        // Needed so onCreateOptionsMenu is called, which clears the host activity's menu items
        // while the lock is shown.
        setHasOptionsMenu(true);
        return view;
    }

    private void setSoftKeyboardInputMode() {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    /**
     * Builds the new-lock layout. The forgotten-password and fingerprint items are removed because
     * no code exists yet, leaving the events list as the only working menu entry.
     */
    private void initNewLock(View view) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.header_layout);
        toolbar.inflateMenu(R.menu.lock_menu);
        toolbar.getMenu().removeItem(R.id.forgotten_password_menu);
        toolbar.getMenu().removeItem(R.id.fingerprint_menu);
        toolbar.getMenu().findItem(R.id.events_list_menu).setTitle(trHelper.find("eventslist.title"));
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.forgotten_password_menu:
                        break;
                    case R.id.events_list_menu:
                        showEventListFragment();
                        break;
                    case R.id.fingerprint_menu:
                        break;
                }
                return false;
            }
        });

        /** SET SKIN **/
        final ImageView imageView = (ImageView) view.findViewById(R.id.event_icon);
        // Loads the event icon asynchronously and sets the bitmap only when loading succeeds.
        String iconName = ImageUtils.getEventIconURI(prireRoEvent);
        ImageLoader.getInstance().displayImage(iconName, imageView, new NoBitmapFailingLoadingListener() {
            @Override
            public void onProperLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                imageView.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
            }
        });

        TextView event_name = (TextView) view.findViewById(R.id.event_name);
        event_name.setText(prireRoEvent.getEventName());

        lockTitleTextView = (TextView) view.findViewById(R.id.lock_title);
        // title and subtitle hold translation keys, so they are resolved through trHelper rather
        // than shown as given.
        lockTitleTextView.setText(trHelper.find(title));

        lockDescriptionTextView = (TextView) view.findViewById(R.id.lock_description);
        lockDescriptionTextView.setText(trHelper.find(subtitle));

        passwordTextInputLayout = (TextInputLayout) view.findViewById(R.id.passwordTextInputLayout);
        passwordTextInputLayout.setHint(trHelper.find("event_lock.label.password"));
        passwordConfirmTextInputLayout = (TextInputLayout) view.findViewById(R.id.passwordConfirmTextInputLayout);
        passwordConfirmTextInputLayout.setHint(trHelper.find("event_lock.label.password_confirm"));

        passwordTextInputEditText = (TextInputEditText) view.findViewById(R.id.password);
        // Focusing a field clears its own error: field 0 is the password and field 1 is the
        // confirmation, matching the indices in setErrorMessage.
        passwordTextInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    cleanErrorMessage(0);
                }
            }
        });

        passwordConfirmTextInputEditText = (TextInputEditText) view.findViewById(R.id.password_confirm);
        passwordConfirmTextInputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    cleanErrorMessage(1);
                }
            }
        });
        passwordConfirmTextInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Enter or the IME Done action submits the same way as the OK button.
                // Neither path checks that the two strings match or are non-empty; both raw values
                // go to the listener.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                    String lockCode = passwordTextInputEditText.getText().toString();
                    String lockCodeConfirm = passwordConfirmTextInputEditText.getText().toString();
                    // The listener must be set through setListener before the user submits,
                    // because it is called without a null check.
                    lockFragmentListener.onPasswordSaved(LockFragment.this, lockCode, lockCodeConfirm);
                }
                return false;
            }
        });

        // Must run after both edit texts are looked up, since it changes the input type of both.
        setKeyboardLockType(type);

        okButton = (FloatingActionButton) view.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String lockCode = passwordTextInputEditText.getText().toString();
                String lockCodeConfirm = passwordConfirmTextInputEditText.getText().toString();
                lockFragmentListener.onPasswordSaved(LockFragment.this, lockCode, lockCodeConfirm);
            }
        });

    }

    /**
     * Type 0 gives a numeric keyboard; any other value gives a text password keyboard. Both
     * branches mask the characters with PasswordTransformationMethod.
     */
    private void setKeyboardLockType(int type) {
        // type 0 is a numeric lock code
        if (type == 0) {
            passwordTextInputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            passwordTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

            passwordConfirmTextInputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            passwordConfirmTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

        } else {
            passwordTextInputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

            passwordConfirmTextInputEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordConfirmTextInputEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());

        }
    }

    /**
     * Builds the unlock layout. Only one password field exists here, so
     * passwordConfirmTextInputLayout and passwordTextInputEditText stay unassigned in this mode.
     * The fingerprint menu item is kept only when the device supports fingerprints.
     */
    private void initLock(View view) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.header_layout);
        toolbar.inflateMenu(R.menu.lock_menu);
        toolbar.getMenu().findItem(R.id.forgotten_password_menu).setTitle(trHelper.find("event_lock.label.forgotten_password"));
        toolbar.getMenu().findItem(R.id.events_list_menu).setTitle(trHelper.find("eventslist.title"));

        if (DeviceHelper.isFingerprintSupported(getActivity())) {
            toolbar.getMenu().findItem(R.id.fingerprint_menu).setTitle(trHelper.find("event_lock.label.fingerprint"));
        } else {
            toolbar.getMenu().removeItem(R.id.fingerprint_menu);
        }
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.forgotten_password_menu:
                        showForgottenPasswordDialog();
                        break;
                    case R.id.events_list_menu:
                        showEventListFragment();
                        break;
                    case R.id.fingerprint_menu:
                        showFingerDialogIfEnabledAndSupported();
                        break;
                }
                return false;
            }
        });

        /** SET SKIN **/
        final ImageView imageView = (ImageView) view.findViewById(R.id.event_icon);
        String iconName = ImageUtils.getEventIconURI(prireRoEvent);
        ImageLoader.getInstance().displayImage(iconName, imageView, new NoBitmapFailingLoadingListener() {
            @Override
            public void onProperLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                imageView.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
            }
        });

        TextView event_name = (TextView) view.findViewById(R.id.event_name);
        event_name.setText(prireRoEvent.getEventName());


        loginSubtitleTextView = (TextView) view.findViewById(R.id.login_subtitle);
        loginSubtitleTextView.setText(trHelper.find("event_lock.label.login_subtitle"));


        passwordTextInputLayout = (TextInputLayout) view.findViewById(R.id.passwordTextInputLayout);
        passwordTextInputLayout.setHint(trHelper.find("event_lock.label.enter_master_password"));

        okButton = (FloatingActionButton) view.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the text through the layout's EditText because passwordTextInputEditText
                // is not assigned in unlock mode.
                lockFragmentListener.onUnlock(LockFragment.this, passwordTextInputLayout.getEditText().getText().toString());
            }
        });

        passwordTextInputLayout.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                    lockFragmentListener.onUnlock(LockFragment.this, passwordTextInputLayout.getEditText().getText().toString());
                }
                return false;
            }
        });

    }

    /**
     * Reads the "email" entry from the activated person map of the current active event.
     */
    private String getEmail() {
        return (String) (PrireRoApplication.getInstance()).getActiveEvent().getActivatedPerson().get("email");
    }

    /**
     * Looks up the stored lock code for the active event in the cached me document; lookup
     * failures surface as LocalDbException.
     */
    private String getLockCode() throws LocalDbTask.LocalDbException {
        return MeDocument.getCachedMeDocument().getLockInfo(PrireRoApplication.getInstance().getActiveEvent()).getLockCode();
    }

    /**
     * Runs the "event_lock/event_lock_info" app script with the person's email and the stored lock
     * code as parameters. Only an IOException from loading or running the script is caught, and it
     * is only printed.
     */
    private void showForgottenPasswordDialog() {
        AsExecutor runner = AsExecutor.getInstance();
        String pathToJs = "event_lock/event_lock_info";
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("email", getEmail());
            params.put("password", getLockCode());
            String scriptSource = AppScripts.getInstance().getJsSourceCode(pathToJs);
            runner.runScript(scriptSource, params, pathToJs, new OnScriptExecutedCallBack() {
                @Override
                protected void onSuccessResult(Object resultObj) {

                }

                @Override
                protected void onErrorResult(Throwable error) {

                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void showEventListFragment() {
        // Hides the keyboard before adding the event list fragment on top of the lock.
        DeviceHelper.hideKeyboard(getActivity(),getView());
        FragmentHelper.addEventListFragment(getActivity().getFragmentManager());
    }

    /**
     * Blurs and then resizes the snapshot on a background task. The result is applied as the
     * view's background only in onSuccess.
     */
    private void createBlurredBackground(final View imageView, final Bitmap background) {
        SimpleTask blurTask = new SimpleTask() {
            Bitmap result;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void doInBackground() throws Exception {
                result = ImageUtils.blur(getActivity(), background, 0.3f);
                result = ImageUtils.resize(getActivity(), result);
            }

            @Override
            protected void onSuccess() {
                // The fragment may be detached by the time the task finishes, and getResources()
                // needs an attached fragment, so the background is applied only while isAdded() is
                // true.
                if (isAdded()) {
                    imageView.setBackground(new BitmapDrawable(getResources(), result));
                }
            }
        };
        blurTask.execute();
    }


    @Override
    public void onStart() {
        super.onStart();
        // Runs in onStart because the view from onCreateView exists by then and can be
        // snapshotted.
        View imageView = getView().findViewById(R.id.blurred_view);
        // Above KitKat the root view is snapshotted and blurred. On KitKat or older the theme's
        // navigation_bar background_color is parsed and used as a flat colour instead.
        if (DeviceHelper.getOsAPI() > Build.VERSION_CODES.KITKAT) {
            Bitmap bitmap = ImageUtils.getBitmapFromRootView(getView());
            createBlurredBackground(imageView, bitmap);
        } else {
            String navigationBarColor = ThemeHelper.getInstance().getEventTheme().getDefault().get("navigation_bar").get("background_color").asText();
            imageView.setBackground(new ColorDrawable(Color.parseColor(navigationBarColor)));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Order matters: the "delete_note" dialog is removed, the action bar hidden and the
        // authentication UI chosen first. The keyboard is force-hidden last so that neither path
        // leaves it open.
        dismissOpenDialogs();
        hideActionBar();

        showFingerDialogIfPreferredMethod();

        DeviceHelper.forceHideKeyboard(getActivity());
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears every menu item contributed by the activity while the lock is on screen.
        menu.clear();
    }

    /**
     * Removes the fragment tagged "delete_note" from the activity's fragment manager if it is
     * present.
     */
    private void dismissOpenDialogs() {
        Fragment deleteNoteFragment = getActivity().getFragmentManager().findFragmentByTag("delete_note");
        if (deleteNoteFragment != null) {
            final FragmentTransaction removeTransaction = getActivity().getFragmentManager().beginTransaction();
            removeTransaction.remove(deleteNoteFragment);
            removeTransaction.commit();
        }
    }

    /**
     * Chooses the authentication UI on resume. The fingerprint dialog is used only when the device
     * supports fingerprints, this instance allows them and the lock info prefers fingerprint;
     * otherwise the password sheet is expanded. For example, supported and allowed but not
     * preferred expands the sheet. A null event or null lock info changes nothing, and a
     * LocalDbException is only printed.
     */
    private void showFingerDialogIfPreferredMethod() {
        PrireRoEvent prireRoEvent = PrireRoApplication.getInstance().getActiveEvent();
        if(prireRoEvent!=null){
            try {
                LockedInfo lockedInfo = MeDocument.getCachedMeDocument().getLockInfo(prireRoEvent);
                if(lockedInfo != null){
                    if (DeviceHelper.isFingerprintSupported(getActivity()) && isFingerprintAllowed && lockedInfo.isFingerprintPreferredAuthMethod()) {
                        showFingerDialogIfEnabledAndSupported();
                    } else {
                        showBottomSheet(true);
                    }
                }
            } catch (LocalDbTask.LocalDbException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Collapses the sheet and hides the OK button first, then generates a fresh key and
     * initialises the cipher. If initCipher returns false, no dialog is shown and the sheet stays
     * collapsed. Without fingerprint permission or support, the password sheet is expanded
     * instead.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void showFingerDialogIfEnabledAndSupported() {
        if (isFingerprintAllowed && DeviceHelper.isFingerprintSupported(getActivity())) {
            DeviceHelper.hideKeyboard(getActivity(), getView());
            showBottomSheet(false);
            generateKey();
            if (initCipher()) {
                lockFingerprintDialog = new LockFingerprintDialog();
                // Wrapping the cipher in a CryptoObject ties the fingerprint authentication to the
                // key, which was generated to require user authentication.
                lockFingerprintDialog.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
                // Shown in the child fragment manager under "event_lock_fragment", the same tag
                // that removeFragment and isVisible look up, although those search the activity's
                // fragment manager.
                lockFingerprintDialog.show(getChildFragmentManager(), "event_lock_fragment");
            }
        } else {
            showBottomSheet(true);
        }
    }

    /**
     * true makes the sheet non-hideable and expands it; false hides the OK button, makes the sheet
     * hideable and collapses it. Each call installs a new callback in place of the previous one.
     */
    private void showBottomSheet(boolean show) {
        RelativeLayout bottomSheetLayout = (RelativeLayout) getView().findViewById(R.id.bottom_sheet);
        final FloatingActionButton fab = (FloatingActionButton) getView().findViewById(R.id.ok_button);
        final Toolbar toolbar = (Toolbar) getView().findViewById(R.id.header_layout);
        final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
        if (show) {
            bottomSheetBehavior.setHideable(false);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            fab.setVisibility(View.INVISIBLE);
            bottomSheetBehavior.setHideable(true);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        bottomSheetBehavior.setBottomSheetCallback(
                                           new BottomSheetBehavior.BottomSheetCallback() {
                                               @Override
                                               public void onStateChanged(@NonNull View bottomSheet, int newState) {
                                                   // When a drag starts, the peek height is set to the
                                                   // toolbar height, so the collapsed sheet leaves a
                                                   // strip as tall as the toolbar.
                                                   if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                                                       bottomSheetBehavior.setPeekHeight(toolbar.getHeight());

                                                   }

                                               }

                                               @Override
                                               public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                                                   // The hidden OK button reappears once the sheet
                                                   // slides and is scaled to slideOffset with no
                                                   // animation time. For example, an offset of 0.5
                                                   // halfway between collapsed and expanded gives half
                                                   // size, and 1 when fully expanded gives full size.
                                                   if (fab.getVisibility() == View.INVISIBLE) {
                                                       fab.setVisibility(View.VISIBLE);
                                                   }
                                                   fab.animate().scaleX(slideOffset).scaleY(slideOffset).setDuration(0).start();
                                               }
                                           }
        );

    }


    @Override
    public void onPause() {
        super.onPause();
        // Dismisses the fingerprint dialog when the fragment pauses; onResume decides again
        // whether to show it. The field is not cleared, so later pauses call dismiss on the same
        // dialog again.
        dismissFingerprintDialogIfVisible();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void dismissFingerprintDialogIfVisible() {
        if (lockFingerprintDialog != null) {
            lockFingerprintDialog.dismiss();
        }
    }


    private void hideActionBar() {
        PrireRoActivity prireRoActivity = (PrireRoActivity) super.getActivity();
        if (prireRoActivity.getSupportActionBar() != null) {
            prireRoActivity.getSupportActionBar().hide();
        }
    }

    /**
     * Creates an AES key under KEY_NAME in AndroidKeyStore for CBC mode with PKCS7 padding, usable
     * only after user authentication. Each call generates the key again under the same alias. Any
     * checked failure is rethrown as a RuntimeException.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void generateKey() {
        try {
            KeyStore mKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            mKeyStore.load(null);

            KeyGenerator mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            mKeyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            mKeyGenerator.generateKey();

        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | CertificateException | KeyStoreException | IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Loads the KEY_NAME key from AndroidKeyStore and initialises an AES/CBC/PKCS7 cipher for
     * encryption. It returns false when that transformation or padding is unavailable, and throws
     * for keystore or key failures, so callers only need to handle the false case.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean initCipher() {
        SecretKey key;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            key = (SecretKey) keyStore.getKey(KEY_NAME, null);
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException |
                NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }

        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            return false;
        } catch (InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * Must be called before the user can submit a code or a fingerprint, since every submit path
     * calls the listener directly.
     */
    public void setListener(LockFragmentListener lockFragmentListener) {
        this.lockFragmentListener = lockFragmentListener;
    }

    /**
     * Resets the cached instances so the next factory call builds a new fragment, restores and
     * themes the action bar, clears the fullscreen container on small tablets, then removes the
     * lock fragment.
     */
    public void cleanAndClose() {
        clean();
        showAndThemeActionBar();
        removeViewsOnSmallTablet();
        removeFragment();
    }

    private void clean() {
        lockFragment = null;
        lockMasterFragment = null;
    }

    private void showAndThemeActionBar() {
        PrireRoActivity prireRoActivity = (PrireRoActivity) super.getActivity();
        // The activity may already be gone, so null is checked before the action bar is themed and
        // shown.
        if (prireRoActivity != null && prireRoActivity.getSupportActionBar() != null) {
            prireRoActivity.themeViews();
            prireRoActivity.getSupportActionBar().show();
        }
    }

    private void removeViewsOnSmallTablet() {
        PrireRoActivity activity = (PrireRoActivity) super.getActivity();
        if (activity != null) {
            // Only acts when the small_tablet resource flag is true and the activity's layout
            // contains main_layout.
            if (getResources().getBoolean(R.bool.small_tablet) && activity.findViewById(R.id.main_layout) != null) {
                removeViewsFromContainer();
            }
        }
    }

    /**
     * Detaches the fullscreen fragment's view from the fullscreen_container ViewGroup directly,
     * and only when that view still has a parent.
     */
    private void removeViewsFromContainer() {
        Fragment fullscreenFragment = getFragmentManager().findFragmentById(R.id.fullscreen_container);

        DeviceHelper.hideKeyboard(getActivity(), fullscreenFragment.getView());
        if (fullscreenFragment.getView() != null && fullscreenFragment.getView() != null) {
            if (fullscreenFragment.getView().getParent() != null) {
                ((ViewGroup) getActivity().findViewById(R.id.fullscreen_container)).removeView(fullscreenFragment.getView());
            }
        }
    }

    private void removeFragment() {
        PrireRoActivity activity = (PrireRoActivity) super.getActivity();
        if (activity != null) {
            // Looks up the fragment tagged "event_lock_fragment" in the activity's fragment
            // manager and removes it with an asynchronous commit, hiding the keyboard first.
            Fragment eventLockFragment = activity.getFragmentManager().findFragmentByTag("event_lock_fragment");
            if (eventLockFragment != null) {
                DeviceHelper.hideKeyboard(getActivity(), eventLockFragment.getView());
                activity.getFragmentManager().beginTransaction().remove(eventLockFragment).commit();
            }
        }
    }


    /**
     * Shows the translated wrong-password message with leftAttempts filled in; for example, 2
     * produces the message formatted with 2 remaining attempts.
     */
    public void showError(int leftAttempts) {
        passwordTextInputLayout.setErrorEnabled(true);
        passwordTextInputLayout.setError(trHelper.findAndFormat("event_lock.error.password_wrong",
                leftAttempts));
    }

    @Override
    public void onFingerprintRecognized(LockFingerprintDialog lockFingerprintDialog) {
        // Passes the recognised dialog on together with this fragment, so the listener can finish
        // unlocking and close both.
        lockFragmentListener.onFingerprintRecognized(this, lockFingerprintDialog);
    }

    @Override
    public void onFingerprintDismissed() {
        // When the fingerprint dialog is dismissed, the password sheet is expanded so the user can
        // type the code instead.
        showBottomSheet(true);
    }

    @Override
    public void setErrorMessage(int field, String errorMessage) {
        // Field 0 is the password layout and field 1 the confirmation layout; any other value does
        // nothing. Field 1 only has a layout in new-lock mode.
        switch (field){
            case 0:
                passwordTextInputLayout.setErrorEnabled(true);
                passwordTextInputLayout.setError(errorMessage);
                break;
            case 1:
                passwordConfirmTextInputLayout.setErrorEnabled(true);
                passwordConfirmTextInputLayout.setError(errorMessage);
                break;

        }
    }

    @Override
    public void cleanErrorMessage(int field) {
        switch (field){
            case 0:
                passwordTextInputLayout.setErrorEnabled(false);
                passwordTextInputLayout.setError("");
                break;
            case 1:
                passwordConfirmTextInputLayout.setErrorEnabled(false);
                passwordConfirmTextInputLayout.setError("");
                break;
        }
    }

    /**
     * Callbacks that receive the raw input: the code in unlock mode, the dialog after a
     * fingerprint match, and both entries in new-lock mode.
     */
    public interface LockFragmentListener {
        void onUnlock(LockFragment lockFragment, String password);
        void onFingerprintRecognized(LockFragment lockFragment, LockFingerprintDialog lockFingerprintDialog);
        void onPasswordSaved(LockFragment lockFragment, String password, String confirmPassword);
    }

    /**
     * Finds the fragment tagged "event_lock_fragment" in the activity's fragment manager and
     * reports true only when it exists and is visible. The cast assumes that tag always names a
     * LockFragment.
     */
    public static boolean isVisible(Activity activity) {
        LockFragment lockFragment = (LockFragment) activity.getFragmentManager().findFragmentByTag("event_lock_fragment");
        return lockFragment != null && lockFragment.isVisible();
    }

}
