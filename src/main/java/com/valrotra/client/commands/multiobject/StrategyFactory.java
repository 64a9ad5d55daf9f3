package com.valrotra.client.commands.multiobject;

import com.valrotra.client.kernel.CommandContext;
import com.valrotra.tools.ResourceLoader;

import org.apache.log4j.Logger;

/**
 * translates parameter to Strategy.
 * If parameter does not exist, then the given default strategy class is used.
 * If parameter value is a valid Strategy then this Strategy is used, otherwise the content of the parameter 
 * is handled as strategy class name and if this class could be found, the instance of it is used.
 * If the strategy could not be created, null is returned.
 */
class StrategyFactory {
    private static Logger log = Logger.getLogger(StrategyFactory.class);
    
    private StrategyFactory() {
        // nothing to do
    }

    /**
     * 
     * @param context CommandContext instance to supply parameter value and configure the strategy.
     * @param strategyParameterName name of parameter, expected parameter value might be one of null, IStrategy, class name
     * @param defaultStrategyClass default strategy class used if the parameter is not set 
     * @return valid Strategy or null if errors occurred during instance creation.
     */
    private static IStrategy getStrategy(CommandContext context, String strategyParameterName, Class defaultStrategyClass) {
        // get strategy
        Object param = context.getCommandParameter().getParameter(strategyParameterName);
        
        // A ready strategy instance in the parameter is returned as is, without calling configure;
        // only instances created here get configured.
        if (param instanceof IStrategy) {
            return (IStrategy)param;
        }
        
        try {
            // Any non-null parameter that is not an IStrategy is read through toString as a class
            // name, so a wrong value type fails in class loading and not here.
            Class cls = (param == null) ? defaultStrategyClass : ResourceLoader.getInstance().classForName(param.toString());
            // Needs a public no-argument constructor; a class that does not implement IStrategy
            // fails on this cast and is caught below.
            IStrategy cmd = (IStrategy)cls.newInstance();
            cmd.configure(context);
            return cmd;
        } catch (Exception e) {
            log.error("Error during strategy creation", e);
            return null;
        }
    }

    public static IAvailabilityStrategy getAvailabilityStrategy(CommandContext context) {
        IStrategy cmd = getStrategy(context, "availabilityStrategy", AvailableIfAllSingleAvailable.class);

        try {
            // The cast is the only step here that can fail, when the configured strategy does not
            // implement IAvailabilityStrategy; that case returns null.
            return cmd == null ? null : (IAvailabilityStrategy)cmd;
        } catch (Exception e) {
            log.error("Error during strategy creation", e);
        }

        return null;
    }
    
    /**
     * Commands that need a selection run on existing entities; the others default to creating a
     * new entity.
     */
    private static Class getDefaultExecutionStrategyClass(CommandContext context) {
        if (context.getCommandConfiguration().isSelectionRequired()) {
            return DefaultExecution.class;
        }
        
        return DefaultEntityCreation.class;
    }
    
    public static IExecutionStrategy getExecutionStrategy(CommandContext context) {
        IStrategy cmd = getStrategy(context, "executionStrategy", getDefaultExecutionStrategyClass(context));

        try {
            // A strategy of the wrong interface type is logged and returns null, like a creation
            // failure.
            return cmd == null ? null : (IExecutionStrategy)cmd;
        } catch (Exception e) {
            log.error("Error during strategy creation", e);
        }

        return null;
    }
    
    
}
