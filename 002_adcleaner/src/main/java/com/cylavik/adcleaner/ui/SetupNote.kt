package com.cylavik.adcleaner.ui

/** 步骤上的强调提示。 */
data class SetupNote(val title: String, val text: String)
