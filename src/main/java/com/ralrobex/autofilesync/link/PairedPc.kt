package com.ralrobex.autofilesync.link

/** A computer paired with this phone. */
data class PairedPc(
    val name: String,
    val fingerprint: String,
    val addresses: List<String>,
    val port: Int,
)
