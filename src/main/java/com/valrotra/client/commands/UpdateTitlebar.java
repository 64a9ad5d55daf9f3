/*
 * Fills every titlebar view of the current perspective with the perspective's display name, the
 * user name and a category display. The category comes from the "display" and "icon" parameters
 * when "display" is given, and from the toolbar's active category otherwise. "staticDisplay" and
 * "staticIcon" set a separate static display. The chosen category is also stored as a client
 * session parameter keyed by the perspective name. When there is no desktop, nothing is changed,
 * but the command is still finished.
 */
package com.valrotra.client.commands;

import com.valrotra.client.Application;
import com.valrotra.client.gui.perspectives.IPerspective;
import com.valrotra.client.gui.views.ICategory;
import com.valrotra.client.gui.views.ITitlebar;
import com.valrotra.client.gui.views.IToolbar;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.IViewFilter;
import com.valrotra.client.gui.views.ViewDescription;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.ServerApi;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.client.webservice.IClientSessionData;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.translator.Translations;

import java.util.Collection;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class UpdateTitlebar extends DefaultExecutable {

    public void performAction(Command command, CommandContext commandContext) throws CommandException {

        // Without a desktop no views are touched, yet commandFinished below still runs.
        if (Application.instance().getDesktop() != null) {
            IPerspective perspective = Application.instance().getCurrentPerspective();
            Collection<IView> titlebars = getTitlebarViews(perspective);
            boolean hasDisplayParameter = commandContext.getCommandParameter().hasParameter("display");
            boolean hasStaticDisplayParameter = commandContext.getCommandParameter().hasParameter("staticDisplay");

            // All three categories are built before the parameters are checked. A missing
            // parameter falls back to an empty string for both translation and icon loading.
            ICategory displayCategory = getCategory(commandContext, "display", "icon");
            ICategory staticCategory = getCategory(commandContext, "staticDisplay", "staticIcon");
            ICategory activeCategory = getToolbarCategory(commandContext);

            IClientSessionData sessionData = ServerApi.getClient().getClientSessionData();

            // For example, a perspective named "Main" stores its category under "Main.category".
            String key = perspective.getPerspectiveName() + ".category";
            // Only the display category or the toolbar category is stored here, never the static
            // one.
            sessionData.setClientParameter(key, hasDisplayParameter ? displayCategory : activeCategory);

            // set the data of the titlebar views according to the parameters
            for (IView view : titlebars) {
                // The filter in getTitlebarViews accepts only ITitlebar instances, so this cast
                // holds for every view in the collection.
                ITitlebar titlebar = (ITitlebar)view;
                titlebar.setPerspectiveName(perspective.getDisplayName());
                titlebar.setUsername(ServerApi.getClient().getUsername());
                if (hasDisplayParameter) {
                    titlebar.setCategoryDisplay(displayCategory.getDisplay(), displayCategory.getIcon(), false);
                }
                if (hasStaticDisplayParameter) {
                    titlebar.setStaticDisplay(staticCategory.getDisplay(), staticCategory.getIcon());
                }
                // by default set the active category
                if (!hasDisplayParameter && !hasStaticDisplayParameter) {
                    titlebar.setCategoryDisplay(activeCategory.getDisplay(), activeCategory.getIcon(), false);
                }
            }
        }
        commandContext.commandFinished();
    }

    private static ICategory getToolbarCategory(CommandContext commandContext) {
        // A null toolbar is handled by the fallback below, so a perspective without a toolbar
        // still gets a category.
        IToolbar toolbar = (IToolbar)commandContext.getView(new ViewDescription("toolbar", "[any]"), false);
        // if the toolbar view is not available use an empty category
        // that will display nothing
        return (toolbar != null) ? toolbar.getActiveCategory() : new ICategory() {
            @Override
            public String getDisplay() {
                return "";
            }

            @Override
            public Icon getIcon() {
                return null;
            }

            @Override
            public Icon getSmallIcon() {
                return null;
            }
        };
    }

    private static Collection<IView> getTitlebarViews(IPerspective perspective) {
        // collectViews applies the filter to the perspective's views, and only the matching views
        // are returned.
        return perspective.collectViews(new IViewFilter() {
            @Override
            public boolean accepts(IView view) {
                return (view instanceof ITitlebar);
            }
        }).getViews();
    }

    protected static ICategory getCategory(CommandContext commandContext, String displayParameter, String iconParameter) {
        // The text and icon are resolved once here and captured as finals, so the returned
        // category does not change if the parameters change later.
        final String display = Translations.get(commandContext.getParameter(displayParameter, ""));

        final ImageIcon icon = ResourceLoader.getInstance().loadImageIcon(commandContext.getParameter(iconParameter, ""));
        return new ICategory() {
            public String getDisplay() {
                return display;
            }

            public Icon getIcon() {
                return icon;
            }

            // Categories built from parameters never have a small icon.
            public Icon getSmallIcon() {
                return null;
            }

        };
    }
}
