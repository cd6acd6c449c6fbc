/*
 * Ties event-bus membership to the activity lifecycle: subclasses that implement
 * EventBus.EventListener are registered after creation and unregistered before destruction, so no
 * listener outlives its activity.
 */
package com.proxy.free.ui.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.common.lib.event.EventBus;

public class BaseActivity extends AppCompatActivity  {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this instanceof EventBus.EventListener) {
            EventBus.register((EventBus.EventListener) this);
        }
    }

    @Override
    protected void onDestroy() {
        if (this instanceof EventBus.EventListener) {
            EventBus.unregister((EventBus.EventListener) this);
        }
        super.onDestroy();
    }
}
