package com.ralrobex.autofilesync.work

/** What a pass reports: its outcome and, while it runs, files done of total. */
data class PassState(
    val outcome: Outcome = Outcome.NONE,
    val done: Int = 0,
    val total: Int = 0,
    val errors: Int = 0,
)
