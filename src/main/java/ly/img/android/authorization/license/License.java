/*
 * Parses license JSON text into its fields and keeps a copy of the text without the signature,
 * which is the exact input the signature is checked against. Any missing key or wrong JSON type
 * becomes a LicenseException with the parse error as cause.
 */
package ly.img.android.authorization.license;

import android.support.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class License {
    private String[] domains;
    private String owner;
    private String signature;
    private String appIdentifier;
    private String platform;
    private String rawJson;
    private String apiToken;
    private ActionType[] actions;

    public License(@NonNull String license) throws LicenseException {
        try {
            // Uses the unparsed text, so the signed bytes keep the file's original key order and
            // spacing.
            this.rawJson = stripSignature(license);

            JSONObject json = new JSONObject(license);
            JSONArray arr = json.getJSONArray("domains");
            this.domains = new String[arr.length()];
            for (int i = 0; i < this.domains.length; i++) {
                this.domains[i] = arr.getString(i);
            }

            this.owner = json.getString("owner");
            // Line breaks are removed so the value decodes as one Base64 string.
            this.signature = removeNewlines(json.getString("signature"));
            this.appIdentifier = json.getString("app_identifier");
            this.platform = json.getString("platform");
            this.apiToken = json.getString("api_token");

            JSONArray actionsArray = json.getJSONArray("available_actions");
            this.actions = new ActionType[actionsArray.length()];
            for (int i = 0; i < actionsArray.length(); i++) {
                // Unknown names become null entries instead of failing the parse.
                this.actions[i] = ActionType.fromName(actionsArray.getString(i));
            }
        } catch (JSONException e) {
            throw new LicenseException("The license file could not be parsed.", e);
        }
    }

    private String removeNewlines(@NonNull String signature) {
        return signature.replace("\n", "").replace("\r", "");
    }

    /**
     * Deletes from the character before "signature" (the separating comma) up to, but not
     * including, the last character. E.g. {"a":1,"signature":"x"} gives {"a":1}. This works only
     * when signature is the last key; without the key, the result is an empty string.
     */
    private String stripSignature(@NonNull String json) {
        int sigPos = json.indexOf("\"signature\"");

        if (sigPos >= 0) {
            sigPos--;
            int knockoutPos = json.length() - 1;
            StringBuilder builder = new StringBuilder(json);
            builder.delete(sigPos, knockoutPos);
            json = builder.toString();
        } else {
            json = "";
        }

        return json;
    }

    public String[] getDomains() {
        return this.domains;
    }

    public String getRawJson() {
        return this.rawJson;
    }

    public String getSignature() {
        return this.signature;
    }

    public String getAppIdentifier() {
        return this.appIdentifier;
    }

    public String getPlatform() {
        return this.platform;
    }

    public String getApiToken() {
        return this.apiToken;
    }

    public enum ActionType {
        CROP,
        ORIENTATION,
        TRANSFORM,
        FILTER,
        ADJUST,
        TEXT,
        STICKER,
        BRUSH,
        FOCUS,
        FRAME,
        MAGIC;

        public static ActionType fromName(String name) {
            // Matching is exact and case-sensitive, e.g. "Crop" returns null.
            switch (name) {
                case "crop":
                    return ActionType.CROP;
                case "orientation":
                    return ActionType.ORIENTATION;
                case "transform":
                    return ActionType.TRANSFORM;
                case "filter":
                    return ActionType.FILTER;
                case "adjust":
                    return ActionType.ADJUST;
                case "text":
                    return ActionType.TEXT;
                case "sticker":
                    return ActionType.STICKER;
                case "brush":
                    return ActionType.BRUSH;
                case "focus":
                    return ActionType.FOCUS;
                case "frame":
                    return ActionType.FRAME;
                case "magic":
                    return ActionType.MAGIC;
                default:
                    return null;
            }
        }
    }
}
