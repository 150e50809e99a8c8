package app.form.layout;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The runner for every test that lays out LayoutNodes. LWJGL's Yoga binding (behind the Yoga
 * stand-in) loads a native library, which one JVM can load in one class loader only: it is kept
 * out of Robolectric's sandboxes, so tests in several sandboxes (other @Config or @GraphicsMode)
 * share it. Each test class gets a sandbox of its own, as a new process of the app would: the app
 * keeps its services and its database in static fields, which a shared sandbox hands on from one
 * test class to the next (with the timers of its screens still running).
 */
public class LayoutTestRunner extends RobolectricTestRunner {

    public LayoutTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.lwjgl")
                .doNotAcquireClass("sandbox.of." + getTestClass().getName())
                .build();
    }
}
