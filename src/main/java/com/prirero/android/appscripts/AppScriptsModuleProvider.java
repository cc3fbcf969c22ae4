package com.prirero.android.appscripts;

import com.prirero.android.models.AppScripts;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.commonjs.module.provider.ModuleSource;
import org.mozilla.javascript.commonjs.module.provider.ModuleSourceProvider;

/**
 * Serves `require` modules from the `appscripts` document: the module id is the path in it, e.g.
 * require("lib/utils") loads appscripts.lib.utils, and "./x" inside that module loads lib/x.
 */
public class AppScriptsModuleProvider implements ModuleSourceProvider {

    /**
     * Module URIs sit under this base, so a sandboxed require accepts them.
     */
    private static final URI BASE_URI = URI.create("appscripts:/");

    private final AppScripts mAppScripts;

    public AppScriptsModuleProvider(AppScripts appScripts) {
        mAppScripts = appScripts;
    }

    @Override
    public ModuleSource loadSource(String moduleId, Scriptable paths, Object validator) throws URISyntaxException {
        // "lib/utils" resolves to appscripts:/lib/utils; the paths argument is not used.
        return loadSource(BASE_URI.resolve(new URI(moduleId)), BASE_URI, validator);
    }

    /**
     * Returns null for a path without a script, which require reports as a module not found.
     */
    @Override
    public ModuleSource loadSource(URI uri, URI base, Object validator) {
        try {
            // relativize strips the base again, so the lookup gets "lib/utils".
            String source = mAppScripts.getJsSourceCode(BASE_URI.relativize(uri).toString());
            // BASE_URI is passed as base so relative requires inside the module resolve under it.
            return new ModuleSource(new StringReader(source), null, uri, BASE_URI, null);
        } catch (IOException e) {
            return null;
        }
    }
}
