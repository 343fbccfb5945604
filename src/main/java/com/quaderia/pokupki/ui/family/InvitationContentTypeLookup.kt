/*
 * Adapts a per-item content-type function to the index-based form that lazy list items expects,
 * looking up items[index] on each call.
 */
package com.quaderia.pokupki.ui.family

/**
 * Returns the content type of items[index]; the result may be null.
 */
public class InvitationContentTypeLookup(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
