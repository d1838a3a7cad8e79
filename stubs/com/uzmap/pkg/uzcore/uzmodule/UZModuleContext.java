// Stand-in for the hybrid-app engine's call context, which can't be had: it holds one JS call's
// JSON arguments and hands each answer to whoever made it.
package com.uzmap.pkg.uzcore.uzmodule;

import java.util.function.BiConsumer;

import org.json.JSONObject;

public class UZModuleContext {

    private final JSONObject args;
    private final BiConsumer<JSONObject, Boolean> answers;

    /** answers receives each answer and whether the call's callback is dropped after it. */
    public UZModuleContext(JSONObject args, BiConsumer<JSONObject, Boolean> answers) {
        this.args = args;
        this.answers = answers;
    }

    public String optString(String name) {
        return args.optString(name);
    }

    public JSONObject optJSONObject(String name) {
        return args.optJSONObject(name);
    }

    /** Plain file paths are already real paths. */
    public String makeRealPath(String path) {
        return path;
    }

    public void success(JSONObject ret, boolean delete) {
        answers.accept(ret, delete);
    }
}
