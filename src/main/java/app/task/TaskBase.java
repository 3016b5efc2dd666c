package app.task;

/**
 * Common base of the app's background tasks. It holds no state; BackgroundTask adds run().
 */
public abstract class TaskBase {
}
