package com.prirero.android.tasks;

import com.prirero.android.models.DataSource;
import com.prirero.android.models.ds.SourceConsumer;
import com.prirero.android.models.ds.SourceLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Runs a person search: loads the data source with the search token as the render mapping
 * "token" and hands the rows to onDone on the UI thread (an empty list on error). Nothing is
 * delivered after cancel.
 */
public abstract class SearchExecutor {

    private final DataSource mDataSource;
    /**
     * Volatile because cancel and the result callbacks may run on different threads.
     */
    private volatile boolean mCancelled;

    public SearchExecutor(DataSource dataSource) {
        mDataSource = dataSource;
    }

    protected abstract void onDone(List<Map<String, Object>> result);

    public void execute(String token) {
        // The token is passed as the render mapping "token" for this load only.
        SourceLoader.forDataSource(mDataSource, null)
                .withAdditionalRenderMapping(Collections.<String, Object>singletonMap("token", token))
                .loadSource(new SourceConsumer() {
                    @Override
                    public void onSourceLoaded(List<Map<String, Object>> sourceItems) {
                        if (!mCancelled) {
                            onDone(sourceItems);
                        }
                    }

                    @Override
                    protected void onError() {
                        // The base error handling still runs after cancel; only onDone is skipped.
                        super.onError();
                        if (!mCancelled) {
                            // On error, onDone gets an empty list, not null.
                            onDone(new ArrayList<Map<String, Object>>());
                        }
                    }
                });
    }

    /**
     * mayInterruptIfRunning is ignored: the load runs on and its result is dropped.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        mCancelled = true;
    }
}
