/*
 * User-facing title and message; checkPayload results always keep the WARNING default.
 */
package com.quaderia.pokupki.util

data class DynamicWarning(
    val title: String,
    val message: String,
    val severity: DynamicSeverity = DynamicSeverity.WARNING
)
