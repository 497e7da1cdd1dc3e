/*
 * Single-method callback interface that receives an Android Intent through onIntent.
 */
package org.cocos2dx.beldabex;

import android.content.Intent;

interface IntentListener {
    void onIntent(Intent intent);
}
