/*
 * Builds Role objects from the role children of a configuration node and keeps them by name, in
 * configuration order. configure rejects a second role with the same name and a role without
 * perspectives, and records for each perspective the roles that list it, which goes to the debug
 * log. A role named * is the fallback for unknown names in getRole and is left out of getRoles.
 * reset clears all state so configure can run again from scratch.
 */
package com.veltaren.client.gui;

import com.valrotra.client.gui.IRole;
import com.valrotra.client.gui.IRoleManager;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.Getter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Der roleManager hält die Zuordnung von Rollen zu Perspektiven
 */
public class RoleManager implements IRoleManager {

    private static Logger log = Logger.getLogger(RoleManager.class);

    /**
     * Name to role; kept in step with rolenames, which holds the same names in configuration
     * order.
     */
    private HashMap<String, IRole> names2roles = new HashMap<String, IRole>();

    /**
     * Perspective name to the names of the roles that list it, in configuration order.
     */
    private HashMap<String, List<String>> perspectives2roles = new HashMap<String, List<String>>();

    private ArrayList<String> rolenames = new ArrayList<String>();

    public void configure(CfgNode node) {

        CfgNode[] roles = node.getChildren("role");

        for (CfgNode r : roles) {

            // A role that fails to load has already been logged and comes back null; it is skipped
            // and the loop continues.
            Role role = loadRole(r);

            if (role != null) {

                String name = role.getName();
                // Names accumulate across configure calls until reset, so configuring the same
                // node twice without reset fails on its first role.
                if (containsRole(name)) {
                    throw new CfgRuntimeException("Role " + name + " already registered as: " + getRole(name));
                }

                // Checked on the configured list, since a freshly loaded role has no server
                // perspectives set.
                if (role.getPerspectiveNames().length == 0) {
                    throw new CfgRuntimeException("No perspectives configured for role " + name);
                }

                names2roles.put(name, role);
                rolenames.add(name);

                registerPerspectiveForRole(role);

                if (log.isDebugEnabled()) {
                    log.debug("registered ::: " + role);
                }
            }
        }

        if (log.isDebugEnabled()) {
            Iterator<String> perspectiveNameIterator = perspectives2roles.keySet().iterator();
            while (perspectiveNameIterator.hasNext()) {
                String perspectiveName = perspectiveNameIterator.next();
                List<String> roles1 = perspectives2roles.get(perspectiveName);
                log.debug("perspective " + perspectiveName + " available for role(s) " + StringUtils.getReadableList(roles1, ", "));
            }
        }

    }

    private void registerPerspectiveForRole(Role role) {
        String[] perspectiveNames = role.getPerspectiveNames();
        for (String perspectiveName : perspectiveNames) {
            if (!perspectives2roles.containsKey(perspectiveName)) {
                perspectives2roles.put(perspectiveName, new ArrayList<String>());
            }
            perspectives2roles.get(perspectiveName).add(role.getName());
        }
    }

    private Role loadRole(CfgNode roleNode) {
        try {

            String roleName = roleNode.getAttribute("name");
            // The last display child wins; without one, the role name is the display text and the
            // icon is empty.
            CfgNode displayNode = CfgTools.getLastChild(roleNode, "display");
            CfgNode desktopNode = CfgTools.getChild(roleNode, "desktop");

            CfgNode[] perspectivesNode = roleNode.getChildren("perspective");

            ArrayList<String> perspectiveNames = new ArrayList<String>();
            ArrayList<String> hiddenPerspectiveNames = new ArrayList<String>();

            for (CfgNode perspectiveNode : perspectivesNode) {

                String perspectiveName = perspectiveNode.getAttribute("name");

                // Of duplicate perspective entries only the first is kept, together with its
                // hidden flag.
                if (perspectiveNames.contains(perspectiveName)) {
                    log.info("Perspective " + perspectiveName + " already registered for role " + roleName + ", skipping second appearance.");
                    continue;
                }

                perspectiveNames.add(perspectiveName);

                // hidden defaults to false when the attribute is absent.
                if (Getter.getBooleanAttribute(perspectiveNode, "hidden", false)) {
                    hiddenPerspectiveNames.add(perspectiveName);
                }

            }

            return new Role(roleName, displayNode == null ? roleName : displayNode.getAttribute("name", roleName),
                            displayNode == null ? "" : displayNode.getAttribute("icon", ""), perspectiveNames.toArray(new String[0]),
                            getDefaultPerspectiveName(roleName, roleNode, perspectiveNames), hiddenPerspectiveNames.toArray(new String[0]),
                            desktopNode == null ? null : desktopNode.getAttribute("name", null),
                            desktopNode == null ? null : desktopNode.getAttribute("icon", null));
        } catch (Exception t) {
            // Any Exception raised while reading is logged with the node's text, and the method
            // then returns null.
            log.error("Error loading role from \n" + CfgTools.toString(roleNode), t);
        }
        return null;
    }

    private String getDefaultPerspectiveName(String roleName, CfgNode roleNode, ArrayList<String> perspectiveNames) {
        // Only the last defaultperspective child counts; with none, the role has no configured
        // default.
        CfgNode defaultPerspectiveNode = CfgTools.getLastChild(roleNode, "defaultperspective");
        if (defaultPerspectiveNode == null) {
            return null;
        }
        String defaultPerspectiveName = defaultPerspectiveNode.getAttribute("name");
        // The default must be one of the role's own perspectives, e.g. default X with perspectives
        // [A, B] raises an error.
        if (!perspectiveNames.contains(defaultPerspectiveName)) {
            throw new CfgRuntimeException(roleNode, "Defaultperspective " + defaultPerspectiveName + " not available for role " + roleName);
        }
        return defaultPerspectiveName;

    }

    public void reset() {
        names2roles.clear();
        perspectives2roles.clear();
        rolenames.clear();
    }

    @Override
    public IRole getRole(String rolename) {
        // Unknown names fall back to the role named *; if that is not configured either, the
        // result is null.
        if (!names2roles.containsKey(rolename)) {
            rolename = "*";
        }
        return names2roles.get(rolename);
    }

    @Override
    public IRole[] getRoles() {
        List<IRole> roles = new ArrayList<IRole>();
        for (String rolename : rolenames) {
            // The fallback role is excluded, so only named roles are returned, in configuration
            // order.
            if (rolename.equals("*")) {
                continue;
            }
            roles.add(getRole(rolename));
        }

        IRole[] array = roles.toArray(new IRole[0]);
        return array;
    }

    @Override
    public boolean containsRole(String rolename) {
        return rolenames.contains(rolename);
    }

    /**
     * Returns the first rolename read from the rolemanager configuration.
     */
    @Override
    public String getDefaultRolename() {
        // This can be the * role if it was configured first.
        return rolenames.isEmpty() ? null : rolenames.get(0);
    }

    /**
     * @return Returns true if no rolenames was read during configuration.
     */
    public boolean isEmpty() {
        return rolenames.isEmpty();
    }

}
