package com.valrotra.tools.configuration;

import com.veltaren.tools.configuration._CfgTools;
import com.valrotra.tools.translator.Translations;

import java.awt.Dimension;
import java.io.File;
import java.util.Objects;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods to retrieve typed values, nodes and origins from
 * {@link CfgNode}s.
 */
public class Getter {
  private static final Logger log = LoggerFactory.getLogger(Getter.class);

  private Getter() { }

  /**
   * Retrieves a structure of a {@link Dimension} from a given node.
   * It must provide two attributes named {@code width} & {@code height}.
   *
   * @param node The node to analyze.
   * @return A {@link Dimension} containing the correct values.
   * @throws CfgException If there are problems finding the structure.
   */
  public static Dimension getDimension(CfgNode node) throws CfgException {
    // Both attributes are checked first so a missing one reports its name instead of failing
    // inside parsing.
    if (!node.hasAttribute("width"))
      throw new CfgException(node, Translations.get("configuration.getter.missing_attribute.exception", "width"));

    if (!node.hasAttribute("height"))
      throw new CfgException(node, Translations.get("configuration.getter.missing_attribute.exception", "height"));

    try {
      return new Dimension(
              getIntAttribute(node, "width"),
              getIntAttribute(node, "height"));
    } catch (NumberFormatException e) {
      throw new CfgException(node,
              Translations.get("configuration.getter.dimension.invalid_number_format.exception"), e);
    }
  }

  /**
   * See {@link #getDimension(CfgNode)}.
   *
   * @param node     See {@link #getDimension(CfgNode)}.
   * @param childKey See {@link #getDimension(CfgNode)}.
   * @return See {@link #getDimension(CfgNode)}.
   * @throws CfgException If there are problems finding the structure or if the
   *                      given child does not exist.
   */
  public static Dimension getDimension(CfgNode node, String childKey) throws CfgException {
    if (!node.hasChild(childKey))
      throw new CfgException(node,
                             Translations.get("configuration.getter.missing_child.exception", childKey));
    return getDimension(node.getChild(childKey));
  }

  /**
   * Never throws for a missing or malformed child; problems are logged at warn level and
   * defaultValue is returned, which may be null.
   */
  public static Dimension getDimension(CfgNode node, String childKey
          , Dimension defaultValue) {
      try {
          return node.hasChild(childKey)
              ? getDimension(node, childKey) : defaultValue;
      } catch (CfgException e) {
          log.warn("Using given default value: {}.", defaultValue, e);
          return defaultValue;
      }
  }

  /**
   * Boolean.parseBoolean returns true only for "true" in any case; every other value and null give
   * false, so no parsing error is possible.
   */
  public static boolean getBooleanAttribute(CfgNode node, String attribute) {
    return Boolean.parseBoolean(node.getAttribute(attribute));
  }

  public static boolean getBooleanAttribute(CfgNode node, String attribute,
          boolean defaultValue) {
      return node.hasAttribute(attribute)
              ? getBooleanAttribute(node, attribute) : defaultValue;
  }

  /**
   * Throws NumberFormatException for non-numeric values; callers that need a CfgException must
   * wrap it, as getDimension does.
   */
  public static int getIntAttribute(CfgNode node, String attribute) {
        return Integer.parseInt(node.getAttribute(attribute));
  }

  /**
   * The default applies only when the attribute is missing; a present but malformed value still
   * throws.
   */
  public static int getIntAttribute(CfgNode node, String attribute
          , int defaultValue) {
      return node.hasAttribute(attribute)
              ? getIntAttribute(node, attribute) : defaultValue;
  }

  public static double getDoubleAttribute(CfgNode node, String attribute) {
    return Double.parseDouble(node.getAttribute(attribute));
  }

  public static double getDoubleAttribute(CfgNode node, String attribute,
          double defaultValue) {
      return node.hasAttribute(attribute)
              ? getDoubleAttribute(node, attribute) : defaultValue;
  }

  /**
   * Resolves the given path with {@link CfgNode#get(String)} starting at the
   * root of the given node.
   *
   * @param node The {@link CfgNode} whose root serves as starting point.
   * @param path The unix-ish path to resolve.
   * @return The {@link CfgNode} found.
   */
  public static CfgNode getNodeForPath(CfgNode node, String path) {
    // Always starts at the root, so a relative path is resolved from the root rather than from
    // node.
    return node.getRoot().get(path);
  }

  /**
   * See {@link com.valrotra.tools.configuration.CfgNode#get}.
   *
   * @param startNode The {@link CfgNode} to start from.
   * @param path      The unix-ish styled path to resolve.
   * @return The {@link CfgNode} addressed with {@code path}.
   */
  private static CfgNode get(CfgNode startNode, String path) {
    // A leading "/" starts at the root; empty tokens are dropped by StringTokenizer, so "a//b"
    // equals "a/b".
    CfgNode currentNode = path.startsWith("/") ? startNode.getRoot() : startNode;
    StringTokenizer st = new StringTokenizer(path, "/", false);
    while (st.hasMoreTokens())
      currentNode = navigate(currentNode, st.nextToken());
    return currentNode;
  }

