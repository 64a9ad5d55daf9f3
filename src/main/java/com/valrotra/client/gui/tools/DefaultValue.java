/*
 * Builds the initial attribute value for an attribute type from its configured default, resolving
 * ${...} placeholders once in the constructor. Each placeholder key goes to deriveValue. That
 * first asks the RuntimeGeneratedValue for a runtime parameter, then handles built-in prefixes,
 * and hands any other key back to the RuntimeGeneratedValue. The initialized flag records whether
 * a real default existed, and getAttributeValue uses it to mark the returned attribute as
 * modified.
 */
package com.valrotra.client.gui.tools;

import com.valrotra.datamodel.Attribute;
import com.valrotra.datamodel.AttributeKey;
import com.valrotra.datamodel.AttributeType;
import com.valrotra.datamodel.ImageAttribute;
import com.valrotra.datamodel.ValidValueObject;
import com.valrotra.tools.StringUtils;
import com.valrotra.tools.configuration.CfgRuntimeException;
import com.valrotra.tools.translator.Translations;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.log4j.Logger;

public class DefaultValue {

    /**
     * Callback that supplies values: getRuntimeParameter is consulted first for every key, and
     * deriveValue is the last resort for keys no built-in rule handles.
     */
    public interface RuntimeGeneratedValue {

        public Object getRuntimeParameter(String key);

        public Object deriveValue(String key);
    }

    private static final Logger log = Logger.getLogger(DefaultValue.class);

    /**
     * True only when the type has a non-empty default other than "unknown".
     */
    private boolean initialized = false;

    private Attribute value = null;

    private final AttributeType type;

    private final RuntimeGeneratedValue info;

    public DefaultValue(RuntimeGeneratedValue info, AttributeType type) {
        this.info = info;
        this.type = type;

        String valueString = type.getDefaultValue().getStringValue();
        // "unknown" in any letter case is treated like an empty default, giving an empty attribute
        // that is not marked initialized.
        if(valueString.equalsIgnoreCase("unknown")) {
            value = new Attribute("");
        } else {
            if(type.getDefaultValue().isEmpty()) {
                value = new Attribute("");
            } else {
                initialized = true;
                value = type.getDefaultValue();

                // Only string defaults are scanned for placeholders; other defaults are kept as
                // given.
                if(type.getDefaultValue().isString()) value = replaceReplacements(valueString);
            }
        }
    }

    /**
     * Resolves the first ${...} and recurses on the tail for later ones, e.g. "Created
     * ${currentDate}" becomes "Created " followed by today's date as dd.MM.yyyy. A string that is
     * exactly one placeholder wraps the derived object directly, so "${integer:5}" yields an
     * attribute holding Integer 5.
     */
    private Attribute replaceReplacements(String key) {
        int startReplacement = key.indexOf("${");
        if(startReplacement >= 0) {
            int closePosition = key.indexOf("}", startReplacement);
            // indexOf returns -1 when no closing brace follows, so the text is rejected with a
            // configuration error.
            if(closePosition <= 0) throw new CfgRuntimeException("Missing closing '}' in string:"+key);
            String replacementkey = key.substring(startReplacement + 2, closePosition);
            String start = key.substring(0, startReplacement );
            String tail = key.substring(closePosition + 1);
            if(start.isEmpty() && tail.isEmpty()) {
                return new Attribute(deriveValue(replacementkey));
            }
            // treat the tail
            return new Attribute(start + deriveValue(replacementkey) + (tail.contains("${") ? replaceReplacements(tail) : tail));
        } else {
            // Without a placeholder, the current value (the type's default attribute when called
            // from the constructor) is returned unchanged.
            return value;
        }
    }

    private Object deriveValue(String key) {
        // A runtime parameter may be registered under the bare key or the wrapped form: key "user"
        // is looked up as "user", then "${user}".
        if(info.getRuntimeParameter(key) != null) {
            return info.getRuntimeParameter(key);
        } else if(info.getRuntimeParameter("${" + key + "}") != null) {
            return info.getRuntimeParameter("${" + key + "}");
        } else if(key.equals("null")) {
            return null;
        } else if(key.equals("currentDate") || key.startsWith("currentDate:")) {
            // Text after "currentDate:" is a translation key whose translation is the date
            // pattern, not the pattern itself.
            String dateFormat = key.startsWith("currentDate:") ? Translations.get(key.substring("currentDate:".length())) : "dd.MM.yyyy";
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(calendar.getTime());
            // Date-typed attributes get the Calendar itself; other types get formatted text.
            if(type.isDate()) {
                return calendar;
            } else {
                SimpleDateFormat dateFormater = new SimpleDateFormat(dateFormat);
                return dateFormater.format(calendar.getTime());
            }
        } else if(key.startsWith("translate:")) {
            return Translations.get(key.substring("translate:".length()));
        } else if(key.startsWith("boolean:")) {
            String bool = key.substring("boolean:".length());
            return Boolean.valueOf(bool);
        } else if(key.startsWith("integer:")) {
            String inte = key.substring("integer:".length());
            // Integer.valueOf and Long.valueOf throw NumberFormatException on non-numeric text,
            // which propagates out of the constructor.
            return Integer.valueOf(inte);
        } else if(key.startsWith("long:")) {
            String inte = key.substring("long:".length());
            return Long.valueOf(inte);
        } else if(key.startsWith("lastValue:")) {
            // The key is returned unchanged as a marker; isRememberLastValue later looks for its
            // prefix.
            return key;
        } else if(key.startsWith("validValue:")) {
            // validValue:internalValue:displayedValue:imagePath
            String[] values = StringUtils.parseString(key.substring("validValue:".length()), ":");
            int length = values.length;
            String internalValue = values[0];
            // Works on a copy of the matching valid value, so the changes below leave the type's
            // own valid values as they are.
            ValidValueObject match = getValidValue(internalValue); 
            if(match == null) {
                log.warn(key + ": '" + internalValue + "' did not match any valid value.");
                return key;
            } else {
                if(length > 1) {
                    match.setDisplayedValue(values[1]);
                }
                if(length > 2) {
                    match.setImage(new ImageAttribute(values[2]));
                }
                // Four or more parts log a warning and return the raw key, discarding the copy.
                if(length > 3) {
                    log.warn(key + ": too many parameters");
                    return key;
                }
                return match;
            }
        }

        return info.deriveValue(key);
    }

    private ValidValueObject getValidValue(String internalValue) {
        ValidValueObject match = null;
        ValidValueObject[] validValues = type.getValidValues();
        // The loop does not stop at a hit, so if several valid values share the internal value,
        // the last one wins.
        for(ValidValueObject validValue: validValues) {
            if(internalValue.equals(validValue.getValue())) {
                match = validValue;
            }
        }
        if(match == null) return null;
        else {
            return new ValidValueObject(match.getDisplayedValue(), match.getValue(), match.getImage());
        }
    }

    private boolean isInitialized() {
        return initialized;
    }

    public Attribute getValue() {
        return value;
    }

    /**
     * Sets the modified flag and key on the same object held in value, so repeated calls update
     * one shared attribute.
     */
    public Attribute getAttributeValue(AttributeKey key) {
        Attribute attibute = getValue();
        attibute.setModified(isInitialized());
        attibute.setKey(key);
        return attibute;
    }

    public boolean isRememberLastValue() {
        // A default like "${lastValue:x}" resolves to the marker text, and this test checks the
        // attribute's string form for that prefix.
        return value != null && value.toString().startsWith("lastValue:");
    }

}
