/*
 * Abstract type joining TaskBase with Runnable, adding no members of its own.
 */
package app.task;

public abstract class BackgroundTask extends TaskBase implements Runnable {

}
