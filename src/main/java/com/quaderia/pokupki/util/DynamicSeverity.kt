/*
 * Two severity levels a DynamicWarning can carry; WARNING is the default.
 */
package com.quaderia.pokupki.util

enum class DynamicSeverity {
    INFO,
    WARNING
}
