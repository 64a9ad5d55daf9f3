/*
 * Timesheet PDF naming that hands the handle's entity and the dialog values to
 * CreatePDF.buildSheetFileName, so the name matches what CreatePDF builds. configure ignores its
 * settings.
 */
package com.valrotra.client.tim.commands.plugins;

import com.valrotra.client.kernel.CommandContext;
import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.tim.commands.CreatePDF;
import com.valrotra.tools.configuration.CfgNode;

public class PrintTimesheetPDF implements IPrintPDF {

    @Override
    public String getFileName(EntityHandle handle, CommandContext context)
    {
        //take it from the shared class
        return CreatePDF.buildSheetFileName(handle.getEntity(), context.getDialogValues());
    }
    @Override
    public void configure(CfgNode config, CommandKey key) {}
}
