package com.renrerix.miscobros;

/** Why an agenda pickup can't start now. */
final class AgendaConflict {
    private AgendaConflict() { }

    /** Its message is shown to the driver as it is. */
    static final class Conflict extends Exception {
        Conflict(String message) { super(message); }
    }
}
