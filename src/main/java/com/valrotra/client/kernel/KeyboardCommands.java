package com.valrotra.client.kernel;

import com.valrotra.client.configuration.CommandElementLoader;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgRuntimeException;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * This utility class provides static methods to install / uninstall
 * Keyboard command actions on a JComponent
 *
 */
public class KeyboardCommands
{
  /**
   * Sets stroke actions on action map of component passed
   * according to <onkeystroke> nodes of the configuration node
   * @param component the component where actionmaps should be set
   * @param root a configuration node containing
   * <onkeystroke> children that specify which keystroke should be interpreted
   * as which actions.
   * @param perspective the perspective the commands are created for
   */
  public static void installListener( JComponent component, CfgNode root, String perspective )
  {
    // Each <onkeystroke> must have a "stroke" attribute, a "strokecondition" attribute and exactly
    // one <command> child; any violation aborts the whole install with a CfgRuntimeException.
    CfgNode[] onKeystrokes = root.getChildren( "onkeystroke" );
    for ( int i = 0; i < onKeystrokes.length; i++)
    {
      CfgNode onKeystroke = onKeystrokes[i];
      if ( onKeystroke.hasAttribute( "command" ))
      {
        throw new CfgRuntimeException( onKeystroke, 
            "Usage of command attribute in <onkeystroke> is no longer supported, use <command command=.../> child element instead." );
      }
      CfgNode[] commandNodes = onKeystroke.getChildren( "command" );
      if ( commandNodes.length == 0 )
      {
        throw new CfgRuntimeException( onKeystroke, 
            "<onkeystroke> needs a <command command=.../> child element." );
      }
      if ( commandNodes.length > 1 )
      {
        throw new CfgRuntimeException( onKeystroke, 
          "<onkeystroke> allows only one <command command=.../> child element." );
      }
      
      String keystroke = onKeystroke.getAttribute( "stroke" );
      String condition = onKeystroke.getAttribute( "strokecondition" );
      int cond;
      // The condition name is case-insensitive, so "when_focused" is accepted as well.
      if ( condition.toUpperCase().equals("WHEN_IN_FOCUSED_WINDOW"))
      {
        cond = JComponent.WHEN_IN_FOCUSED_WINDOW;
      }
      else if ( condition.toUpperCase().equals("WHEN_FOCUSED"))
      {
        cond = JComponent.WHEN_FOCUSED;
      }
      else if ( condition.toUpperCase().equals("WHEN_ANCESTOR_OF_FOCUSED_COMPONENT"))
      {
        cond = JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT;
      }
      else
      {
        throw new CfgRuntimeException( onKeystroke,
          "Only WHEN_FOCUSED,WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,WHEN_ANCESTOR_OF_FOCUSED_COMPONENT supported for attribute inputmap");
      }
      
      InputMap map = component.getInputMap( cond );
      // The stroke uses KeyStroke.getKeyStroke syntax, for example "ctrl S"; an unparsable string
      // gives null.
      KeyStroke stroke = KeyStroke.getKeyStroke(keystroke);
      if ( stroke == null )
      {
        throw new CfgRuntimeException( onKeystroke,
           "Unable to parse stroke attribute " + keystroke );
      }
      Command command = CommandElementLoader.getCommand( commandNodes[0], false, perspective );
      // The index suffix keeps the action keys apart when two keystrokes bind the same command,
      // for example "save-0" and "save-1".
      String action = command.getCommandKey().toString() + "-" + i;
      component.getActionMap().put( action, command.getAction() );
      map.put( stroke, action );
    }
  }

  /**
   * Removes all actions from the action map of the component.
   */
  public static void uninstallListener( JComponent component )
  {
    if ( component == null) return;
    // Every action map entry is cleared, including ones not added by installListener, while the
    // input map bindings are left in place.
    component.getActionMap().clear();
  }
  
}
