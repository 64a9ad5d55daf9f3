/*
 * Documentation memento whose isDocumented is false, marking an element as undocumented.
 */
package com.valrotra.client.specification;

/**
 * undocumented configuration object
 * 
 */
class UndocumentedMemento implements IDocumentationMemento
{

	/**
	 * {@inheritDoc}
	 */
	public boolean isDocumented()
	{
		return false;
	}

}
