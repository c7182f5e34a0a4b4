/*
 * Holds a dialog item's name and a no-argument callback to invoke.
 */
package com.evnovio.kutil.bean

data class DialogItemBean(var itemName: String,
                          var itemInvoker: () -> Unit)
