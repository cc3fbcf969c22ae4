package com.prirero.android.ui.views;

/**
 * Lets a view show and clear error messages, each keyed by an int id.
 */
public interface LockUIView {

    public void setErrorMessage(int id, String message);

    public void cleanErrorMessage(int id);

}
