/*
 * Copies a StackTraceElement's class, method, file and line into plain fields, so a server stack
 * trace can travel as JSON, and rebuilds an equal element from them.
 */
package com.valrotra.datamodel.restful;

/**
 * Transfer form of one stack trace line of a server exception.
 */
public class RStackTraceElement {

	String declaringClass;
	String methodName;
	String fileName;
	int lineNumber;

	public static RStackTraceElement marshal(StackTraceElement element) {
		RStackTraceElement result = new RStackTraceElement();
		result.declaringClass = element.getClassName();
		result.methodName = element.getMethodName();
		result.fileName = element.getFileName();
		result.lineNumber = element.getLineNumber();
		return result;
	}

	public StackTraceElement unmarshal() {
		// A null file name and a negative line number, as for native methods, pass through
		// unchanged.
		return new StackTraceElement(declaringClass, methodName, fileName, lineNumber);
	}
}
