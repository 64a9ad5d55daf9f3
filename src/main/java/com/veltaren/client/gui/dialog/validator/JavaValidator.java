/*
 * Runs a configured Java class as a field validator or as a value filter. The class is loaded by
 * name through ResourceLoader and a new instance is made on each call. Its public method named by
 * "invoke" is called by reflection. For validation the method takes (IValueField, IDialogInfo);
 * for filtering it takes (IValueField, IDialogInfo, ValidValueObject). Any result that is not a
 * Boolean counts as success. A Throwable from loading or running the method is logged and shown in
 * the dialog, and the call returns false.
 */
package com.veltaren.client.gui.dialog.validator;

import com.valrotra.client.gui.dialog.IDialogInfo;
import com.valrotra.client.gui.dialog.fields.IValueField;
import com.valrotra.client.gui.dialog.fields.IValueFieldValidator;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.datamodel.ValidationException;
import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.ListNode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/*
 * Invokes a Java validation script.
 *  
 * It is executed at validation-time to perform form-specific validations. If
 * validation fails, the method can show error messages in the dialog message
 * area before returning False. If the method throws an exception, it will be
 * logged and displayed in the message area and the validation fails.
 */
public class JavaValidator implements IValueFieldValidator, IValueFilter
{
	private static Logger log = Logger.getLogger(JavaValidator.class);
	
	/**
	 * The class name, method name and failure message, read from the "script", "invoke" and
	 * "message" attributes by load.
	 */
	String scriptName;
	String scriptMethod;
	String message="Validation failed";

	private boolean invokeValidator(IValueField field, IDialogInfo dialog) throws Throwable
	{
		if(scriptName==null||scriptMethod==null)
		{
			throw new ValidationException("scriptName or scriptMethod == null");
		}
		// Each call builds a new instance, so the script keeps no state between calls; the class
		// needs a no-argument constructor that newInstance can use.
		final Object script = ResourceLoader.getInstance().classForName(scriptName).newInstance();
		final Method m = script.getClass().getMethod(scriptMethod,IValueField.class,IDialogInfo.class);
		try
		{
			final Object o = m.invoke(script, field, dialog);
			// Can't tell if method failed. If the method validated successfully, it may return nothing.
			if (!(o instanceof Boolean)) return true;
			// The message is only reported on a false result, and an empty message adds nothing to
			// the dialog.
			final boolean result = (boolean) o;
			if (!result && message != null && !message.isEmpty()) dialog.error(message);
			return result;
		}
		catch(InvocationTargetException e)
		{
			// Unwraps the reflection wrapper so the script's own exception is what validate or
			// accepts logs and shows.
			throw e.getTargetException();
		}
	}
	
	private boolean invokeFilter(IValueField field, IDialogInfo dialog, ValidValueObject value) throws Throwable
	{
		if(scriptName==null||scriptMethod==null)
		{
			throw new ValidationException("scriptName or scriptMethod == null");
		}
		final Object script = ResourceLoader.getInstance().classForName(scriptName).newInstance();
		final Method m = script.getClass().getMethod(scriptMethod,IValueField.class,IDialogInfo.class,ValidValueObject.class);
		try
		{
			Object result = m.invoke(script, field, dialog, value);
			// A void method makes invoke return null, which falls through here and accepts the
			// value.
			if (!(result instanceof Boolean)) return true;
			return (Boolean) result;
		}
		catch(InvocationTargetException e)
		{
			throw e.getTargetException();
		}
	}
	
	@Override
	public boolean accepts(IValueField field, IDialogInfo dialog, ValidValueObject value)
	{
		try
		{
			return invokeFilter(field, dialog, value);
		}
		catch(Throwable e)
		{
			log.error(e.getMessage(), e);
			dialog.error(e.toString());
			dialog.error(e.getMessage());
			return false;
		}
	}

	@Override
	public boolean validate(IValueField field, IDialogInfo dialog)
	{
		try
		{
			return invokeValidator(field, dialog);
		}
		catch(Throwable e)
		{
			log.error(e.getMessage(), e);
			dialog.error(e.toString());
			dialog.error(e.getMessage());
			return false;
		}

	}

	@Override
	public CfgNode createNode(String cfgName)
	{
		CfgNode n=new ListNode(cfgName);
		n.setAttribute("script",scriptName);
		// An empty method name is left out of the node; load then reads it back as "" through its
		// default.
		if(!scriptMethod.isEmpty())
		{
			n.setAttribute("invoke",scriptMethod);
		}
		n.setAttribute("message",message);
		return n;
	}

	@Override
	public void load(CfgNode child)
	{
		scriptName=child.getAttribute("script");
		// A missing message becomes "", which turns off the error text that invokeValidator adds
		// on failure.
		message=child.getAttribute("message","");
		scriptMethod=child.getAttribute("invoke","");
	}

}
