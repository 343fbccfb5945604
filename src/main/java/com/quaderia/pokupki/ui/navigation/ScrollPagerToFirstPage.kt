/*
 * Jumps the pager straight to page zero without animation, suspending until done.
 */
package com.quaderia.pokupki.ui.navigation

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollPagerToFirstPage(pagerState: PagerState) {
    pagerState.scrollToPage(0)
}
