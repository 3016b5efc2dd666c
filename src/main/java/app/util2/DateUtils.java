/*
 * Static helpers that convert between Date objects and a few fixed string layouts, mainly the
 * 14-digit yyyyMMddHHmmss compact form, do calendar arithmetic, and build readable schedule
 * labels. Parsing goes through parseCompact or parseDate(String, String), which return null on
 * failure, while the yyyyMMdd field extractors return 0 instead. The label builders
 * describeSchedule and formatTimeUntil combine these helpers with Theme string lookups by key.
 * Calendar work follows the default time zone, and the only shared state is the compact formatter
 * used by parseMillis and handed out by getCompactFormatter.
 */
package app.util2;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import config.Theme;

public class DateUtils {

  /**
   * One instance is shared by parseMillis and returned by getCompactFormatter, so a caller that
   * changes its pattern, leniency or time zone changes what parseMillis produces.
   */
  private static SimpleDateFormat compactFormatter = new
      SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);

  /**
   * Split interval into days, hours and minutes; the last element is the total number of seconds.
   */
  public static int[] splitDuration(int totalSeconds) {
    TimeUnit time = TimeUnit.SECONDS;
    int days = (int) time.toDays(totalSeconds);
    // Whole days are subtracted from total hours; for 93784 seconds toDays gives 1 and toHours
    // gives 26, so hours is 2.
    int hours = (int) time.toHours(totalSeconds) - days * 24;

    // Minutes left after whole hours: for 93784 seconds, 1563 total minutes minus 26*60 gives 3,
    // so the result is {1, 2, 3, 93784}.
    int minutes =
        (int)(time.toMinutes(totalSeconds) -
        (time.toHours(totalSeconds) * 60));
    
    int seconds = (int)time.toSeconds(totalSeconds);
    long min = time.toMinutes(totalSeconds);

    return new int[]{days, hours, minutes, totalSeconds};
  }

  /**
   * Extract year from a date in form <yyyyMMdd>
   */
  public static int parseYear(String dateString) {
    // SimpleDateFormat is lenient by default, so an out-of-range field such as month 13 rolls into
    // the next year rather than failing.
    DateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    try {
      Date date = formatter.parse(dateString);
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(date);
      return calendar.get(Calendar.YEAR);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    // Reached only after a ParseException, so 0 means the string did not match yyyyMMdd.
    return 0;
  }

  public static boolean isRealDate(String date) {
    // Besides null and empty input, three fixed yyyyMMdd values are also reported as not real.
    return date != null && !date.isEmpty() && !date.equals("19200101")
        && !date.equals("19600101") && !date.equals("19700101");
  }

  /**
   * Checks if a given date is today
   */
  public static boolean isToday(Date date) {
    if (date == null) {
      return false;
    }
    Date currentDate = new Date();
    // Month comes from Calendar.MONTH and is zero-based on both sides, so the comparison stays
    // consistent.
    int currentDay = getDateField(currentDate, "day");
    int currentMonth = getDateField(currentDate, "month");
    int currentYear = getDateField(currentDate, "year");

    int dateDay = getDateField(date, "day");
    int dateMonth = getDateField(date, "month");
    int dateYear = getDateField(date, "year");

    if (currentYear != dateYear) {
      return false;
    }
    if (currentMonth != dateMonth) {
      return false;
    }
    if (currentDay != dateDay) {
      return false;
    }
    return true;
  }

  /**
   * Checks if the date is tomorrow
   */
  public static boolean isTomorrow(Date date) {
    if (date == null) {
      return false;
    }
    Date currentDate = new Date();
    GregorianCalendar cal = new GregorianCalendar();
    // Calendar.add rolls over month and year, so on 31 December tomorrow becomes 1 January of the
    // next year.
    cal.add(GregorianCalendar.DAY_OF_MONTH, 1);
    Date tomorrow = cal.getTime();
    int currentDay = getDateField(tomorrow, "day");
    int currentMonth = getDateField(tomorrow, "month");
    int currentYear = getDateField(tomorrow, "year");

    int dateDay = getDateField(date, "day");
    int dateMonth = getDateField(date, "month");
    int dateYear = getDateField(date, "year");

    return currentDay == dateDay && currentMonth == dateMonth &&
        currentYear == dateYear;
  }

  /**
   * Checks if the date is yesterday
   */
  public static boolean isYesterday(Date date) {
    if (date == null) {
      return false;
    }
    Date currentDate = new Date();
    GregorianCalendar cal = new GregorianCalendar();
    // Rolling back one day crosses month and year boundaries, so on 1 January the match is 31
    // December of the previous year.
    cal.add(GregorianCalendar.DAY_OF_MONTH, -1);
    Date yesterday = cal.getTime();
    int currentDay = getDateField(yesterday, "day");
    int currentMonth = getDateField(yesterday, "month");
    int currentYear = getDateField(yesterday, "year");

    int dateDay = getDateField(date, "day");
    int dateMonth = getDateField(date, "month");
    int dateYear = getDateField(date, "year");

    return currentDay == dateDay && currentMonth == dateMonth &&
        currentYear == dateYear;
  }

  public static String formatDate(Date date, String pattern) {
    // Uses the default locale, unlike the ENGLISH formatters elsewhere, so month and day names
    // follow the device language.
    SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
    return sdf.format(date);
  }

  public static String format(Date date, String pattern) {
    // Same result as formatDate(Date, String).
    return formatDate(date, pattern);
  }

  public static String formatDate(String date) {
    // Delegates to formatLongDate, so a compact string becomes "dd MMM yyyy" or "" when it cannot
    // be parsed.
    return formatLongDate(date);
  }

  public static String formatRange(Date start, Date end) {
    // Equivalent to describeSchedule with past set to false.
    return describeSchedule(start, end);
  }

  public static String formatRecordingRange(Date start, Date end, boolean past) {
    // The past flag selects the recording-oriented string keys in describeSchedule.
    return describeSchedule(start, end, past);
  }

  /**
   * Return a date string according to the event's start and end
   */
  public static String describeSchedule(Date start, Date end) {
    // Defaults to the non-recording labels.
    return describeSchedule(start, end, false);
  }

  /**
   * Return a date string according to the event's start and end
   */
  public static String describeSchedule(Date start, Date end, boolean past) {
    String format = "";
    Date current = new Date();
    String prefix = "";
    // Null bounds give an empty label instead of failing in the comparisons below.
    if (start == null || end == null) {
      return "";
    }
    long startMillis = toMillis(start);
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(startMillis);
    // With now at 10:00, a 09:00–09:30 event lands here and gets the "recorded_at" or "catchup_at"
    // text followed by the weekday, date and time.
    if (start.before(current) && end.before(current)) {
      prefix = Theme.getString(past ? "recorded_at" : "catchup_at") + " ";
      format = prefix + android.text.format.DateFormat.format("EEE dd.MM 'at' HH:mm", calendar);
    } else if (start.before(current) && end.after(current)) {
      return Theme.getString(past ? "recording_now_small" : "playing_now");
    } else if (start.after(current)) {
      // Tomorrow is checked before today; a start on either day gets only the time, with the
      // prefix chosen by past.
      if (isTomorrow(start)) {
        prefix = past ? Theme.getString("scheduled_at") : Theme.getString("tomorrow_at");
        format = prefix + " " + android.text.format.DateFormat.format("HH:mm a",
            calendar);
      } else if (isToday(start)) {
        prefix = past ? Theme.getString("scheduled_at") : Theme.getString("today_at");
        format = prefix + " " + android.text.format.DateFormat.format("HH:mm a",
            calendar);
      } else {
        // Later days get the full weekday, date and time, with the "scheduled_at" prefix only when
        // past is set.
        if (past) {
          format = Theme.getString("scheduled_at") + " " +
              android.text.format.DateFormat.format("EEE dd.MM 'at' HH:mm", calendar);
        } else {
          format = (String) android.text.format.DateFormat.format("EEE dd.MM 'at' HH:mm", calendar);
        }
      }
    }
    return format;
  }

  public static String formatCompact(Date date) {
    // Produces the same 14-digit layout that parseCompact reads, though it formats with the
    // default locale.
    return formatDate(date, "yyyyMMddHHmmss");
  }

  /**
   * Add number of days and return another date object.
   */
  public static Date addDays(Date date, int days) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    // Calendar.add on DATE moves by calendar days in the default zone, so the wall-clock time is
    // kept across daylight-saving changes.
    cal.add(Calendar.DATE, days);
    // Cloning gives a new object of the same runtime class, so the input date is left unchanged.
    Date result = (Date) date.clone();
    result.setTime(cal.getTimeInMillis());
    return result;
  }

  /**
   * Add number of seconds and return another date object.
   */
  public static Date addSeconds(Date date, int seconds) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    cal.add(Calendar.SECOND, seconds);
    Date result = (Date) date.clone();
    result.setTime(cal.getTimeInMillis());
    return result;
  }

  public static Date parse(String date) {
    // Alias for parseCompact.
    return parseCompact(date);
  }

  public static Date parseDate(String date) {
    // Alias for parseCompact; the two-argument overload parses with a caller-given pattern.
    return parseCompact(date);
  }

  public static Date parseCompact(String date) {
    if (date == null || date.isEmpty()) {
      return null;
    }
    // "20240315143000" parses to 15 March 2024, 14:30:00 in the default time zone.
    DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
    try {
      return formatter.parse(date);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return null;
  }

  public static Long parseMillis(String date) {
    // Stays 0 when parsing fails, so callers cannot tell a failed parse from the epoch.
    Long millis = 0L;
    try {
      millis = compactFormatter.parse(date).getTime();
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return millis;
  }

  /**
   * Formats the part of a duration in seconds below a full hour as mm:ss.
   */
  public static String formatMinutesSeconds(int duration) {
    int minutes;
    int seconds;
    int hours;
    // Whole hours are removed first and then discarded: 3725 seconds leaves 125, giving minutes 2
    // and seconds 5, formatted "02:05".
    hours = (int) (duration / 3600.0);
    duration = (int) (duration - hours * 3600.0);
    minutes = (int) (duration / 60.0);
    seconds = duration - minutes * 60;
    return String.format("%02d:%02d", minutes, seconds);
  }

  /**
   * Sets the date to the specified time of the day.
   */
  public static Date withTime(Date date, int hours, int minutes, int seconds) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    // A lenient Calendar rolls an out-of-range value over, so hours 25 gives 01:00 on the
    // following day.
    calendar.set(Calendar.HOUR_OF_DAY, hours);
    calendar.set(Calendar.MINUTE, minutes);
    calendar.set(Calendar.SECOND, seconds);
    // Zeroing milliseconds lets two results for the same time compare equal.
    calendar.set(Calendar.MILLISECOND, 0);
    Date result = (Date) date.clone();
    result.setTime(calendar.getTimeInMillis());
    return result;
  }

  /**
   * Add number of hours and return another date object.
   */
  public static Date addHours(Date date, int hours) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    cal.add(Calendar.HOUR, hours);
    Date result = (Date) date.clone();
    result.setTime(cal.getTimeInMillis());
    return result;
  }

  /**
   * Add number of minutes and return another date object.
   */
  public static Date addMinutes(Date date, int minutes) {
    // Only this adder passes null through; the others hand null to Calendar.setTime.
    if (date == null) {
      return null;
    }
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    cal.add(Calendar.MINUTE, minutes);
    Date result = (Date) date.clone();
    result.setTime(cal.getTimeInMillis());
    return result;
  }

  /**
   * Add number of months and return another date object.
   */
  public static Date addMonths(Date date, int months) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    // Calendar.add clamps the day, so 31 January plus one month gives the last day of February.
    cal.add(Calendar.MONTH, months);
    Date result = (Date) date.clone();
    result.setTime(cal.getTimeInMillis());
    return result;
  }

  public static String formatLongDate(String string) {
    Date date = parseCompact(string);
    if (date == null) {
      return "";
    }
    // "20240315143000" becomes "15 Mar 2024", with English month abbreviations whatever the device
    // locale.
    SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
    return formatter.format(date);
  }

  public static String formatTimeString(String dateString) {
    Date date = parseCompact(dateString);
    if (date == null) {
      return "";
    }
    // 24-hour output, so "20240315143000" gives "14:30".
    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    return formatter.format(date);
  }

  public static String formatTime(String dateString) {
    return formatTimeString(dateString);
  }

  public static String formatTime(Date date) {
    if (date == null) {
      return "";
    }
    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
    return formatter.format(date);
  }

  public static String formatBirthDate(String birthdate) {
    if (birthdate == null || birthdate.length() == 0) {
      return "";
    }
    // "20240315" becomes "15/03/2024"; a string that cannot be parsed gives "".
    Date date = parseDate(birthdate, "yyyyMMdd");
    if (date == null) {
      return "";
    }
    return formatDate(date, "dd/MM/yyyy");
  }

  public static long millisBetween(Date one, Date two) {
    // Positive when two is later than one; note minutesBetween subtracts in the opposite order.
    return two.getTime() - one.getTime();
  }

  public static Date parseDate(String date, String format) {
    SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.ENGLISH);
    try {
      return formatter.parse(date);
    } catch (ParseException e) {
      // Parse failures are printed and turned into a null result, which callers such as
      // formatBirthDate check for.
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Extract day of month from <yyyyMMdd> date string representation
   */
  public static int parseDayOfMonth(String date) {
    Date aDate;
    DateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    try {
      aDate = formatter.parse(date);
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(aDate);
      // "20240315" gives 15; Calendar.DATE is one-based, unlike the zero-based month from
      // parseMonth.
      return calendar.get(Calendar.DATE);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return 0;
  }

  /**
   * Gets day of month from a Date object
   */
  public static int dayOfMonth(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    return calendar.get(Calendar.DAY_OF_MONTH);
  }

  public static int getDateField(Date date, String part) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    switch (part) {
      case "year":
        return calendar.get(Calendar.YEAR);
      case "month":
        return calendar.get(Calendar.MONTH);
      case "day":
        return calendar.get(Calendar.DAY_OF_MONTH);
      default:
        // Unknown part names fall back to Calendar.DATE, which is the same value as the "day"
        // case.
        return calendar.get(Calendar.DATE);
    }
  }

  public static long toMillis(Date date) {
    if (date == null) {
      // Null maps to 0, so minutesBetween treats a null date as the epoch.
      return 0L;
    }
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return cal.getTimeInMillis();
  }

  /**
   * Returns tomorrow at 00:00
   */
  public static Date tomorrowMidnight() {
    Calendar cal = Calendar.getInstance();
    Date currentDate = new Date();
    cal.setTime(currentDate);
    // Clearing the time fields before adding a day gives local 00:00 of the next calendar day.
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    cal.add(Calendar.DATE, 1);
    Date result = (Date) currentDate.clone();
    result.setTime(cal.getTimeInMillis());
    return result;
  }

  /**
   * Number of minutes between two dates..
   */
  public static int minutesBetween(Date date1, Date date2) {
    long millis = toMillis(date2);
    // date1 minus date2, so a later date1 gives a positive count; integer division truncates
    // toward zero, so 90 seconds gives 1.
    return (int)(((toMillis(date1)
        - millis) / 1000) / 60);
  }

  public static int parseMonth(String date) {
    Date aDate;
    DateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    try {
      aDate = formatter.parse(date);
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(aDate);
      // Calendar.MONTH is zero-based, so "20240315" gives 2 for March.
      return calendar.get(Calendar.MONTH);
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return 0;
  }

  public static int getDayOfYear(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    return calendar.get(Calendar.DAY_OF_YEAR);
  }

  public static int getDaysInYear(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    // 366 in a leap year, otherwise 365.
    return calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
  }

  public static int daysInMonth(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    // The actual length of that date's month, from 28 to 31.
    return calendar.getActualMaximum(calendar.DAY_OF_MONTH);
  }

  public static String formatTimeUntil(String scheduled, Date current) {
    String timeUntil = null;
    // Current minus scheduled, so only a scheduled time in the past gives a positive difference; a
    // future one makes every branch fail and the result is null.
    long diff = millisBetween(parseCompact(scheduled), current);
    long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);
    long diffHours = TimeUnit.MILLISECONDS.toHours(diff);
    long diffDays = TimeUnit.MILLISECONDS.toDays(diff);
    // Only the largest nonzero unit is shown: 2 days 5 hours gives "2" with the "days" text, 90
    // minutes gives "1" with the "hr" text, and under a minute gives null.
    if (diffDays > 0) {
      timeUntil = "$time $unit"
          .replace("$time", String.valueOf(diffDays))
          .replace("$unit", Theme.getString(diffDays == 1 ? "day" : "days"));
    } else if (diffHours > 0) {
      timeUntil = "$time $unit"
          .replace("$time", String.valueOf(diffHours))
          .replace("$unit", Theme.getString(diffHours == 1 ? "hr" : "hrs"));
    } else if (diffMinutes > 0) {
      timeUntil = "$time $unit"
          .replace("$time", String.valueOf(diffMinutes))
          .replace("$unit", diffMinutes < 1 ? "" : (diffMinutes == 1 ? "" : "") + Theme.getString("min"));
    }
    return timeUntil;
  }

  public static SimpleDateFormat getCompactFormatter() {
    return compactFormatter;
  }

    public static String reformatTimeOfDay(String date, String format) {
        SimpleDateFormat currentFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        // Output always uses a dot separator, so parsing "14:30" with pattern "HH:mm" returns
        // "14.30"; failures return null.
        SimpleDateFormat newFormat = new SimpleDateFormat("HH.mm", Locale.ENGLISH);
        String result = null;
        try {
            Date parsedDate = currentFormat.parse(date);
            result = newFormat.format(parsedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }
}
