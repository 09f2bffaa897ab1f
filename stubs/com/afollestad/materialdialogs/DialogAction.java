// Stand-in for afollestad material-dialogs 0.9 (built on android.support, which no registry here serves):
// the button a callback answers.
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE, NEUTRAL, NEGATIVE
}
