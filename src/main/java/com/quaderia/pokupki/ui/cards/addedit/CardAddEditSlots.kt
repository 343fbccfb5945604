package com.quaderia.pokupki.ui.cards.addedit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the card add/edit screen.
object CardAddEditSlots {
    /**
     * Each field pairs one block with a fixed integer key that Compose uses to identify that
     * lambda; keep each key with its block. The Int parameter is Compose's changed-flags argument.
     */
    internal val backIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(904061253, false, backIconBlock) as Function2<Composer, Int, Unit>
    internal val merchantLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1163132764, false, merchantLabelBlock) as Function2<Composer, Int, Unit>
    internal val merchantIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(666073573, false, merchantIconBlock) as Function2<Composer, Int, Unit>
    internal val barcodeLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1503599411, false, barcodeLabelBlock) as Function2<Composer, Int, Unit>
    internal val scanIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-277933618, false, scanIconBlock) as Function2<Composer, Int, Unit>
    internal val cardNumberLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-79412626, false, cardNumberLabelBlock) as Function2<Composer, Int, Unit>
    internal val formatLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-2070511444, false, formatLabelBlock) as Function2<Composer, Int, Unit>
    internal val notesLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-844845651, false, notesLabelBlock) as Function2<Composer, Int, Unit>
    internal val cameraIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1411757684, false, cameraIconBlock) as Function2<Composer, Int, Unit>
    internal val galleryIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1600124769, false, galleryIconBlock) as Function2<Composer, Int, Unit>
    /**
     * These two take a RowScope receiver, so they fit only content slots typed RowScope.() ->
     * Unit.
     */
    internal val removePhotoLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1893124560, false, removePhotoLabelBlock).asComposableSlot()
    internal val saveLabel: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(830482695, false, saveLabelBlock).asComposableSlot()
}

/**
 * A composable lambda instance serves every arity, but Kotlin's own cast to a function type takes
 * it for a two-argument function only (a cast to Function3 fails); this unchecked cast lets it
 * through as the type the caller expects.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> Any.asComposableSlot(): T = this as T
