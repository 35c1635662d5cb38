/*
 * Holds one shared flag whose string form SplashActivity uses as a preference key.
 */
package com.dallatia;

public interface Constants {
    Boolean ENABLED = true;

}
