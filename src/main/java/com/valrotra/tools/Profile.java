/*
 * Exposes one shared public logger registered under this class.
 */
package com.valrotra.tools;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Profile {
    public static Logger log = LoggerFactory.getLogger(Profile.class);
}
