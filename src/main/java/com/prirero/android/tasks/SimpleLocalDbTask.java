package com.prirero.android.tasks;

/**
 * LocalDbTask without params or result; subclasses implement the no-arg doInBackground.
 */
public abstract class SimpleLocalDbTask extends LocalDbTask<Void, Void, Void> {

    protected abstract void doInBackground() throws Exception;

    @Override
    protected Void doInBackground(Void... params) throws Exception {
        // Params are ignored and the result is always null.
        doInBackground();
        return null;
    }
}
