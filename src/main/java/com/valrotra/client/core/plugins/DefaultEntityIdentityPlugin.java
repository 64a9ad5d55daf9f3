/*
 * Treats two entities as similar exactly when entity1.equalsId(entity2) holds; configuration input
 * is ignored.
 */
package com.valrotra.client.core.plugins;

import com.valrotra.client.kernel.CommandKey;
import com.valrotra.client.plugins.IEntityIdentity;
import com.valrotra.datamodel.Entity;
import com.valrotra.tools.configuration.CfgNode;

public class DefaultEntityIdentityPlugin implements IEntityIdentity{


    public boolean isSimilar(Entity entity1, Entity entity2) {
        return entity1.equalsId(entity2);
    }

    public void configure(CfgNode node, CommandKey key) {
    }


}
