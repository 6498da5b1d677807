/*
 * The screens AppScreen switches between; Confirm holds the scanned pairing offer until it is
 * accepted or cancelled.
 */
package com.ralrobex.autofilesync

import com.ralrobex.autofilesync.link.PairingOffer

/** Der Bildschirm, den die App zeigt. */
sealed class Screen {
    data object Welcome : Screen()
    data object Scan : Screen()
    data class Confirm(val offer: PairingOffer) : Screen()
    data object Pairing : Screen()
    data object Status : Screen()
}
