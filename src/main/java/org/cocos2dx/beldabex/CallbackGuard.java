package org.cocos2dx.beldabex;

/**
 * Opaque token of a native request. The native side creates it, passes it with the request and
 * gets it back in the matching *_callback; the Java side only hands it on, and may hand on null.
 */
public class CallbackGuard {
}
