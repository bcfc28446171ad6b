package io.embrace.android.gradle.swazzler.config;

import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.util.VariantUtils;

import java.util.HashMap;
import java.util.Map;

/** Each variant's app ID, null where none is given. */
public final class EmbraceVariantsConfig {

    private final Map<String, String> appIds = new HashMap<>();

    public void buildConfigForVariant(Context context, ApplicationVariant variant) {
        appIds.put(variant.getName(), VariantUtils.getAppIdForVariant(context.getEmbraceExtension(), variant));
    }

    public String getAppId(String variantName) {
        return appIds.get(variantName);
    }
}
