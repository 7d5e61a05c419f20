/*
 * Converts dates to and from text and does calendar arithmetic in the default time zone. All
 * parsing goes through the private parse method, which is strict and must consume the whole text.
 * A near-miss therefore gives null rather than a partly read date, and a list of candidate
 * patterns can be tried in turn. The month and week helpers build on trunc and
 * getFirstDateOfMonth, and monthIndex turns a date into one comparable month number for the month
 * comparisons.
 */
package kd.imc.rim.common.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Date arithmetic and date text conversion on java.util.Date; the arithmetic goes through
 * commons-lang3's DateUtils. Day, month and year starts are at 00:00:00.000; day and month ends
 * are at 23:59:59 (with 0 ms). Null dates give null.
 */
public class DateUtils {

    public static final String YYYY_MM_DD = "yyyy-MM-dd";

    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";

    private static final Pattern YYYYMM = Pattern.compile("^\\d{4}(0[1-9]|1[0-2])$");

    /**
     * Patterns tried in turn by parseDateValue and getStandardDate. A pattern with a time part comes
     * before its date-only form, so the time is not dropped.
     */
    private static final String[] PARSE_PATTERNS = {YYYY_MM_DD_HH_MM_SS, "yyyy-MM-dd HH:mm", YYYY_MM_DD,
            "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMddHHmmss", "yyyyMMdd", "yyyy年MM月dd日"};

    /**
     * "yyyy-MM-dd"; null gives null.
     */
    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    /**
     * Null gives null.
     */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        // A new formatter is created on each call because SimpleDateFormat keeps mutable state.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd". Text in neither form throws a RuntimeException.
     */
    public static Date stringToDate(String text) {
        // Only text longer than "yyyy-MM-dd" tries the datetime pattern first. "2024-03-15 10:20"
        // fails it and then also fails the date-only pattern, because text remains after the date,
        // so it throws.
        if (text != null && text.trim().length() > YYYY_MM_DD.length()) {
            Date date = parse(text.trim(), YYYY_MM_DD_HH_MM_SS);
            if (date != null) {
                return date;
            }
        }
        return stringToDate(text, YYYY_MM_DD);
    }

    /**
     * Text that does not match the pattern throws a RuntimeException.
     */
    public static Date stringToDate(String text, String pattern) {
        Date date = text == null ? null : parse(text.trim(), pattern);
        if (date == null) {
            throw new IllegalArgumentException("date [" + text + "] does not match " + pattern);
        }
        return date;
    }

