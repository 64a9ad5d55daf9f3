/*
 * Turns each insert, remove or attribute change in a Swing document into a deferred valueModified
 * notification to the dialog for one field. No notification is sent while the field has events
 * disabled or while this listener is suppressed. The static execute helper switches suppression on
 * before a runnable and off after it, even when the runnable throws. The static flag only records
 * a setting; callers read it to decide whether to suppress during a state restore.
 */
package com.valrotra.client.gui.dialog.fields;

import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.tools.SwingThreadRunner;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

public class HistoryDocumentListener implements DocumentListener {
    private static Logger log = Logger.getLogger(HistoryDocumentListener.class);
    /**
     * Shared by every instance. Nothing here reads it except through the getter.
     */
    private static boolean suppressValueModifiedDuringRestoreState = false;

    public static boolean isSuppressValueModifiedDuringRestoreState() {
        return suppressValueModifiedDuringRestoreState;
    }

    public static void setSuppressValueModifiedDuringRestoreState(boolean suppressValueModifiedDuringRestoreState) {
        HistoryDocumentListener.suppressValueModifiedDuringRestoreState = suppressValueModifiedDuringRestoreState;
    }

    private IValueField field;
    private IDialogInfo info;
    private boolean suppressValueModified;

    public HistoryDocumentListener(IValueField field, IDialogInfo info) {
        this.info = info;
        this.field = field;
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        update();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        update();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        update();
    }

    public void update() {
        // Suppression is checked only here, when the document changes. A run already queued before
        // suppression was switched on will still fire.
        if (field.isEventsDisabled()) return;
        if (!suppressValueModified) {
            // The notification runs later through SwingThreadRunner, not inside the document event
            // itself.
            SwingThreadRunner.invokeDelayed(new Runnable() {
                @Override
                public void run() {
                    fireValueModified();
                }
            });
        }
    }

    public void fireValueModified() {
        // Checked again because events may have been disabled between the document change and this
        // delayed run.
        if (field.isEventsDisabled()) return;
        info.valueModified(field);
    }

    public void setSuppressValueModified(boolean suppressValueModified) {
        this.suppressValueModified = suppressValueModified;
    }

    public boolean isSuppressValueModified() {
        return suppressValueModified;
    }

    /**
     * With a null listener, or with disableValueModified false, this only runs the runnable.
     * Otherwise suppression is on for the whole run, and the finally block sets it back to false
     * even if the runnable throws.
     */
    public static void execute(HistoryDocumentListener listener, boolean disableValueModified, Runnable runnable) {
        try {
            if (listener != null && disableValueModified) {
                listener.setSuppressValueModified(true);
            }
            runnable.run();
        } finally {
            if (listener != null && disableValueModified) {
                listener.setSuppressValueModified(false);
            }
        }
    }
}
