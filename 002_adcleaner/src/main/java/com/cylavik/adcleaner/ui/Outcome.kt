/*
 * Three possible results of an operation: success, failure, or stopped.
 */
package com.cylavik.adcleaner.ui

enum class Outcome {
    Ok,
    Failed,
    Stopped,
}
