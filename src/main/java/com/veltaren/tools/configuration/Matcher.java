/*
 * Decides which child of a target node corresponds to a node being merged. A match needs equal
 * keys plus equal values for a set of attributes. That set comes from a "match" child in the
 * node's merger meta configuration; otherwise it is all the node's attributes when the target is a
 * ListNode; otherwise it is empty, so equal keys alone match. Repository targets are matched by
 * reference id instead, and more than one matching child throws.
 */
package com.veltaren.tools.configuration;

import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.configuration.CfgTools;
import com.valrotra.tools.configuration.ListNode;
import com.valrotra.tools.configuration.RepositoryNode;
import com.valrotra.tools.translator.Translations;

import java.util.Collection;
import java.util.Vector;

class Matcher {

    static class Entry {
        private final String attribute;
        /**
         * A null value means the value is read from the node being matched at comparison time; a
         * set value is a fixed constant.
         */
        private String value;

        public Entry(String attribute, String value) {
            this.attribute = attribute;
            this.value = value;
        }

        public Entry(String attribute) {
            this.attribute = attribute;
        }

        public String getAttribute() {
            return this.attribute;
        }

        public String getValue() {
            return this.value;
        }

        public String getValue(CfgNode node) {
            // For example, Entry("id") on a node with id="x" yields "x", while Entry("id", "y")
            // yields "y" whatever the node holds.
            return (this.value == null) ? node.getAttribute(this.attribute) : this.value;
        }
    }

    public static final String MATCH = "match";

    private static Collection<Entry> getMatchEntries(CfgNode toMatch, CfgNode matchIn,
            boolean forceMapMatch) {
        if (toMatch.getMeta() != null
                && CfgTools.hasChildFromGroup(toMatch.getMeta(), _CfgTools.MERGER_GROUP)) {
            CfgNode mergeConfiguration = _CfgTools.getChildFromGroup(toMatch.getMeta(),
                    _CfgTools.MERGER_GROUP);
            // An explicit match list wins; a merger config without one falls back to all
            // attributes only for list targets.
            if (mergeConfiguration.hasChild(MATCH)) {
                return readMatchEntries(mergeConfiguration.getChild(MATCH));

            } else if (matchIn instanceof ListNode) {
                return createMatchEntries(toMatch, false);
            }

        } else if (matchIn instanceof ListNode && !forceMapMatch) {
            return createMatchEntries(toMatch, false);
        }

        return new Vector<Entry>();
    }

    public static Collection<Entry> readMatchEntries(CfgNode matcherConfig) {
        Vector<Entry> matchEntries = new Vector<Entry>();
        matcherConfig.visitChildren((node) -> {
            // Each child supplies the name of an attribute and an optional fixed value; a missing
            // value becomes null, so the source node's own attribute is compared.
            matchEntries.add(new Entry(node.getAttribute("name"),
                    node.getAttribute("value", null)));
        });
        return matchEntries;
    }


    private static boolean matches(CfgNode toMatch, CfgNode matchAgainst,
            Collection<Entry> matchEntries) {
        if (!toMatch.getKey().equals(matchAgainst.getKey())) {
            return false;
        }

        for (Entry entry : matchEntries) {

            // schema related attributes are not compared
            if (entry.getAttribute().equals("xmlns:xsi") || entry.getAttribute().equals("xsi")
                    || entry.getAttribute().equals("xsi:noNamespaceSchemaLocation")
                    || entry.getAttribute().equals("noNamespaceSchemaLocation")) {
                continue;
            }

            // The candidate must carry every compared attribute, or it does not match.
            if (!matchAgainst.hasAttribute(entry.getAttribute())) {
                return false;
            } else if (!entry.getValue(toMatch).equals(matchAgainst.getAttribute(entry.getAttribute()))) {
                return false;
            }
        }
        return true;
    }

    public static boolean matches(CfgNode toMatch, CfgNode matchAgainst) {
        // This public variant always compares all of toMatch's attributes and ignores any merger
        // configuration.
        return (matches(toMatch, matchAgainst, createMatchEntries(toMatch, false)));
    }

    public static Collection<Entry> createMatchEntries(CfgNode node, boolean includeValues) {
        Vector<Entry> matchEntries = new Vector<Entry>();
        Collection<String> attributes = node.getAttributeNames();
        for (String attribute : attributes) {
            // the rid attribute takes no part in matching
            if (!attribute.equals("rid"))
                matchEntries.add(new Entry(attribute, (includeValues) ? node
                        .getAttribute(attribute) : null));
        }
        return matchEntries;
    }

    public static CfgNode getMatch(CfgNode toMatch, CfgNode matchIn) throws CfgException {
        return getMatch(toMatch, matchIn, false);
    }

    public static CfgNode getMatch(CfgNode toMatch, CfgNode matchIn, boolean forceMapMatch)
            throws CfgException {

        if (matchIn instanceof RepositoryNode) {
            String refId = _CfgTools.getRepositoryRefId(toMatch);
            // Repository children are looked up by the ref id as the child key, without comparing
            // attributes.
            return matchIn.hasChild(refId) ? matchIn.getChild(refId) : null;
        } else {
            CfgNode match = null;
            Vector<CfgNode> children = new Vector<CfgNode>(matchIn.getChildren());

            for (int i = 0; i < children.size(); i++) {
                CfgNode child = children.elementAt(i);

                if (matches(toMatch, child, getMatchEntries(toMatch, matchIn, forceMapMatch))) {
                    // A second hit dumps both nodes and throws, so an ambiguous case never picks
                    // one silently. For example, two <item name="a"> children under a list target
                    // both match a source <item name="a">.
                    if (match != null) {
                        matchIn.dump();
                        toMatch.dump();
                        throw new CfgException(matchIn, Translations.get(
                                "configuration.matcher.too_many_matches.exception", toMatch.toString()));
                    } else {
                        match = child;
                    }
                }
            }
            // Null when nothing matches; Follower then appends instead.
            return match;
        }
    }
}
