package app.form.layout;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The runner for every test that lays out LayoutNodes. LWJGL's Yoga binding (behind the Yoga
 * stand-in) loads a native library, which one JVM can load in one class loader only: it is kept
 * out of Robolectric's sandboxes, so tests in several sandboxes (other @Config or @GraphicsMode)
 * share it.
 */
public class LayoutTestRunner extends RobolectricTestRunner {

    public LayoutTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.lwjgl")
                .build();
    }
}
