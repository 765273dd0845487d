/*
 * Stand-in for material-dialogs (com.afollestad.material-dialogs), whose served build needs the old
 * Android support libraries that no registry here serves: the buttons of a dialog.
 */
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}
