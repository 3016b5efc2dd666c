/*
 * Declares an empty interface that gives implementing classes no methods to provide.
 */
package com.telvanex.drm.impl;

public interface VOMediaDrmManager$OnDrmManagerListener {}
