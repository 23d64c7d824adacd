/*
 * Demo.handle accepts a nullable intent and an AppModel, and performs no action.
 */
package com.cylavik.adcleaner.ui

import android.content.Intent

object Demo {
    fun handle(intent: Intent?, model: AppModel) { /* no-op */ }
}
