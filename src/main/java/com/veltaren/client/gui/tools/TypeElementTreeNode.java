/*
 * Mirrors a TypeElement hierarchy as a Swing tree, building the whole subtree in the constructor,
 * and searches it depth-first, parent before children. The query search ignores case and can skip
 * a given number of earlier matches, using one counter shared across the recursion; the other
 * search matches a type name exactly.
 */
package com.veltaren.client.gui.tools;

import com.valrotra.datamodel.model.TypeElement;

import java.util.Collection;
import java.util.Locale;
import java.util.regex.PatternSyntaxException;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class TypeElementTreeNode extends DefaultMutableTreeNode {

	public TypeElementTreeNode(TypeElement userObject) {
		super(userObject);
		
		// Each sub-element gets its own node, recursively, so the full tree exists once the root
		// is built.
		Collection<? extends TypeElement> subtypes = userObject.getSubElements();
		for (TypeElement typeElement : subtypes) {
			this.add(new TypeElementTreeNode(typeElement));
		}
		
	}
	
	public TreePath getMatchingNode(String query, int index) {
		// index is how many matches to skip: with 2, the first match lowers it to 1, the second to
		// 0, and the third is returned.
		return getMatchingNode(query, new IndexReference(index));
	}
	
	private TreePath getMatchingNode(String query, IndexReference index) {
		TypeElement userObject = (TypeElement) this.getUserObject();
		// The query is also used as a regular expression, so characters like "." or "*" are not
		// matched literally; an invalid pattern falls back to the plain prefix match.
		if(userObject.getDisplay().toLowerCase(Locale.ENGLISH).startsWith(query.toLowerCase(Locale.ENGLISH)) || regexMatches(userObject.getDisplay().toLowerCase(Locale.ENGLISH), query.toLowerCase(Locale.ENGLISH)) || userObject.getName().toLowerCase(Locale.ENGLISH).startsWith(query.toLowerCase(Locale.ENGLISH)) || regexMatches(userObject.getName().toLowerCase(Locale.ENGLISH), query.toLowerCase(Locale.ENGLISH))) {
			// The counter object is shared by every recursive call, so matches found in earlier
			// branches keep counting down.
			if(index.getIndex() <= 0) {
				return new TreePath(this.getPath());
			} else {
				index.found();
			}
		}
		for(int i=0; i < this.getChildCount(); i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) this.getChildAt(i);
			// Children are cast to this class, which holds because the constructor only adds
			// TypeElementTreeNode children.
			TreePath childPath = ((TypeElementTreeNode)child).getMatchingNode(query, index);
			if(childPath != null) {
				return childPath;
			}
		}
		return null;
	}
	 
	private static boolean regexMatches(String text, String regex) {
		try {
			// String.matches needs the whole text to match, unlike the prefix checks.
			return text.matches(regex);
		} catch (PatternSyntaxException e) {
			return false;
		}
	}
	 
	public TreePath getMatchingNode(String typeName) {
		TypeElement userObject = (TypeElement) this.getUserObject();
		// Exact, case-sensitive comparison of the name only; the display text is not consulted.
		if(userObject.getName().equals(typeName)) {
			return new TreePath(this.getPath());
		}
		for(int i=0; i < this.getChildCount(); i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) this.getChildAt(i);
			TreePath childPath = ((TypeElementTreeNode)child).getMatchingNode(typeName);
			if(childPath != null) {
				return childPath;
			}
		}
		return null;
	}
	
	public String toString() {
		TypeElement userObject = (TypeElement) this.getUserObject();
		return convertToString(userObject);
	}
	
	public static String convertToString(TypeElement e) {
		// Display text followed by the name in parentheses.
		return e.getDisplay() + " (" + e.getName() + ")";
	}
	
	public TypeElement getTypeElement() {
		return (TypeElement) this.getUserObject();
	}
	
	private static class IndexReference {
		int index;
		
		public int getIndex() { return index; }
		
		public IndexReference(int index){ this.index = index; }
		
		/**
		 * Lowers the remaining skip count by one.
		 */
		public void found() { this.index = index - 1; }
	}

}
