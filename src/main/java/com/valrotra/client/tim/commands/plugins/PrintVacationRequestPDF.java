/*
 * Vacation request PDF naming that joins the UserName and DisplayedName values with an underscore
 * and adds ".pdf". Unsafe file name characters are replaced. configure ignores its settings.
 */
package com.valrotra.client.tim.commands.plugins;

import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.tools.configuration.CfgNode;

public class PrintVacationRequestPDF implements IPrintPDF {

    @Override
    public String getFileName(EntityHandle handle, CommandContext context)
    {
        // Concatenating with "" turns a null attribute value into the text "null" instead of
        // failing.
        String user = "" + handle.getAttributeValue("UserName");
        String time = "" + handle.getAttributeValue("DisplayedName");
        String result = user + "_" + time + ".pdf";
        // Every character except ASCII letters, digits, dot and hyphen becomes an underscore, e.g.
        // "a b_c/d.pdf" gives "a_b_c_d.pdf".
        result = result.replaceAll("[^a-zA-Z0-9.-]", "_");
        return result;
    }
    
    @Override
    public void configure(CfgNode config, CommandKey key) {}
}
