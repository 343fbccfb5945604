package com.quaderia.pokupki.ui.purchases

// Default content type: every item gets null.
internal object PurchasesItemDefaultContentType : (Any?) -> Any? {
    /**
     * One shared null type lets any row reuse another row's composition.
     */
    override fun invoke(item: Any?): Any? = null
}