    /**
     * A Date is returned as is, a number is taken as epoch milliseconds, and text is tried against
     * the usual date forms. Anything else, or text in no known form, gives null.
     */
    public static Date parseDateValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            // A number is taken as epoch milliseconds, so 0 is the epoch start and seconds-based
            // values give dates in early 1970.
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        for (String pattern : PARSE_PATTERNS) {
            Date date = parse(text, pattern);
            if (date != null) {
                return date;
            }
        }
        return null;
    }

    /**
     * Rewrites a date text from a collection channel as "yyyy-MM-dd", or "yyyy-MM-dd HH:mm:ss" when
     * it carries a time. Empty text, and text in no known form, is returned unchanged.
     */
    public static String getStandardDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return text;
        }
        String value = text.trim();
        for (String pattern : PARSE_PATTERNS) {
            Date date = parse(value, pattern);
            if (date != null) {
                // The output form follows the pattern that matched: "2024年03月15日" gives
                // "2024-03-15", and "20240315102030" gives "2024-03-15 10:20:30".
                return format(date, pattern.contains("HH") ? YYYY_MM_DD_HH_MM_SS : YYYY_MM_DD);
            }
        }
        return text;
    }

    /**
     * True for a six-digit year and month such as "202403".
     */
    public static boolean matchyyyyMM(String text) {
        return text != null && YYYYMM.matcher(text).matches();
    }

    /**
     * The first day of the month named by a tax-period text: its first six digits are read as
     * yyyyMM, so "202403", "2024-03" and "2024-03-15" all give 2024-03-01 00:00. Anything else
     * throws a RuntimeException.
     */
    public static Date toMonthStart(String text) {
        String digits = text == null ? "" : text.replaceAll("[^0-9]", "");
        // The month must be 01 to 12, so "202413" is rejected here. Text with fewer than six
        // digits, including null, is rejected as well.
        if (digits.length() < 6 || !matchyyyyMM(digits.substring(0, 6))) {
            throw new IllegalArgumentException("not a tax period: " + text);
        }
        return stringToDate(digits.substring(0, 6), "yyyyMM");
    }

    public static Date addDay(Date date, int days) {
        // commons-lang3 returns a new Date and leaves the argument unchanged.
        return date == null ? null : org.apache.commons.lang3.time.DateUtils.addDays(date, days);
    }

    public static Date addHour(Date date, int hours) {
        return date == null ? null : org.apache.commons.lang3.time.DateUtils.addHours(date, hours);
    }

    public static Date addMonth(Date date, int months) {
        // Month addition keeps the day where possible and otherwise uses the month's last day: Jan
        // 31 2024 plus one month gives Feb 29 2024.
        return date == null ? null : org.apache.commons.lang3.time.DateUtils.addMonths(date, months);
    }

    public static Date addYear(Date date, int years) {
        return date == null ? null : org.apache.commons.lang3.time.DateUtils.addYears(date, years);
    }

    /**
     * 00:00:00.000 of the same day.
     */
    public static Date trunc(Date date) {
        if (date == null) {
            return null;
        }
        return org.apache.commons.lang3.time.DateUtils.truncate(date, Calendar.DATE);
    }

    public static Date getDayStart(Date date) {
        return trunc(date);
    }

    /**
     * 23:59:59 of the same day.
     */
    public static Date getDayEndTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        // Starting from trunc leaves milliseconds at 0, so the result is 23:59:59.000.
        calendar.setTime(trunc(date));
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return calendar.getTime();
    }

    public static Date getFirstDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(trunc(date));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * The last day of the month at 23:59:59.
     */
    public static Date getLastDateOfMonth(Date date) {
        return getDayEndTime(getLastDateOfMonthZero(date));
    }

    /**
     * The last day of the month at 00:00.
     */
    public static Date getLastDateOfMonthZero(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getFirstDateOfMonth(date));
        // First of the month, plus one month, minus one day: for February 2024 this goes
        // 2024-02-01, then 2024-03-01, then 2024-02-29.
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DATE, -1);
        return calendar.getTime();
    }

    public static Date getFirstDateOfYear(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(trunc(date));
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        return calendar.getTime();
    }

    /**
     * Monday 00:00 of the current week.
     */
    public static Date getFirstDayOfWeek() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(trunc(new Date()));
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, and (d + 5) % 7 counts days back to
        // Monday. Monday 2 gives 0, Saturday 7 gives 5 and Sunday 1 gives 6, whatever the locale's
        // first day of the week.
        int daysFromMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        calendar.add(Calendar.DATE, -daysFromMonday);
        return calendar.getTime();
    }

    /**
     * Sunday 23:59:59 of the current week.
     */
    public static Date getLastDayOfWeek() {
        return getDayEndTime(addDay(getFirstDayOfWeek(), 6));
    }

    /**
     * The first day of the previous month, 00:00.
     */
    public static Date getPrevMonthFirstDate() {
        return addMonth(getFirstDateOfMonth(new Date()), -1);
    }

    /**
     * True when both dates fall in the same month of the same year.
     */
    public static boolean isMonth(Date first, Date second) {
        if (first == null || second == null) {
            return false;
        }
        return monthIndex(first) == monthIndex(second);
    }

    /**
     * True when invoiceDate is not after the end of taxPeriod's month.
     */
    public static boolean isDateBeforeEndOfMonth(Date invoiceDate, Date taxPeriod) {
        if (invoiceDate == null || taxPeriod == null) {
            return false;
        }
        // The end of the month is 23:59:59.000 and the check is inclusive, so any time later in
        // that last second counts as after it.
        return !invoiceDate.after(getLastDateOfMonth(taxPeriod));
    }

    /**
     * True when taxPeriod's month is later than startDate's month.
     */
    public static boolean isOverdue(Date taxPeriod, Date startDate) {
        if (taxPeriod == null || startDate == null) {
            return false;
        }
        // Compares whole months only, so days are ignored: a taxPeriod of March 1 is overdue
        // against a startDate of February 28.
        return monthIndex(taxPeriod) > monthIndex(startDate);
    }

    private static int monthIndex(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // MONTH is 0-based, so March 2024 gives 2024*12 + 2 = 24290. Consecutive months differ by
        // exactly 1, even across a year boundary.
        return calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
    }

    /**
     * Strict parse of the whole text; null when it does not match.
     */
    private static Date parse(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Non-lenient parsing rejects out-of-range fields such as month 13 or February 30 instead
        // of rolling them over.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        // The full-length check rejects text that has extra characters after a valid prefix, which
        // format.parse on its own would accept.
        if (date == null || position.getIndex() != text.length()) {
            return null;
        }
        return date;
    }
}
