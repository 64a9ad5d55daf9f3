/*
 * Runtime exception saying edit mode is still active, with a translated message that names the
 * view's display value, or a separate no-view text when the view is null.
 */
package com.valrotra.client.gui.views;

import com.valrotra.tools.translator.Translations;

public class EditModeIsActiveException extends RuntimeException {

    private static String getMessage(IView browser) {
        if (browser == null) {
            return Translations.get("text.CloseEditMode.EditModeStillActive.NoView.exception");
        }

        return Translations.get("text.CloseEditMode.EditModeStillActive.exception", browser.getDisplay());
    }

    public EditModeIsActiveException(IView view) {
        super(getMessage(view));
    }

    public EditModeIsActiveException() {
        super(getMessage(null));
    }
}
