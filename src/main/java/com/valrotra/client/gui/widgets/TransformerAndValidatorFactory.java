/*
 * Provides no-op defaults and loads validator and transformer implementations named by a
 * configuration node's class attribute. Both loaders resolve the class through the ResourceLoader
 * and check that it implements the expected interface. They then create it with its no-argument
 * constructor and pass it the same node to configure. A null node, a wrong type, or a loading or
 * configuration error yields null, and errors are logged.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.tools.ResourceLoader;
import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;

import org.apache.log4j.Logger;

public class TransformerAndValidatorFactory {
	private static Logger log = Logger.getLogger(TransformerAndValidatorFactory.class);
	
	/**
	 * Transformer that returns its input unchanged and ignores configuration.
	 */
	public static final ITransformer IDENTITY = new ITransformer(){
		public void configure(CfgNode transformerNode) throws CfgException{}
		
		public String transform(String source) {
			return source;
		}		
	};
	
	/**
	 * Validator that accepts any text and leaves the message buffer untouched.
	 */
	public static final IValidator NEVER_FAIL = new IValidator(){
		public void configure(CfgNode validatorNode) throws CfgException {}

		public boolean validate(String text, StringBuffer validationMessageBuffer) {
			return true;
		}		
	};
	
	
	public static IValidator loadValidator(CfgNode validatorNode)
	{
		if(validatorNode==null){
			return null;
		}
		try {
			String className = validatorNode.getAttribute("class");
			Class<?> implementingClass = ResourceLoader.getInstance().classForName(className);
			// The type check runs before instantiation, so an unrelated class is never
			// constructed.
			if (!IValidator.class.isAssignableFrom(implementingClass)) {
				log.error(className+" is no instance of "+IValidator.class.getName());
				return null;
			}
			IValidator validator = (IValidator) implementingClass.newInstance();
			validator.configure(validatorNode);
			return validator;
		} catch (ClassNotFoundException e){
			log.error(e.getMessage(),e);
		}catch (InstantiationException e){
			log.error(e.getMessage(),e);
		}catch (IllegalAccessException e){
			log.error(e.getMessage(),e);
		}  catch (CfgException e){
			log.error(e.getMessage(),e);
		}
		// Reached only after one of the caught exceptions; other runtime exceptions propagate to
		// the caller.
		return null;
	}

	/**
	 * Same steps as loadValidator, but for ITransformer.
	 */
	public static ITransformer loadTransformer(CfgNode transformerNode)
	{
		if(transformerNode==null){
			return null;
		}
		try {
			String className = transformerNode.getAttribute("class");
			Class<?> implementingClass = ResourceLoader.getInstance().classForName(className);
			if (!ITransformer.class.isAssignableFrom(implementingClass)) {
				log.error(className+" is no instance of "+ITransformer.class.getName());
				return null;
			}
			ITransformer transformer = (ITransformer) implementingClass.newInstance();
			transformer.configure(transformerNode);
			return transformer;
		} catch (ClassNotFoundException e){
			log.error(e.getMessage(),e);
		}catch (InstantiationException e){
			log.error(e.getMessage(),e);
		}catch (IllegalAccessException e){
			log.error(e.getMessage(),e);
		}  catch (CfgException e){
			log.error(e.getMessage(),e);
		}
		return null;
	}
}
