/*
 * Stand-in for an ad that a screen holds; the ad network is not rebuilt here, and no screen fills
 * its holder.
 */
package com.alvedex.howtosolverubik;

/**
 * Declares no fields or methods, so an instance carries nothing.
 */
public class AdHolder {
}
