package GarleLin;

/**
 * Keeps two calendars that always hold the same instant: one in GMT for the UTC getters and one in
 * the system default zone for the local getters. Every setter has to update both, or the two views
 * drift apart.
 */
public class UtcDate implements Cloneable, Comparable<UtcDate>
  {

  /**
   * A local calendar for system timezone
   */
  private java.util.Calendar localCalendar = null;

  /**
   * A UTC calendar
   */
  private java.util.Calendar utcCalendar = null;

  /**
   * Construct a UTC date, set to the current time
   */
  public UtcDate()
    {
    /*
     * Initialize the local calendar, using the system TZ
     */
    this.localCalendar = new java.util.GregorianCalendar(java.util.TimeZone.getDefault());

    /*
     * Initialize the UTC calendar
     */
    this.utcCalendar = new java.util.GregorianCalendar(java.util.TimeZone.getTimeZone("GMT"));
    // The UTC calendar is given the same instant as the local calendar, so both represent one
    // shared moment.
    this.utcCalendar.setTimeInMillis(this.localCalendar.getTimeInMillis());
    }

  /**
   * Obtain the day of this UTC date
   *
   * @return the day in the month
   */
  public int GetDay()
    {
    return this.utcCalendar.get(java.util.Calendar.DAY_OF_MONTH);
    }

  /**
   * Obtain the hour of this UTC date
   *
   * @return the hour, in 24 hour format (0..23)
   */
  public int GetHour()
    {
    return this.utcCalendar.get(java.util.Calendar.HOUR_OF_DAY);
    }

  /**
   * Obtain the day of this local date
   *
   * @return the day in the month
   */
  public int GetLocalDay()
    {
    return this.localCalendar.get(java.util.Calendar.DAY_OF_MONTH);
    }

  /**
   * Obtain the hour of this local date
   *
   * @return the hour, in 24 hour format (0..23)
   */
  public int GetLocalHour()
    {
    return this.localCalendar.get(java.util.Calendar.HOUR_OF_DAY);
    }

  /**
   * Obtain the minute of this local date
   *
   * @return the minute in the hour
   */
  public int GetLocalMinute()
    {
    return this.localCalendar.get(java.util.Calendar.MINUTE);
    }

  /**
   * Obtain the month of this local date
   *
   * @return the month: January is 1, February is 2, etc.
   */
  public int GetLocalMonth()
    {
    // Calendar.MONTH is zero based, so one is added to make January 1; for March, get returns 2
    // and this returns 3.
    return this.localCalendar.get(java.util.Calendar.MONTH) + 1;
    }

  /**
   * Obtain the second of this local date
   *
   * @return the second in the minute
   */
  public int GetLocalSecond()
    {
    return this.localCalendar.get(java.util.Calendar.SECOND);
    }

  /**
   * Obtain the year of this local date
   *
   * @return the year, eg. 2016
   */
  public int GetLocalYear()
    {
    return this.localCalendar.get(java.util.Calendar.YEAR);
    }

  /**
   * Obtain the minute of this UTC date
   *
   * @return the minute in the hour
   */
  public int GetMinute()
    {
    return this.utcCalendar.get(java.util.Calendar.MINUTE);
    }

  /**
   * Obtain the month of this UTC date
   *
   * @return the month: January is 1, February is 2, etc.
   */
  public int GetMonth()
    {
    return this.utcCalendar.get(java.util.Calendar.MONTH) + 1;
    }

  /**
   * Obtain the second of this UTC date
   *
   * @return the second in the minute
   */
  public int GetSecond()
    {
    return this.utcCalendar.get(java.util.Calendar.SECOND);
    }

  /**
   * Obtain the year of this UTC date
   *
   * @return the year, eg. 2016
   */
  public int GetYear()
    {
    return this.utcCalendar.get(java.util.Calendar.YEAR);
    }

  /**
   * Update the UTC date with a new UTC timestamp
   *
   * @param timestamp the UTC timestamp in milliseconds
   */
  public void SetTimeValue(final long timestamp)
    {
    // Both calendars must get the same instant, otherwise the UTC and local getters would describe
    // different moments.
    this.localCalendar.setTimeInMillis(timestamp);
    this.utcCalendar.setTimeInMillis(timestamp);
    }

  /**
   * Add the given time to the time represented by this date
   *
   * @param field the time field, a defined constant from java.util.Calendar
   * @param value the amound of time to be added to the field
   */
  public void add(final int field, final int value)
    {
    // The field is added in UTC and the local calendar takes the same instant, so across a
    // daylight saving change both views stay on one moment.
    this.utcCalendar.add(field, value);
    this.localCalendar.setTimeInMillis(this.utcCalendar.getTimeInMillis());
    }

  /**
   * Determines if time value represented by this date is after the time value
   * represented by the specified date
   *
   * @param other A time value
   *
   * @return <code>true</code> if this date is after the date represented by
   * <code>other</code> argument, <code>false</code> otherwise
   */
  public boolean after(final UtcDate other)
    {
    // Ordering uses only the millisecond timestamp, so time zones do not affect the comparison.
    return this.compareTo(other) > 0;
    }

  /**
   * Determines if time value represented by this date is before the time value
   * represented by the specified date
   *
   * @param other A time value
   *
   * @return <code>true</code> if this date is before the date represented by
   * <code>other</code> argument, <code>false</code> otherwise
   */
  public boolean before(final UtcDate other)
    {
    return this.compareTo(other) < 0;
    }

  /**
   * Return the number of milliseconds represented by this UTC date
   *
   * @return the UTC timestamp in milliseconds
   */
  public long getTime()
    {
    // Only the UTC calendar is read; the epoch milliseconds are the same in any zone while both
    // calendars hold the same instant.
    return this.utcCalendar.getTimeInMillis();
    }

  /**
   * Return a string representation of this local date, according to the style
   * argument
   *
   * @param dateStyle the defined date style, eg.
   * java.text.DateFormat.DEFAULT
   *
   * @return the String representation
   */
  public String toLocalDateString(final int dateStyle)
    {
    // The date format is fixed to the US locale, unlike toLocalDateTimeString and
    // toLocalTimeString, which use the default locale.
    return java.text.DateFormat.getDateInstance(dateStyle, java.util.Locale.US).format(this.localCalendar.getTime());
    }

  /**
   * Return a string representation of this local date, according to the style
   * arguments
   *
   * @param dateStyle the defined date style, eg.
   * java.text.DateFormat.SHORT
   * @param timeStyle the defined time style, eg.
   * java.text.DateFormat.SHORT
   *
   * @return the String representation
   */
  public String toLocalDateTimeString(final int dateStyle, final int timeStyle)
    {
    return java.text.DateFormat.getDateTimeInstance(dateStyle, timeStyle).format(this.localCalendar.getTime());
    }

  /**
   * Return a string representation of this local date and time, according
   * to yyyy/mm/dd hh:mm:ss format. All numeric values are 0-filled, eg.
   * 2017/01/31 02:47:05
   *
   * @return the String representation
   */
  public String toLocalString()
    {
    // The US locale keeps the digits ASCII whatever the default locale is, for example 2017/01/31
    // 02:47:05.
    return String.format(java.util.Locale.US, "%04d/%02d/%02d %02d:%02d:%02d", this.GetLocalYear(), this.GetLocalMonth(), this.GetLocalDay(), this.GetLocalHour(), this.GetLocalMinute(), this.GetLocalSecond());
    }

  /**
   * Return a string representation of this local date, according to the style
   * argument
   *
   * @param timeStyle the defined time style, eg.
   * java.text.DateFormat.DEFAULT
   *
   * @return the String representation
   */
  public String toLocalTimeString(final int timeStyle)
    {
    return java.text.DateFormat.getTimeInstance(timeStyle).format(this.localCalendar.getTime());
    }

  /**
   * Return a string representation of this UTC date and time, according to
   * yyyy/mm/dd hh:mm:ss format. All numeric values are 0-filled, eg. 2017/01/31
   * 02:47:05
   *
   * @return the String representation
   */
  @Override
  public String toString()
    {
    // Same layout as toLocalString but built from the UTC fields.
    return String.format(java.util.Locale.US, "%04d/%02d/%02d %02d:%02d:%02d", this.GetYear(), this.GetMonth(), this.GetDay(), this.GetHour(), this.GetMinute(), this.GetSecond());
    }

  /**
   * The copy goes through the millisecond constructor rather than super.clone, so the clone gets
   * its own calendars and is not aliased to this object.
   */
  @Override
  public UtcDate clone()
    {
    /*
     * Create a new UTC date object initialized with my time
     */
    return new UtcDate(this.getTime());
    }

  /**
   * Compares the epoch milliseconds and returns only -1, 0 or 1. A null other throws
   * NullPointerException.
   */
  @Override
  public int compareTo(final UtcDate other)
    {
    if (other.getTime() == this.getTime())
      {
      return 0;
      }
    else if (other.getTime() < this.getTime())
      {
      return 1;
      }
    else
      {
      return -1;
      }
    }

  /**
   * Construct a UTC date, with the given UTC fields.
   *
   * @param iYear the year, eg. 2016
   * @param iMonth the month, January=1
   * @param iDay the day in the month
   * @param iHour the hour in the day (0...23)
   * @param iMinute the minute in the hour
   * @param iSecond the second in the minute
   */
  public UtcDate(int iYear, int iMonth, int iDay, int iHour, int iMinute, int iSecond)
    {
    /*
     * Initialize the UTC calendar
     */
    this.utcCalendar = new java.util.GregorianCalendar(java.util.TimeZone.getTimeZone("GMT"));
    // The month is converted to Calendar's zero-based form (January 1 becomes 0). Milliseconds are
    // not cleared by set, so they are cleared here and the date falls on a whole second.
    this.utcCalendar.set(iYear, iMonth - 1, iDay, iHour, iMinute, iSecond);
    this.utcCalendar.set(java.util.Calendar.MILLISECOND, 0);

    /*
     * Initialize the local calendar, using the system TZ
     */
    this.localCalendar = new java.util.GregorianCalendar(java.util.TimeZone.getDefault());
    // The local calendar takes its instant from the UTC calendar, so it must be initialised after
    // the UTC fields are set.
    this.localCalendar.setTimeInMillis(this.utcCalendar.getTimeInMillis());
    }

  /**
   * Construct a UTC date, set to the given timestamp
   *
   * @param time the UTC timestamp in milliseconds
   */
  public UtcDate(final long time)
    {
    /*
     * Initialize the UTC calendar
     */
    this.utcCalendar = new java.util.GregorianCalendar(java.util.TimeZone.getTimeZone("GMT"));

    /*
     * Initialize the local calendar, using the system TZ
     */
    this.localCalendar = new java.util.GregorianCalendar(java.util.TimeZone.getDefault());

    //Update the calendars
    this.localCalendar.setTimeInMillis(time);
    this.utcCalendar.setTimeInMillis(time);
    }

  /**
   * Construct a UTC date, set to the timestamp of another object
   *
   * @param other the UTC date to copy
   */
  public UtcDate(final UtcDate other)
    {
    /*
     * Initialize the UTC calendar
     */
    this.utcCalendar = new java.util.GregorianCalendar(java.util.TimeZone.getTimeZone("GMT"));

    /*
     * Initialize the local calendar, using the system TZ
     */
    this.localCalendar = new java.util.GregorianCalendar(java.util.TimeZone.getDefault());

    //Update the calendars
    this.localCalendar.setTimeInMillis(other.getTime());
    this.utcCalendar.setTimeInMillis(other.getTime());
    }
  
  }
