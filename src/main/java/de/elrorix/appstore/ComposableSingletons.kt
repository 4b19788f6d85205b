package de.elrorix.appstore

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Cached composable lambda instances used by the store screen.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$StoreScreenKt` {
    /**
     * Each instance is created once, when this object is first used, and then shared, so call
     * sites reuse the same lambda object. The first argument is the group key and must stay unique
     * and unchanged for each lambda. false marks the lambda as untracked, so it is not observed
     * for recomposition. The cast is unchecked because generic types are erased at runtime, and a
     * wrong type shows up only when the lambda is invoked.
     */
    val lambda_1 = composableLambdaInstance(-1767969943, false, `ComposableSingletons$StoreScreenKt$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    val lambda_2 = composableLambdaInstance(1974948410, false, `ComposableSingletons$StoreScreenKt$12`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Two-argument form: content with no RowScope receiver, taking only the Composer and the Int
     * flags.
     */
    val lambda_3 = composableLambdaInstance(1125393462, false, `ComposableSingletons$StoreScreenKt$14`.INSTANCE) as Function2<Composer, Int, Unit>
    val lambda_4 = composableLambdaInstance(-2119704619, false, `ComposableSingletons$StoreScreenKt$15`.INSTANCE) as Function2<Composer, Int, Unit>
    val lambda_5 = composableLambdaInstance(-688098451, false, `ComposableSingletons$StoreScreenKt$16`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    val lambda_6 = composableLambdaInstance(-1186586562, false, `ComposableSingletons$StoreScreenKt$17`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    val lambda_7 = composableLambdaInstance(-228560935, false, `ComposableSingletons$StoreScreenKt$18`.INSTANCE) as Function2<Composer, Int, Unit>
    val lambda_8 = composableLambdaInstance(853247352, false, `ComposableSingletons$StoreScreenKt$19`.INSTANCE) as Function2<Composer, Int, Unit>
    val lambda_9 = composableLambdaInstance(-434190768, false, `ComposableSingletons$StoreScreenKt$20`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * Numbering here does not follow the instance suffixes, so each lambda is paired with its body
     * by the INSTANCE it names.
     */
    val lambda_10 = composableLambdaInstance(1596854242, false, `ComposableSingletons$StoreScreenKt$2`.INSTANCE) as Function2<Composer, Int, Unit>
    val lambda_11 = composableLambdaInstance(126111140, false, `ComposableSingletons$StoreScreenKt$3`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    val lambda_12 = composableLambdaInstance(386063125, false, `ComposableSingletons$StoreScreenKt$4`.INSTANCE) as Function2<Composer, Int, Unit>
    val lambda_13 = composableLambdaInstance(-737697947, false, `ComposableSingletons$StoreScreenKt$5`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    val lambda_14 = composableLambdaInstance(-650295814, false, `ComposableSingletons$StoreScreenKt$6`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    val lambda_15 = composableLambdaInstance(1789300085, false, `ComposableSingletons$StoreScreenKt$7`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    val lambda_16 = composableLambdaInstance(-2130222407, false, `ComposableSingletons$StoreScreenKt$8`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    val lambda_17 = composableLambdaInstance(-1214633674, false, `ComposableSingletons$StoreScreenKt$9`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    val lambda_18 = composableLambdaInstance(259496069, false, `ComposableSingletons$StoreScreenKt$10`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    val lambda_19 = composableLambdaInstance(-155643318, false, `ComposableSingletons$StoreScreenKt$11`.INSTANCE) as Function2<Composer, Int, Unit>
    val lambda_20 = composableLambdaInstance(1774587531, false, `ComposableSingletons$StoreScreenKt$13`.INSTANCE) as Function2<Composer, Int, Unit>
}
