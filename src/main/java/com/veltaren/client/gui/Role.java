/*
 * Holds one configured role: its name, display texts, icons and the perspectives it may open, and
 * narrows that list to the names the server grants. getPerspectiveNames applies that narrowing,
 * and isAccessible, the fallback in getDefaultPerspectiveName and getStartPerspectiveName go
 * through it. isHidden, toString and the configured default itself use the configured lists as
 * they are.
 */
package com.veltaren.client.gui;

import com.valrotra.client.gui.IRole;
import com.valrotra.client.gui.perspectives.PerspectiveManager;
import com.valrotra.tools.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Role implements IRole {

    private String name;

    private String display;

    private String iconPath;

    private String defaultPerspectiveName;

    private String desktopDisplay;

    private String desktopIconPath;

    private List<String> perspectiveNames;

    private List<String> hiddenPerspectiveNames;

    private String[] serverSideRoles;

    /**
     * Both arrays must be non-null; Arrays.asList wraps each as a fixed-size list backed by the
     * given array.
     */
    public Role(String name, String display, String iconPath, String perspectiveNames[], String defaultPerspectiveName,
            String[] hiddenPerspectiveNames, String desktopName, String desktopIconPath) {
        this.hiddenPerspectiveNames = Arrays.asList(hiddenPerspectiveNames);
        this.defaultPerspectiveName = defaultPerspectiveName;
        this.desktopDisplay = desktopName;
        this.desktopIconPath = desktopIconPath;
        this.perspectiveNames = Arrays.asList(perspectiveNames);
        this.name = name;
        this.display = display;
        this.iconPath = iconPath;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplay() {
        return display;
    }

    @Override
    public String getIconPath() {
        return iconPath;
    }

    @Override
    public String toString() {
        return "Role[" +
            "name = " + name + 
            ", display = " + display + 
            ", icon = " + iconPath + 
            ", perspectives = " + StringUtils.getReadableList(perspectiveNames, ", ") + 
            "]";
    }

    public String getDefaultPerspectiveName(PerspectiveManager pm) {

        // The configured default wins only if a perspective of that name is registered with the
        // manager; it is not checked against the server list.
        if (defaultPerspectiveName != null && pm.isRegistered(defaultPerspectiveName)) {
            return defaultPerspectiveName;
        }

        // if no defaultperspective defined for this role return first
        // perspectivename configured and installed in the client
        for (String s : getPerspectiveNames()) {
            if (pm.isRegistered(s)) {
                return s;
            }
        }

        return null;
    }

    @Override
    public String[] getPerspectiveNames() {
        String[] rtn;
        // A null or empty server array means no narrowing. Otherwise the result keeps server order
        // and drops names the role does not configure, e.g. configured [A, B, C] with server [C,
        // X, A] gives [C, A]; with no overlap the result is empty.
        if (serverSideRoles != null && serverSideRoles.length > 0) {
            List<String> rolesList = new ArrayList<String>();
            for (String perspectiveName : serverSideRoles) {
                if (perspectiveNames.contains(perspectiveName)) {
                    rolesList.add(perspectiveName);
                }
            }
            rtn = rolesList.toArray(new String[] {});
        } else {
            rtn = perspectiveNames.toArray(new String[] {});
        }
        return rtn;
    }

    @Override
    public boolean isHidden(String perspectiveName) {
        return hiddenPerspectiveNames.contains(perspectiveName);
    }

    @Override
    public String getDesktopDisplay() {
        return desktopDisplay;
    }

    @Override
    public String getDesktopIconPath() {
        return desktopIconPath;
    }

    @Override
    public boolean isAccessible(String perspectiveName) {
        return Arrays.asList(getPerspectiveNames()).contains(perspectiveName);
    }

    @Override
    public void setServerPerspectives(String[] serverSideRoles) {
        this.serverSideRoles = serverSideRoles;
    }

    /**
     * Evaluates the startPerspective.
     *
     * @return Returns an perspectiveName which should be started on eCenter startup.
     */
    @Override
    public String getStartPerspectiveName(String perspectiveName, PerspectiveManager manager, String serverDefinedPerspective) {
        // Later checks override earlier ones: the literal default, then the role default, then the
        // server-defined name, then the requested name. The last two count only if they are in
        // getPerspectiveNames and registered, and the requested name must also be non-blank. E.g.
        // role default B, server C and a blank request yield C.
        String initialPerspectiveName = "default";

        if (getDefaultPerspectiveName(manager) != null) {
            initialPerspectiveName = getDefaultPerspectiveName(manager);
        }

        if (Arrays.asList(getPerspectiveNames()).contains(serverDefinedPerspective) && manager.isRegistered(serverDefinedPerspective)) {
            initialPerspectiveName = serverDefinedPerspective;
        }

        if (perspectiveName != null && !perspectiveName.trim().isEmpty() && Arrays.asList(getPerspectiveNames()).contains(perspectiveName)
            && manager.isRegistered(perspectiveName)) {
            initialPerspectiveName = perspectiveName;
        }

        return initialPerspectiveName;
    }
}
