/*
 * Pairs a name with a parameter that is always held as a non-null Attribute, so hints can travel
 * with results and be found by name through hasHint.
 */
package com.valrotra.datamodel.result;

import com.valrotra.datamodel.Attribute;

import java.io.Serializable;
import java.util.Objects;

public class ProceedHint implements Serializable
{
	private static final long serialVersionUID = 2223434585123456L;

	final String name;
    final Attribute parameter;

	/**
	 * Any object, null included, is wrapped in a new Attribute. Overloading is resolved at compile
	 * time, so an Attribute reaches the other constructor only when its static type is Attribute.
	 */
	public ProceedHint(String name, Object parameter)
	{
		this.name = name;
		this.parameter = new Attribute(parameter);
	}

    public ProceedHint(String name, Attribute parameter)
    {
        this.name = name;
        if(parameter == null)
        {
            parameter = new Attribute(null);
        }
        this.parameter = parameter;
    }

    public String getName()
	{
		return name;
	}

	public Attribute getParameter()
	{
		return parameter;
	}


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProceedHint)) return false;

        ProceedHint that = (ProceedHint) o;

        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        // Parameters compare by their wrapped values rather than by Attribute identity, so two
        // hints built from equal objects with the same name are equal.
        return Objects.equals(this.parameter.getValue(), that.parameter.getValue());

    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        if (parameter != null) {
            result = 31 * result + parameter.hashCode();
        }
        return result;
    }

    @Override
    public String toString() {
        return "ProceedHint{" +
                "name='" + name + '\'' +
                ", parameter=" + parameter +
                '}';
    }
}
