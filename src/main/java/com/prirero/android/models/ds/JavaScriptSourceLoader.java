/*
 * Runs a data source's JavaScript through the shared script executor and hands the outcome to a
 * consumer, either as raw item maps or converted to a caller-chosen type. Both methods read the
 * script by the source's path, start it with the source's params, and answer later through a
 * callback. Failures from reading the script, from the script itself and, for the typed path, from
 * type conversion go to the consumer's handleError after passing through fillDetails.
 */
package com.prirero.android.models.ds;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.prirero.android.appscripts.AsExecutor;
import com.prirero.android.appscripts.OnScriptExecutedCallBack;
import com.prirero.android.appscripts.UiThreader;
import com.prirero.android.models.AppScripts;
import com.prirero.android.models.DataSource;
import com.prirero.android.utils.ObjectMapperFactory;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public class JavaScriptSourceLoader extends SourceLoader {

    public JavaScriptSourceLoader(DataSource dataSource) {
        super(dataSource);
    }

    @Override
    public void loadSource(final SourceConsumer sourceConsumer) {
        try {
            // Reading the script can throw IOException, which is caught below and reported to the
            // consumer; in that case no script runs and no callback fires.
            String source = AppScripts.getInstance().getJsSourceCode(mDataSource.getJsPath());

            AsExecutor.getInstance().runScript(source, mDataSource.getParams(), mDataSource.getJsPath(),
                    new OnScriptExecutedCallBack(UiThreader.getInstance()) {

                        @Override
                        protected void onSuccessResult(Object result) {
                            // The inherited parseRawResponse turns the raw script output into item
                            // maps before the consumer sees it.
                            List<Map<String, Object>> sourceItems = parseRawResponse(result);
                            sourceConsumer.handleSource(sourceItems);
                        }

                        @Override
                        protected void onErrorResult(Throwable exception) {
                            sourceConsumer.handleError(fillDetails(exception));
                        }
                    });

        } catch (IOException ioe) {
            sourceConsumer.handleError(fillDetails(ioe));
        }
    }

    @Override
    public <T> void loadTypedSource(TypeReference<? extends T> typeReference, final TypedSourceConsumer<T> sourceConsumer) {
        try {
            String jsSource = AppScripts.getInstance().getJsSourceCode(mDataSource.getJsPath());

            AsExecutor.getInstance().runScript(jsSource, mDataSource.getParams(), mDataSource.getJsPath(), new OnScriptExecutedCallBack(UiThreader.getInstance()) {
                @Override
                protected void onSuccessResult(Object rawResult) {
                    ObjectMapper objectMapper = ObjectMapperFactory.getObjectMapper();

                    try {
                        // Jackson's convertValue throws IllegalArgumentException when the result's
                        // shape does not fit T, and that is reported as a load error. Exceptions
                        // thrown by the consumer itself never reach this catch, because
                        // handleTypedSource already swallows them.
                        T typedSource = objectMapper.convertValue(rawResult, typeReference);
                        sourceConsumer.handleTypedSource(typedSource);

                    } catch (IllegalArgumentException iae) {
                        sourceConsumer.handleError(fillDetails(iae));
                    }
                }

                @Override
                protected void onErrorResult(Throwable exception) {
                    sourceConsumer.handleError(fillDetails(exception));
                }
            });

        } catch (IOException ioe) {
            sourceConsumer.handleError(fillDetails(ioe));
        }
    }

}
