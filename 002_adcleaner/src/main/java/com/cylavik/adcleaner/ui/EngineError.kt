/*
 * Exception type carrying only a message string, with no cause attached.
 */
package com.cylavik.adcleaner.ui

class EngineError(message: String) : Exception(message)
