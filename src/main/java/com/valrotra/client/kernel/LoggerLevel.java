package com.valrotra.client.kernel;

import org.apache.log4j.Level;

public class LoggerLevel extends Level
{
  /**
   * Level value 11000 lies between DEBUG and INFO.
   */
  public static Level PROFILE = new LoggerLevel( 11000, "PROFILE", 6);
  
  public LoggerLevel( int level, String levelStr, int syslogEquivalent )
  {  
    super(level, levelStr, syslogEquivalent );
  }
  /**
   * Convert the string passed as argument to a level. If the
   * conversion fails, then this method returns {@link #DEBUG}.
   */
  public static Level toLevel(String sArg ) 
  {
  	// A null argument throws NullPointerException here; any other unknown name falls through to
  	// Level.toLevel.
  	if ( sArg.equalsIgnoreCase("PROFILE")) return PROFILE;
  	return Level.toLevel( sArg );
  }
}
