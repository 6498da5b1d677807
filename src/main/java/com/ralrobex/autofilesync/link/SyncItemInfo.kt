/*
 * Holds an item's name and direction string, compared by value.
 */
package com.ralrobex.autofilesync.link

data class SyncItemInfo(val name: String, val direction: String)
