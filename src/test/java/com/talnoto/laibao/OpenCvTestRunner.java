package com.talnoto.laibao;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * For tests that reach OpenCV (MakerActivity): OpenCV's JNI library binds to the class loader
 * that loads it, so its Java classes and loader stay outside every sandbox and all sandboxes
 * share them. org.opencv.android (the stand-in, on android.graphics.Bitmap) stays inside.
 */
public class OpenCvTestRunner extends RobolectricTestRunner {

    public OpenCvTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.opencv.core")
                .doNotAcquirePackage("org.opencv.imgproc")
                .doNotAcquirePackage("org.opencv.osgi")
                .build();
    }
}
