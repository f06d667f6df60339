/*
 * Stand-in for the AdMarvel ad SDK's network type (an ad service, not rebuilt here).
 */
package com.admarvel.android.ads;

/**
 * Declares no constants, unlike the SDK's enum of ad networks.
 */
public enum SDKAdNetwork {
}
