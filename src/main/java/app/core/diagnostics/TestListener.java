package app.core.diagnostics;

/**
 * A diagnostic test that the application may take over (MobileApplication.handleTestRequest).
 */
public interface TestListener {
}
