package com.prirero.android.appscripts.context;

import com.prirero.android.appscripts.AsScriptableObject;
import com.prirero.android.appscripts.OnScriptExecutedCallBack;
import com.prirero.android.helpers.MustacheHelper;
import com.prirero.android.utils.RenderValues;

import java.util.Map;

import org.mozilla.javascript.annotations.JSFunction;

/**
 * Renders templates the way the app does, with its default values plus the script's data.
 */
public class AsMustache extends AsScriptableObject {

    private static final long serialVersionUID = 5177015409926412180L;

    /**
     * @param data optional object whose keys the template may use besides the app's defaults
     */
    @JSFunction
    public String render(String template, Object data) {
        // A missing or undefined data becomes null; a string or number throws ClassCastException
        // here.
        return MustacheHelper.execute(template, new RenderValues((Map<String, Object>) OnScriptExecutedCallBack.toJava(data)));
    }
}
