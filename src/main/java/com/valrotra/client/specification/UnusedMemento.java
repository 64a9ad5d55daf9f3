package com.valrotra.client.specification;

/**
 * configuration object is defined but not used
 * 
 */
class UnusedMemento implements IUsageMemento
{

	/**
	 * {@inheritDoc}
	 */
	public boolean isUsed()
	{
		// Always reports an element as defined but not used.
		return false;
	}

}
