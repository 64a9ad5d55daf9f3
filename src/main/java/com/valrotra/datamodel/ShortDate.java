/*
 * Stores a calendar date as year, 1-based month and day, plus a time string that only toString,
 * equals and hashCode use. It converts to and from LocalDate, and to and from java.util.Date
 * through GregorianCalendar. Values are not checked when set, so invalid dates surface only in the
 * conversions. Ordering uses a numeric key built from the date parts and ignores the time string,
 * so two dates can compare as 0 yet not be equal.
 */
package com.valrotra.datamodel;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Objects;
import java.util.TimeZone;

public class ShortDate implements Serializable, Comparable
{
   private static final long serialVersionUID = -2382288031035593789L;

   private int year;
   /**
    * Month numbered 1 to 12: from adds 1 to the 0-based Calendar month, and getInterpretedDate
    * subtracts it again.
    */
   private int normalizedMonth;
   private int day;

   /**
    * No constructor sets this, so it stays "00:00:00" unless setTimeString changes it;
    * getInterpretedDate and getLocalDateTime ignore it.
    */
   private String timeString = "00:00:00";

   public ShortDate(int year, int normalizedMonth, int day)
   {
      this.year = year;
      this.normalizedMonth = normalizedMonth;
      this.day = day;
   }
   public LocalDate toLocalDate()
   {
      // LocalDate.of throws DateTimeException for out-of-range parts, including the zeros left by
      // the no-argument constructor.
      return LocalDate.of(this.year, normalizedMonth, day);
   }

   public ShortDate()
   {

   }

   public ShortDate(LocalDate date)
   {
      this.year = date.getYear();
      this.normalizedMonth = date.getMonthValue();
      this.day = date.getDayOfMonth();

   }

   public static ShortDate from(Date date) {
      // The no-argument calendar uses the JVM default time zone, so the day read here depends on
      // that zone.
      GregorianCalendar calendar = new GregorianCalendar();
      calendar.setTime(date);
      return new ShortDate(
              calendar.get(GregorianCalendar.YEAR),
              calendar.get(GregorianCalendar.MONTH) + 1,
              calendar.get(GregorianCalendar.DAY_OF_MONTH)
      );
   }

   public Date getInterpretedDate(TimeZone currentTimeZone )
   {
      GregorianCalendar calendar = new GregorianCalendar(currentTimeZone);
      // clear is needed because the new calendar starts at the current time, and set does not
      // reset milliseconds, which would otherwise leak into the result.
      calendar.clear();
      // The calendar is lenient by default, so overflow rolls forward; for example, year 2024,
      // month 1, day 32 becomes 1 February 2024.
      calendar.set(year, normalizedMonth-1, day, 0, 0, 0);
      return calendar.getTime();
   }
   
   public Date getInterpretedDate( TimeZone currentTimeZone,
                                   int hour, int minute, int second )
   {
      GregorianCalendar calendar = new GregorianCalendar( currentTimeZone );
      calendar.clear();
      calendar.set( year, normalizedMonth-1, day, hour, minute, second );
      return calendar.getTime();
   }

   public int getDay()
   {
      return day;
   }

   public void setDay(int day)
   {
      this.day = day;
   }

   public int getMonth() {
      return normalizedMonth;
   }

   public void setMonth(int normalizedMonth) {
      this.normalizedMonth = normalizedMonth;
   }

   public int getYear()
   {
      return year;
   }

   public void setYear(int year)
   {
      this.year = year;
   }

   @Override
   public int compareTo(Object other)
   {
      if(other == null){
         // A null argument ranks as equal instead of throwing.
         return 0;
      }
      if(other instanceof ShortDate){
         ShortDate otherDate = (ShortDate)other;
         return Long.compare(getCompareableValue(), otherDate.getCompareableValue());
      }else{
         // For other types, the two toString texts are compared as strings.
         return this.toString().compareTo(other.toString());
      }
   }

   private long getCompareableValue()
   {
      // Key = day + 31*month + 372*year; for example, 2024-03-05 gives 5 + 93 + 752928 = 753026.
      // Because day is at most 31, valid dates keep calendar order.
      return day+getMonth()*31l+getYear()*31l*12l;
   }

   public String toString()
   {
      // Month and day are padded to two digits, but the year is not; for example, (2024, 3, 5)
      // gives "2024-03-05T00:00:00".
      String monthString = Integer.toString(normalizedMonth);
      if(monthString.length() == 1){
         monthString = "0"+monthString;
      }
      String dayString = Integer.toString(day);
      if(dayString.length() == 1){
         dayString = "0"+dayString;
      }
      return year+"-"+monthString+"-"+dayString+"T"+getTimeString();
   }

   public String getTimeString() {
      return timeString;
   }

   public void setTimeString(String timeString) {
      this.timeString = timeString;
   }

   @Override public boolean equals(Object o)
   {
      if(this == o)
         return true;
      if(o == null || getClass() != o.getClass())
         return false;

      ShortDate shortDate = (ShortDate) o;

      if(year != shortDate.year)
         return false;
      if(normalizedMonth != shortDate.normalizedMonth)
         return false;
      if(day != shortDate.day)
         return false;
      return Objects.equals(timeString, shortDate.timeString);
   }

   @Override public int hashCode()
   {
      int result = year;
      result = 31 * result + normalizedMonth;
      result = 31 * result + day;
      result = 31 * result + (timeString != null ? timeString.hashCode() : 0);
      return result;
   }

   public LocalDateTime getLocalDateTime()
   {
      // Always midnight, whatever the time string holds.
      return LocalDateTime.of(getYear(), getMonth(), getDay(), 0, 0);
   }
   public LocalDate getLocalDate()
   {
      return getLocalDateTime().toLocalDate();
   }
}
