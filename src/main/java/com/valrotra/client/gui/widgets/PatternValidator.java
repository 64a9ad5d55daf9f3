/*
 * Validates text against a regular expression compiled from the node's "pattern" attribute, so
 * configure must run before validate. A mismatch appends a translated message naming the pattern.
 */
package com.valrotra.client.gui.widgets;

import com.valrotra.tools.configuration.CfgException;
import com.valrotra.tools.configuration.CfgNode;
import com.valrotra.tools.translator.Translations;

import java.util.regex.Pattern;

public class PatternValidator implements IValidator
{
    private Pattern pattern;

    @Override
    public void configure(CfgNode node) throws CfgException
    {
        pattern = Pattern.compile(node.getAttribute("pattern"));
    }

    @Override
    public boolean validate(String text, StringBuffer validationMessageBuffer)
    {
        // matches() needs the whole text to match, so "[0-9]+" rejects "12a".
        if (pattern.matcher(text).matches())
        {
            return true;
        }

        validationMessageBuffer.append(Translations.get("text.patternvalidator.mismatch", pattern.toString()));

        return false;
    }
}
