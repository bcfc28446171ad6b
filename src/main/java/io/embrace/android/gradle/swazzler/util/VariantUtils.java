package io.embrace.android.gradle.swazzler.util;

import com.android.build.gradle.api.ApplicationVariant;
import com.android.builder.model.ClassField;

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtension;

import java.util.Map;
import java.util.Optional;

public class VariantUtils {
    private static final String BUILDTYPE_BUILDCONFIG_APP_ID_KEY = "EMBRACE_APP_ID";

    private VariantUtils() {
    }

    /**
     * Get the app ID for the specified apk variant.
     */
    public static String getAppIdForVariant(EmbraceExtension embraceExtension, ApplicationVariant variant) {
        String appId = null;

        // The flavor value wins over the build type, though both are looked up because orElse
        // takes an evaluated argument.
        if (variant != null) {
            // check the app id recorded in the merged flavor buildConfigField first, then check the build type
            // buildConfigField.
            // If either EMBRACE_APP_ID in flavor or buildType, use it.
            appId = findAppId(variant.getMergedFlavor().getBuildConfigFields())
                    .orElse(findAppId(variant.getBuildType().getBuildConfigFields()).orElse(null));
        }

        // could not find appID, check extension
        if (appId == null && embraceExtension != null) {
            appId = embraceExtension.getAppId().getOrNull();
        }

        // Null when no source supplies an ID.
        return appId;
    }

    private static Optional<String> findAppId(final Map<String, ClassField> fields) {
        final ClassField appIdClassField = fields.get(BUILDTYPE_BUILDCONFIG_APP_ID_KEY);
        // Field values are Java source literals, so "\"abc123\"" becomes abc123 once every quote
        // is stripped; a missing key or null value gives empty.
        if (appIdClassField != null && appIdClassField.getValue() != null) {
            // need to replace the quotes
            return Optional.of(appIdClassField.getValue().replace("\"", ""));
        } else {
            return Optional.empty();
        }
    }
}
