/*
 * A key function that returns null for any argument.
 */
package com.welsara.switchme.ui

internal object SignItemKeyNull : (Any) -> Nothing? by { null }
