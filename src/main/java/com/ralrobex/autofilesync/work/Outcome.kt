package com.ralrobex.autofilesync.work

/** How a pass ended, or that it is running. */
enum class Outcome {
    NONE,
    RUNNING,
    DONE,
    DONE_WITH_ERRORS,
    INCOMPLETE,
    CONTACTED,          // reached, but no run reported
    UNREACHABLE,
    REJECTED,           // the PC no longer knows this phone
    NO_FILE_ACCESS,
    SERVER_FAILED,      // the SFTP server did not start
}
