package com.quaderia.pokupki.ui.frequent

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.quaderia.pokupki.data.model.FrequentItem
import kotlin.jvm.internal.Lambda

class FrequentItemsLazyContent(
    private val items: List<FrequentItem>,
    private val viewModel: FrequentViewModel,
    private val onShowSnackbar: Function3<String, String?, Function0<Unit>?, Unit>,
    private val activePhotoViewPathDelegate: MutableState<String?>
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty: Int
        // Scope bits are zero when the caller passed no stability information, so it is compared
        // here; 4 marks changed, 2 unchanged.
        if (changed and 6 == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        } else {
            dirty = changed
        }
        // Same for index in the next bit pair: 32 marks changed, 16 unchanged.
        if (changed and 0x30 == 0) {
            dirty = dirty or
                (if (composer.changed(index)) 32 else 16)
        }
        // Neither the scope nor the index changed: keep the previous composition
        if (dirty and 0x93 == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // Throws IndexOutOfBoundsException if index is outside items.
            val item: FrequentItem = items[index]
            composer.startReplaceGroup(-1257127469)

            // Callbacks are remembered and rebuilt only when their captured values change
            composer.startReplaceGroup(-1010381228)
            // Plain or, not ||, so every changed() call runs and records its value even after one
            // reports a change.
            val firstActionChanged = composer.changedInstance(viewModel) or composer.changed(item) or
                composer.changed(onShowSnackbar)
            var firstAction = composer.rememberedValue()
            if (firstActionChanged || firstAction === Composer.Empty) {
                firstAction = FrequentItemFirstAction(viewModel, item, onShowSnackbar)
                composer.updateRememberedValue(firstAction)
            }
            @Suppress("UNCHECKED_CAST")
            val onFirstAction = firstAction as Function0<Unit>
            composer.endReplaceGroup()

            composer.startReplaceGroup(-1010364826)
            val secondActionChanged = composer.changedInstance(viewModel) or composer.changed(item) or
                composer.changed(onShowSnackbar)
            var secondAction = composer.rememberedValue()
            if (secondActionChanged || secondAction === Composer.Empty) {
                secondAction = FrequentItemSecondAction(viewModel, item, onShowSnackbar)
                composer.updateRememberedValue(secondAction)
            }
            @Suppress("UNCHECKED_CAST")
            val onSecondAction = secondAction as Function0<Unit>
            composer.endReplaceGroup()

            // No change check: the remembered callback always keeps the first
            // activePhotoViewPathDelegate it was built with.
            composer.startReplaceGroup(-1010352936)
            var photoClick = composer.rememberedValue()
            if (photoClick === Composer.Empty) {
                photoClick = ActivePhotoPathLambda(activePhotoViewPathDelegate)
                composer.updateRememberedValue(photoClick)
            }
            @Suppress("UNCHECKED_CAST")
            val onPhotoClick = photoClick as Function1<String, Unit>
            composer.endReplaceGroup()

            FrequentItemCard(
                item,
                onFirstAction,
                onSecondAction,
                onPhotoClick,
                with(scope) { Modifier.animateItem() },
                composer,
                3072,
                0
            )
            // Closes the group opened before the callbacks; start and end calls must stay
            // balanced.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
