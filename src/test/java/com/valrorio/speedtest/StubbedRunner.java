package com.valrorio.speedtest;

import java.nio.file.Path;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubs.StubServer;

/**
 * Robolectric with the stub server of stubs/ started once, before any sandbox, and shared with
 * every test: its class and this one stay outside the sandboxes, so tests reach the one server
 * (hence public: the sandbox loads the tests in another runtime package).
 */
public class StubbedRunner extends RobolectricTestRunner {
    public static final Path DIR = Path.of(System.getProperty("stub.dir"));
    public static volatile StubServer stub;

    public StubbedRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        synchronized (StubbedRunner.class) { if (stub == null) start(); }
    }

    public static void start() {
        try { stub = StubServer.start(DIR, Path.of(System.getProperty("stub.servers"))); }
        catch (Exception error) { throw new IllegalStateException(error); }
    }

    @Override protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .doNotAcquireClass(StubServer.class).doNotAcquireClass(StubbedRunner.class).build();
    }
}
