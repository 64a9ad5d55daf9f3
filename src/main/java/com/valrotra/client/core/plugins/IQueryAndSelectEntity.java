package com.valrotra.client.core.plugins;

import com.valrotra.client.kernel.EntityHandle;
import com.valrotra.client.plugins.IPlugin;

/**
 * 
 * Returns a Results value of an selected entity. The data has to be hidden (for example as an column value) in the row.
 * 
 *
 */
public interface IQueryAndSelectEntity extends IPlugin {
    
    /**
     * Evaluates the Results data.
     * @param handle EntityHandle containing the data from the dialog and data/columns visible for the user.
     * @return result value.
     */
    public Object getResultValue(EntityHandle handle);

}
