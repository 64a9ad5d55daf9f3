/*
 * Shows, hides or toggles the search bar of the target view, based on the "action" command
 * parameter, which defaults to toggle. isAvailable requires an ISearchableView target and a
 * recognised action. It also hides the command when the action would not change anything.
 * performAction reads the same target and action again and expects that isAvailable has already
 * accepted them.
 */
package com.valrotra.client.commands;

import com.valrotra.client.gui.views.ISearchableView;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.webservice.CommandException;

public class SearchableBarCommand extends DefaultExecutable {
    public static final String ACTION_PARAMETER = "action";
    public static final String ACTION_SHOW = "show";
    public static final String ACTION_HIDE = "hide";
    public static final String ACTION_TOGGLE = "toggle";

    public enum SearchableAction {
        SHOW, HIDE, TOGGLE
    }

    @Override
    public boolean isAvailable(Command command, CommandContext context) {
        if (!super.isAvailable(command, context)) {
            return false;
        }

        ISearchableView searchable = getSearchable(context);

        if (searchable == null) {
            command.getConfiguration()
                   .setDisabledReason("requires ISearchableView as target");

            return false;
        }

        // Null means the parameter text matched none of the three actions; matching ignores case.
        SearchableAction action = getAction(context);

        // For example, action "foo" gives the reason invalid action="foo".
        if (action == null) {
            command.getConfiguration()
                   .setDisabledReason(
                "invalid action=\"" +
                context.getParameter(ACTION_PARAMETER, ACTION_TOGGLE) + "\"");

            return false;
        }

        // Show is offered only while the bar is hidden and hide only while it is shown; toggle is
        // always offered.
        switch (action) {
        case SHOW:
            return !searchable.isSearchableBarShown();

        case HIDE:
            return searchable.isSearchableBarShown();

        case TOGGLE:
        default:
            return true;
        }
    }

    /**
     * Maps the parameter case-insensitively, so "Hide" gives HIDE. Unknown text gives null.
     */
    private static SearchableAction getAction(CommandContext context) {
        String action = context.getParameter(ACTION_PARAMETER, ACTION_TOGGLE);

        if (action.equalsIgnoreCase(ACTION_SHOW)) {
            return SearchableAction.SHOW;
        } else if (action.equalsIgnoreCase(ACTION_HIDE)) {
            return SearchableAction.HIDE;
        } else if (action.equalsIgnoreCase(ACTION_TOGGLE)) {
            return SearchableAction.TOGGLE;
        }

        return null;
    }

    /**
     * Returns the target view when it supports a search bar, and null for any other view or no
     * view.
     */
    private static ISearchableView getSearchable(CommandContext context) {
        IView target = context.getTargetView(false);
        ISearchableView searchable = null;

        if (target instanceof ISearchableView) {
            searchable = (ISearchableView) target;
        }

        return searchable;
    }

    @Override
    public void performAction(Command command, CommandContext context)
            throws CommandException {
        ISearchableView searchable = getSearchable(context);
        SearchableAction action = getAction(context);

        // Uses the action without a null check, so the command must only run after isAvailable has
        // returned true.
        switch (action) {
        case SHOW:
            searchable.showSearchableBar();

            break;

        case HIDE:
            searchable.hideSearchableBar();

            break;

        case TOGGLE:
        default:

            // Toggle decides from the bar's current state at the moment of execution.
            if (searchable.isSearchableBarShown()) {
                searchable.hideSearchableBar();
            } else {
                searchable.showSearchableBar();
            }

            break;
        }

        context.commandFinished();
    }
}
