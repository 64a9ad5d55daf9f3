/*
 * Default access check that lets every command run: isAccessValid logs the display configuration
 * and command at debug level and returns true, and getAccessDeniedMessage builds a translated
 * refusal text from the command's display name. configure takes no settings.
 */
package com.valrotra.client.plugins;

import com.valrotra.client.Application;
import com.valrotra.client.kernel.Command;
import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.webservice.CommandException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import org.apache.log4j.Logger;

public class DefaultAccessCheck implements IAccessCheck {

    private static Logger log = Logger.getLogger(DefaultAccessCheck.class);

    /* (non-Javadoc)
     * @see com.valrotra.tools.configuration.IConfigurable#configure(com.valrotra.tools.configuration.CfgNode, java.lang.Object)
     */
    public void configure(CfgNode node, CommandKey copy) {
        // nothing to configure
    }

    /**
     * Grants access in every case; only logs the check.
     */
    public boolean isAccessValid(String displayConf, Command cmd,CommandContext context) throws CommandException {
        // In development mode the message string is built even when debug is off, but log.debug
        // still writes only if the logger's debug level is enabled.
        if (Application.isDevelopment()||log.isDebugEnabled()) {
            log.debug("isAccessValid ::: "+displayConf+"@"+cmd);
        }
        return true;
    }

    public String getAccessDeniedMessage(String displayConf,Command cmd,CommandContext context) {
        // The command must have a configuration, since its display name fills the translated
        // message.
        return Translations.get("command.not.available.noaccess", cmd.getConfiguration().getDisplay());
    }

}
