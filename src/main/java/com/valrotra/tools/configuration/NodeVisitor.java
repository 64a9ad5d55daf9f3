package com.valrotra.tools.configuration;

/**
 * NodeVisitor deklariert Visitoren fuer CNG-Knoten.
 */
public interface NodeVisitor
{
	/**
	 * Called once for each node the traversal reaches; the order and depth are set by the code
	 * that drives the visitor.
	 */
	public void visit(CfgNode node);
}
