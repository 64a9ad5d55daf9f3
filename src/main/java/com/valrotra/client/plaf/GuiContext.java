/*
 * Binds a GUI manager to one face chosen for a configuration node or face name and an optional
 * perspective. The static getFace methods build candidate face names from most to least specific
 * and ask the manager to resolve each in turn. The manager's default face is the final fallback.
 * Candidates are prefixed with "tabbed." according to how many tabbed views enclose the view and
 * suffixed with "." plus the perspective name.
 */
package com.valrotra.client.plaf;

import com.valrotra.client.gui.GuiSettings;
import com.valrotra.client.gui.views.ITabbedView;
import com.valrotra.client.gui.views.IView;
import com.valrotra.client.gui.views.ViewUtils;
import com.valrotra.tools.configuration.CfgNode;

import org.apache.log4j.Logger;

public class GuiContext implements IGuiContext {

    private static final Logger log = Logger.getLogger(GuiContext.class);

    private IGuiManager manager;
    private IFace face;

    public GuiContext(IGuiManager manager, CfgNode node, String perspectiveName) {
        this.manager = manager;
        this.face = getFace(manager, node, perspectiveName);
    }

    public GuiContext(IGuiManager manager, String faceName, String perspectiveName) {
        this.manager = manager;
        this.face = getFace(manager, faceName, perspectiveName);
    }

    @Override
    public IGuiManager getManager() {
        return this.manager;
    }

    @Override
    public IFace getFace() {
        return this.face;
    }

    public static IFace getFace(IGuiManager manager, CfgNode node, String perspectiveName) {
        // The face name is the node's "face" attribute, or the node's key when that attribute is
        // absent.
        return getFace(manager, node.getAttribute("face", node.getKey()), perspectiveName);
    }

    public static IFace getFace(IGuiManager manager, String faceName, String perspectiveName) {
        // No view is passed, so the tabbed level is 0 and only the plain name, with and then
        // without the perspective, is tried.
        return getFace(manager, faceName, perspectiveName, null);
    }

    /**
     * Counts consecutive ITabbedView ancestors starting at the view's parent; e.g. a view inside a
     * tabbed view inside another tabbed view gives 2, and a null view gives 0.
     */
    private static int getTabbedLevel(IView view) {
        int tabbedLevel = 0;
        IView parentView = view != null ? ViewUtils.getParentView(view) : null;
        while (parentView instanceof ITabbedView) {
            tabbedLevel++;
            parentView = ViewUtils.getParentView(parentView);
        }
        return tabbedLevel;
    }

    public static IFace getFace(IGuiManager manager, String faceName, String perspectiveName, IView view) {
        if (faceName == null) {
            return manager.getDefaultFace();
        }

        IFace face = null;

        int tabbedLevel = getTabbedLevel(view);
        if (tabbedLevel > 0 && GuiSettings.isTabbedAlternateColors()) {
            // Odd levels use "tabbed." and even levels "tabbed.alternate.", so nested tab levels
            // alternate between two faces; e.g. level 2 with face "list" tries
            // "tabbed.alternate.list".
            String tabbedFaceName = (tabbedLevel % 2 == 1 ? "tabbed." : "tabbed.alternate.") + faceName;
            if (perspectiveName != null) {
                face = manager.resolveFace(tabbedFaceName + "." + perspectiveName);
            }

            if (face == null) {
                face = manager.resolveFace(tabbedFaceName);
            }

            if (face == null) {
                log.info("getFace ::: face not found: " + tabbedFaceName +
                    "[." + perspectiveName + "] ::: " + view);
            }
        } else {
            // Without alternate colors, "tabbed." is repeated once per level and the count goes
            // down: at level 2 with face "list" and perspective "p", this tries
            // "tabbed.tabbed.list.p", "tabbed.tabbed.list", "tabbed.list.p", then "tabbed.list".
            for (int i = tabbedLevel; i > 0 && face == null; i--) {
                StringBuilder b = new StringBuilder();
                for (int j = 0; j < i; j++) {
                    b.append("tabbed.");
                }

                String tabbedFaceName = b.toString() + faceName;
                if (perspectiveName != null) {
                    face = manager.resolveFace(tabbedFaceName + "." + perspectiveName);
                }

                if (face == null) {
                    face = manager.resolveFace(tabbedFaceName);
                }

                if (face == null) {
                    log.info("getFace ::: face not found: " + tabbedFaceName +
                        "[." + perspectiveName + "] ::: " + view);
                }
            }
        }

        // The untabbed name is the last named candidate, again with the perspective suffix tried
        // first.
        if (face == null) {
            if (perspectiveName != null) {
                face = manager.resolveFace(faceName + "." + perspectiveName);
            }

            if (face == null) {
                face = manager.resolveFace(faceName);
            }
        }

        if (face == null) {
            face = manager.getDefaultFace();
        }

        return face;
    }
}