  /**
   * ".." at the root and unknown keys throw CfgRuntimeException rather than returning null.
   */
  private static CfgNode navigate(CfgNode currentNode, String next) {
    if (next.equals(".."))
      if (currentNode.getParent() == null)
        throw new CfgRuntimeException(currentNode + " is root");
      else
        return currentNode.getParent();
    else if (next.equals("."))
      return currentNode;
    else if (currentNode.hasChild(next)) {
      // With several children under the same key, the last one is chosen.
      CfgNode[] children = currentNode.getChildren(next);
      return children[children.length - 1];
    } else
      throw new CfgRuntimeException(currentNode + " contains no key: " + next);
  }

  /**
   * See {@link com.valrotra.tools.configuration.Getter#get(CfgNode, String)}.
   *
   * @param startNode The {@link CfgNode} to start from.
   * @param path      The path elements to resolve.
   * @return The {@link CfgNode} addressed with {@code path}.
   */
  public static CfgNode get(CfgNode startNode, String[] path) {
    // An empty array returns startNode itself; elements are not split on "/", so each must be a
    // single step.
    CfgNode currentNode = startNode;
    for (String next: path)
      currentNode = navigate(currentNode, next);
    return currentNode;
  }

  /**
   * Equality and hash code cover all four fields, null included, so entries can be map keys.
   */
  private static class CacheEntry {
    final CfgNode node;
    final String path, rootFallback;
    private final String suffix;

    public CacheEntry(CfgNode node, String path, String suffix, String rootFallback) {
      this.node = node;
      this.path = path;
      this.suffix = suffix;
      this.rootFallback = rootFallback;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      CacheEntry that = (CacheEntry) o;

      return Objects.equals(node, that.node) &&
              Objects.equals(path, that.path) &&
        Objects.equals(suffix, that.suffix) &&
              Objects.equals(rootFallback, that.rootFallback);
    }

    @Override
    public int hashCode() {
      int result = node != null ? node.hashCode() : 0;
      result = 29 * result + (path != null ? path.hashCode() : 0);
      result = 29 * result + (suffix != null ? suffix.hashCode() : 0);
      result = 29 * result + (rootFallback != null ? rootFallback.hashCode() : 0);
      return result;
    }
  }

  /**
   * Logs origin and path of the given node and of all nodes below it that
   * have the given attribute.
   *
   * @param node      The node to start from.
   * @param attribute The attribute to look for.
   */
  @Deprecated
  public static void findAttribute(CfgNode node, final String attribute) {
    // The isDebugEnabled check avoids computing the origin when debug logging is off; the
    // recursion still visits the whole subtree.
    if (node.hasAttribute(attribute) && log.isDebugEnabled())
      log.debug("Getter.findAttribute({}) ==> [Origin: {}, Path: {}]",
              new Object[]{attribute, getOrigin(node), node.getPath()});
    node.visitChildren(child -> findAttribute(child, attribute));
  }

  private static String getMetaOrigin(CfgNode node, boolean checkParentAccess) {
    // A meta node without an own origin derives it from its parent.
    if (node.getParent(checkParentAccess) != null && node.getOrigin() == null) {
      if (CfgTools.isDirectoryNode(node.getParent(checkParentAccess)))
        return getOrigin(node.getParent(checkParentAccess)) + File.separator + "_meta_.xml ::: _meta_";
      // For a file node the origin is taken from its first child.
      if (CfgTools.isFileNode(node.getParent(checkParentAccess))
              && node.getParent(checkParentAccess).getChildAt(0) != null)
        return getOrigin(node.getParent(checkParentAccess).getChildAt(0), checkParentAccess) + File.separator
                + "_file_node_";
      return getOrigin(node.getParent(checkParentAccess));
    }
    return getCfgOrigin(node, checkParentAccess);
  }

  private static String getCfgOrigin(CfgNode node, boolean checkParentAccess) {
    // An origin starting with ".|" is relative; any other non-null origin is returned as it is.
    if (node.getOrigin() != null && !node.getOrigin().startsWith(".|"))
      return node.getOrigin();
    // A node without origin and without parent yields the fixed text "[unknown]" rather than null.
    if (node.getParent(checkParentAccess) == null)
      return "[unknown]";
    // Origins starting with ".|" are relative and get appended to the parent's origin.
    String plainOrigin = getOrigin(node.getParent(checkParentAccess), checkParentAccess)
            + _CfgTools.getOriginPathSeparator(node, checkParentAccess) + _CfgTools.getOriginPathElement(node);
    if (node.getOrigin() != null && node.getOrigin().startsWith(".|"))
      return plainOrigin + node.getOrigin().substring(2);
    return plainOrigin;
  }

  public static String getOrigin(CfgNode node) {
    return getOrigin(node, true);
  }

  /**
   * Meta nodes need their own rule because they usually carry no origin of their own.
   */
  public static String getOrigin(CfgNode node, boolean checkParentAccess) {
    return node instanceof MetaNode ? getMetaOrigin(node, checkParentAccess) : getCfgOrigin(node, checkParentAccess);
  }
}
