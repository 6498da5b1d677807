package com.ralrobex.autofilesync

/** Zustand der Synchronisation fuer die Oberflaeche. */
enum class Health {
    /**
     * Initial value and the value after forgetting the PC.
     */
    UNKNOWN,
    UP_TO_DATE,         // Kontakt zum PC hergestellt
    SYNCING,
    DONE,               // Durchlauf fertig
    DONE_WITH_ERRORS,   // fertig, aber mit Fehlern
    INCOMPLETE,         // Durchlauf unvollstaendig
    UNREACHABLE,        // PC nicht erreichbar
    REJECTED,           // vom PC abgelehnt
}
