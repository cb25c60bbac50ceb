/*
 * Value object for one event attendee: a name, an email and three integer codes, all public and
 * mutable. equals and hashCode cover exactly these five fields, so two attendees with the same
 * values match in hash-based collections. clone gives a field-by-field copy, and toString prints
 * every field.
 */
package app.ui;

import java.io.Serializable;

public class Attendee implements Cloneable, Serializable
{
    public String name;
    public String email;
    public int status;
    public int relation;
    public int type;

    public Attendee()
    {
        this.name = null;
        this.email = null;
        this.status = 0;
        this.relation = 0;
        this.type = 0;
    }

    /**
     * Object.clone copies the fields one by one, so the two copies share the same String objects.
     * That sharing is harmless because String is immutable.
     */
    @Override
    public final Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // 通常この分岐に入ることはない
            return null;
        }
    }

    /**
     * Uses instanceof, so an instance of a subclass with the same field values also compares
     * equal. Name and email are compared null-safely, and two nulls count as equal.
     */
    @Override
    public final boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }

        if (object == null)
        {
            return false;
        }

        if (!(object instanceof Attendee))
        {
            return false;
        }
        Attendee other = (Attendee) object;

        if (this.email == null)
        {
            if (other.email != null)
            {
                return false;
            }
        }
        else if (!this.email.equals(other.email))
        {
            return false;
        }

        if (this.name == null)
        {
            if (other.name != null)
            {
                return false;
            }
        }
        else if (!this.name.equals(other.name))
        {
            return false;
        }

        if (this.relation != other.relation)
        {
            return false;
        }

        if (this.status != other.status)
        {
            return false;
        }

        if (this.type != other.type)
        {
            return false;
        }

        return true;
    }

    /**
     * Folds email, name, relation, status and type in that order with multiplier 31, with a null
     * string counting as 0. When every field is null or zero, the result is 31 to the fifth power,
     * 28629151.
     */
    @Override
    public final int hashCode()
    {
        final int offset = 31;

        int result = offset + ((this.email == null) ? 0 : this.email.hashCode());

        result = offset * result + ((this.name == null) ? 0 : this.name.hashCode());
        result = offset * result + this.relation;
        result = offset * result + this.status;
        result = offset * result + this.type;

        return result;
    }

    /**
     * Labels each value with an m-prefixed name that differs from the actual field name.
     */
    @Override
    public final String toString()
    {
        StringBuilder builder = new StringBuilder();

        builder.append("Attendee [mEmail=");
        builder.append(this.email);
        builder.append(", mName=");
        builder.append(this.name);
        builder.append(", mRelation=");
        builder.append(this.relation);
        builder.append(", mStatus=");
        builder.append(this.status);
        builder.append(", mType=");
        builder.append(this.type);
        builder.append("]");

        return builder.toString();
    }

    /**
     * Leaves every field at its Java default, null or 0, which is the same state the no-argument
     * constructor produces.
     */
    public Attendee(int ignored)
    {
    }
}
