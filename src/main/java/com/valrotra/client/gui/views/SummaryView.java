/*
 * Combines a tabbed view with an info view by forwarding every info-view call to the child found
 * under the "info"/"[any]" description. That child is looked up again on each call. When it is
 * missing or is not an IInfoView, setters do nothing and getters return null, false or a new empty
 * Dialog. Both show variants first call the tabbed view's show with the info view's description
 * and then pass the command on. Selection clearing runs the tabbed view's own clearing before the
 * info view's.
 */
package com.valrotra.client.gui.views;

import com.valrotra.client.gui.dialog.AbstractFormPanel;
import com.valrotra.client.gui.dialog.DialogForm;
import com.valrotra.client.gui.dialog.model.FormComponent;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.kernel.EntitySelection;
import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.Dialog;

import org.apache.log4j.Logger;

/**
 * This combined infoview and tabbedpane gives you the possibility
 * to show an infoview combined with some other panes.
 */
@SuppressWarnings("serial")
class SummaryView extends TabbedView implements IInfoView, ISummaryView {
    private static Logger log = Logger.getLogger(SummaryView.class);

    /**
     * Lookup key for the info child; getInfoView passes it to get on every call instead of caching
     * the result.
     */
    private static final ViewDescription ANY_VIEW = new ViewDescription("info", "[any]");

    public SummaryView(IView parent, String id) {
        super(parent, new ViewDescription("summary", id));
    }

    public SummaryView(String id) {
        super(null, new ViewDescription("summary", id));
    }

    public void show(Command command, CommandContext ctx, EntityHandle eh, Dialog dialog) {
        IInfoView infoview = getInfoView();
        if (infoview != null) {
            // The tabbed view is asked to show the info view's description before the info view
            // receives the command and entity.
            show(infoview.getDescription());
            infoview.show(command, ctx, eh, dialog);
        }
        if (log.isDebugEnabled())
            log.debug("show ::: " + command + " : " + eh);
    }

    public void show(Command command, CommandContext ctx, EntityHandle eh, FormComponent form, Dialog dialog) {
        IInfoView infoview = getInfoView();

        if (infoview != null) {
            show(infoview.getDescription());
            infoview.show(command, ctx, eh, form, dialog);
        }
        if (log.isDebugEnabled())
            log.debug("show ::: " + command + " : " + eh);
    }

    public void setAttribute(Attribute att) {
        IInfoView infoview = getInfoView();
        if (infoview != null)
            infoview.setAttribute(att);
    }

    public boolean hasAttribute(AttributeKey key) {
        IInfoView infoview = getInfoView();

        return infoview != null && infoview.hasAttribute(key);
    }

    public AbstractFormPanel.ValueFields getAttributes(AttributeKey key) {
        IInfoView infoview = getInfoView();
        return infoview != null ? infoview.getAttributes(key) : null;
    }

    public Dialog getDialog() {
        IInfoView infoview = getInfoView();
        // Unlike getAttributes and getDialogForm, which return null, this returns a fresh empty
        // Dialog when there is no info view, so callers always get a non-null Dialog.
        return infoview != null ? infoview.getDialog() : new Dialog();
    }

    private IInfoView getInfoView() {
        IView infoview = get(ANY_VIEW);
        // instanceof is false for null, so a missing child and a child of another type both give
        // null.
        return infoview instanceof IInfoView ? (IInfoView) infoview : null;
    }

    public void clean() {
        IInfoView infoview = getInfoView();
        if (infoview != null)
            infoview.clean();
    }

    public DialogForm getDialogForm() {
        IInfoView infoview = getInfoView();
        return infoview != null ? infoview.getDialogForm() : null;
    }

    public void updatePersonalizedIndicator(DialogForm dialogForm) {
        IInfoView infoview = getInfoView();
        if (infoview != null) {
            infoview.updatePersonalizedIndicator(dialogForm);
        }

    }

    public void clearContent(EntitySelection newSelection, EntitySelection oldSelection) {
        // The tabbed view clears its own content first. The info view is cleared afterwards, and
        // only if it also implements ISelectionAwareView.
        super.clearContent(newSelection, oldSelection);
        IInfoView infoview = getInfoView();
        if (infoview != null && infoview instanceof ISelectionAwareView) {
            ((ISelectionAwareView) infoview).clearContent(newSelection, oldSelection);
        }
    }
}
