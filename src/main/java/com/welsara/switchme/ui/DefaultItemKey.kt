/*
 * Returns a null key for every index it is given.
 */
package com.welsara.switchme.ui

private object DefaultItemKey : (Any) -> Any? {
    override fun invoke(index: Any): Any? = null
}
