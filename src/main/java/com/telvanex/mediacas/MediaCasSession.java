/*
 * Abstract session that the agents use to check readiness, process ECMs and release resources.
 */
package com.telvanex.mediacas;

public abstract class MediaCasSession {

	public abstract void release();

	public abstract boolean isReady();

	public abstract void processEcm(final byte[] ecm);
}
