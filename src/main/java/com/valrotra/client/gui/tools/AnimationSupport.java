/*
 * Reads animation settings from the "animation" attribute of a configuration node, either as a
 * single duration or as a triple of initial delay, step count and step duration. It also holds a
 * lazily created shared map from names to classes, and builds card layouts with animation and
 * buffering turned off.
 */
package com.valrotra.client.gui.tools;

import com.veltaren.client.gui.tools.FlexibleCardLayout;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgNode;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * 
 * Support methods for animation
 *
 */
public class AnimationSupport {

   public static final String ANIMATION = "animation";
   private static final Logger log = Logger.getLogger(AnimationSupport.class);
   private static HashMap<String,Class>animationMap;

   public static HashMap<String,Class> getAnimationMap() {
       // The map is created on the first call and then shared by all callers.
       if(animationMap==null) {
           animationMap = new HashMap<String, Class>();
       }
       return animationMap;
   }

   public static int getAnimationDuration(final CfgNode node) {
       String animationDuration = node.getAttribute(ANIMATION,"");
       // A blank or missing attribute means no duration, reported as -1.
       if(animationDuration.trim().isEmpty()) {
           return -1;
       }
       animationDuration = StringUtils.getButFirstComponent(animationDuration, ":");
       // A blank remainder or any parse failure also yields -1, so callers only need to test for a
       // negative value.
       try {
           return animationDuration.trim().isEmpty() ? -1 : Integer.parseInt(animationDuration);
       } catch (Exception x) {
           return -1;
       }
   }

    /**
     * Parameters for transition. The default value is 0,3,2
     * @param separator string separator
     * @return animation parameters
     */
    public static AnimationParameters getAnimationParameters(final CfgNode node,String separator) {
        String animationParameter = node.getAttribute(ANIMATION, "default");
        int d1, d2, d3;
        // "default" gives delay 0 and 3 steps of 2; "off" gives a single step with no delay. Any
        // other value must split into at least three integers, and a bad value throws, unlike in
        // getAnimationDuration.
        if (animationParameter.equals("default")) {
            d1 = 0;
            d2 = 3;
            d3 = 2;
        } else if (animationParameter.equals("off")) {
            d1 = 0;
            d2 = 1;
            d3 = 0;
        } else {
            String[] parts = StringUtils.parseString(animationParameter, separator);
            d1 = Integer.parseInt(parts[0]);
            d2 = Integer.parseInt(parts[1]);
            d3 = Integer.parseInt(parts[2]);
        }
        return new AnimationParameters(d1, d2, d3);

    }

    /**
     * Parameters for animation
     *
     * param0: initial delay
     * param1: steps
     * param2: step duration
     */
    public static class AnimationParameters {

        /**
         * number of steps
         */
        public int steps;

        /**
         * duration of step
         */
        public int stepDelay;

        /**
         * initial delay
         */
        public int initDelay;

        /**
         * The argument order matches the d1, d2, d3 order read in getAnimationParameters.
         */
        public AnimationParameters(int initDelay, int steps, int stepDelay) {
            this.stepDelay = stepDelay;
            this.initDelay = initDelay;
            this.steps = steps;
        }
    }

    public static FlexibleCardLayout createFlexibleCardLayout(final CfgNode node, boolean forceBuffering) {
        // no animation and no double buffering
        return new FlexibleCardLayout(false, false);
    }
}
