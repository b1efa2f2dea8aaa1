/*
 * Creates the CocosAnalytics singleton once, when this holder class is first initialized.
 */
package com.cocos.analytics;

final class SharedInstanceHolder {
    static final CocosAnalytics instance = new CocosAnalytics();
}
