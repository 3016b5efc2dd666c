/*
 * Declares an empty, final holder class for player constants.
 */
package com.telvanex.voplayer;

public final class PlayerConstants {
}
