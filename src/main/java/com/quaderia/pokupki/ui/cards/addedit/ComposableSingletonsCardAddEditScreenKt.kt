package com.quaderia.pokupki.ui.cards.addedit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the card add/edit screen.
object `ComposableSingletons$CardAddEditScreenKt` {
    /**
     * Each field pairs one block with a fixed integer key that Compose uses to identify that
     * lambda; keep each key with its block. The Int parameter is Compose's changed-flags argument.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> =
        composableLambdaInstance(904061253, false, CardAddEditLambda1) as Function2<Composer, Int, Unit>
    internal val lambda_2: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1163132764, false, CardAddEditLambda5) as Function2<Composer, Int, Unit>
    internal val lambda_3: Function2<Composer, Int, Unit> =
        composableLambdaInstance(666073573, false, CardAddEditLambda6) as Function2<Composer, Int, Unit>
    internal val lambda_4: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1503599411, false, CardAddEditLambda7) as Function2<Composer, Int, Unit>
    internal val lambda_5: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-277933618, false, CardAddEditLambda8) as Function2<Composer, Int, Unit>
    internal val lambda_6: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-79412626, false, CardAddEditLambda9) as Function2<Composer, Int, Unit>
    internal val lambda_7: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-2070511444, false, CardAddEditLambda10) as Function2<Composer, Int, Unit>
    internal val lambda_8: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-844845651, false, CardAddEditLambda11) as Function2<Composer, Int, Unit>
    internal val lambda_9: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1411757684, false, CardAddEditLambda12) as Function2<Composer, Int, Unit>
    /**
     * Field numbers do not follow block numbers: lambda_10 holds CardAddEditLambda2, and lambda_2
     * holds CardAddEditLambda5.
     */
    internal val lambda_10: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1600124769, false, CardAddEditLambda2) as Function2<Composer, Int, Unit>
    /**
     * These two take a RowScope receiver, so they fit only content slots typed RowScope.() ->
     * Unit.
     */
    internal val lambda_11: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(1893124560, false, CardAddEditLambda3).asComposableSlot()
    internal val lambda_12: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(830482695, false, CardAddEditLambda4).asComposableSlot()
}

/**
 * A composable lambda instance serves every arity, but Kotlin's own cast to a function type takes
 * it for a two-argument function only (a cast to Function3 fails); this unchecked cast lets it
 * through as the type the caller expects.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> Any.asComposableSlot(): T = this as T
