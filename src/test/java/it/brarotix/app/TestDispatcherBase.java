package it.brarotix.app;

import kotlinx.coroutines.test.TestDispatcher;

/**
 * TestDispatcher's constructor is internal to Kotlin and public to Java: MainThreadTestDispatcher
 * (TestApp.kt) extends it through this class.
 */
public abstract class TestDispatcherBase extends TestDispatcher {
}
