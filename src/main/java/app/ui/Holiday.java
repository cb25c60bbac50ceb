/*
 * Immutable record of a holiday entry: a Julian day, a busy value and a title. equals and hashCode
 * agree on all three fields, and toString prints them.
 */
package app.ui;

public final class Holiday
{
    /**
     * ユリウス日。
     */
    public final int julianDay;

    /**
     * 予定の埋まり状態。
     */
    public final int busy;

    /**
     * タイトル
     */
    public final String title;

    public Holiday(int julianDay, int busy, String title)
    {
        this.julianDay = julianDay;
        this.busy = busy;
        this.title = title;
    }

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

        // Requires the exact same class; for this final class that gives the same result as
        // instanceof.
        if (getClass() != object.getClass())
        {
            return false;
        }

        Holiday other = (Holiday) object;

        if (this.busy != other.busy)
        {
            return false;
        }

        if (this.julianDay != other.julianDay)
        {
            return false;
        }

        if (this.title == null)
        {
            if (other.title != null)
            {
                return false;
            }
        }
        else if (!this.title.equals(other.title))
        {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode()
    {
        // Folds busy first, then julianDay, then the title, with null counting as 0. For example,
        // busy 2, julianDay 10 and a null title give 33, then 1033, then 32023.
        int result = 31 + this.busy;
        result = 31 * result + this.julianDay;

        int code = (this.title == null) ? 0 : this.title.hashCode();
        return result * 31 + code;
    }

    @Override
    public final String toString()
    {
        StringBuilder builder = new StringBuilder();

        builder.append("RefillsHoliday [julianDay=");
        builder.append(this.julianDay);
        builder.append(", busy=");
        builder.append(this.busy);
        builder.append(", title=");
        builder.append(this.title);
        builder.append("]");

        return builder.toString();
    }
}
