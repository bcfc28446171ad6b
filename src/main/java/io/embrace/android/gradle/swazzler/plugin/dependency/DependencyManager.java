package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.Context;

import org.gradle.api.artifacts.DependencyResolutionListener;
import org.gradle.api.artifacts.ResolvableDependencies;

/** Adds the SDK to the app's implementation dependencies when dependencies are first resolved. */
public final class DependencyManager implements DependencyResolutionListener {

    private final Context context;
    private final String sdkDependency;

    public DependencyManager(Context context) throws DependencyException {
        this.context = context;
        sdkDependency = context.getSwazzlerConfiguration().getSdkDependency();
        if (sdkDependency == null) {
            throw new DependencyException("No SDK dependency configured");
        }
    }

    @Override
    public void beforeResolve(ResolvableDependencies dependencies) {
        context.getProject().getDependencies().add("implementation", sdkDependency);
        context.getProject().getGradle().removeListener(this);
    }

    @Override
    public void afterResolve(ResolvableDependencies dependencies) {
        // Not reached: the listener is gone before the first resolution ends.
    }
}
