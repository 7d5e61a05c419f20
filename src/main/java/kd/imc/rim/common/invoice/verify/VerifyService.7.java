package kd.imc.rim.common.invoice.verify;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Evaluates one invoice rule condition, chosen by the compare type id.
 */
public class VerifyService {

    /**
     * 判断规则是否成立
     *
     * @param invoiceValue 发票中抽取的对象
     * @param cp           匹配条件
     * @param compareValue 规则中的值（也有可能是发票中抽取的对象）
     * @param invoiceMap   发票字段值，用于字段间比较
     * @return 是否成立
     */
    public static Boolean compare(Object invoiceValue, String cp, Object compareValue, Map<String, Object> invoiceMap) {
        // The operators are tried in order, and the first id that matches cp decides the result.
        if (CompareTypeEnum.EQUAL.getId().equals(cp)) {
            Object value = getFirst(compareValue);
            // Only the value getFirst takes from compareValue is used. A null on either side fails
            // the rule and never raises an error.
            if (null == invoiceValue || null == value) {
                return Boolean.FALSE;
            } else {
                // A list field passes when any of its elements equals the rule value.
                if (invoiceValue instanceof List) {
                    List<Object> list = (List<Object>) invoiceValue;
                    return list.contains(value);
                }
                // A null result means the two values cannot be compared, and that counts as not
                // equal. NOT EQUAL treats it the same way, so incomparable values fail both
                // operators.
                Integer result = comare(invoiceValue, value);
                return (null != result && 0 == result.intValue()) ? true : false;
            }
        } else if (CompareTypeEnum.NOTEQUAL.getId().equals(cp)) {
            Object value = getFirst(compareValue);
            if (null == invoiceValue || null == value) {
                return Boolean.FALSE;
            } else {
                if (invoiceValue instanceof List) {
                    List<Object> list = (List<Object>) invoiceValue;
                    // A list field passes only if the rule value is not among its elements.
                    return !list.contains(value);
                }
                Integer result = comare(invoiceValue, value);
                return (null != result && 0 != result.intValue()) ? true : false;
            }
        } else if (CompareTypeEnum.IN.getId().equals(cp)) {
            if (null == invoiceValue || null == compareValue) {
                return Boolean.FALSE;
            }
            if (compareValue.getClass().isArray()) {
                Object[] array = (Object[]) compareValue;
                for (Object obj : array) {
                    // Only a match returns here. When no element matches, control falls through to
                    // the final return false.
                    if (obj.equals(invoiceValue)) {
                        return Boolean.TRUE;
                    }
                }
            } else if (compareValue instanceof List) {
                List<Object> list = (List<Object>) compareValue;
                if (invoiceValue instanceof List) {
                    List<Object> invoicelist = (List<Object>) invoiceValue;
                    //  只要有一个相等则满足这个规则，不需要全部满足
                    for (Object obj : list) {
                        for (Object obj2 : invoicelist) {
                            if (obj.equals(obj2)) {
                                return Boolean.TRUE;
                            }
                        }
                    }
                } else {
                    return list.contains(invoiceValue);
                }
            } else {
                // A scalar rule value is compared as text, so the number 1 and the string "1"
                // count as equal.
                return invoiceValue.toString().equals(compareValue.toString()) ? true : false;
            }
        } else if (CompareTypeEnum.NOTIN.getId().equals(cp)) {
            if (null == invoiceValue || null == compareValue) {
                // A null on either side fails NOT IN as well; it is not treated as "not
                // contained".
                return Boolean.FALSE;
            }
            if (compareValue.getClass().isArray()) {
                Object[] array = (Object[]) compareValue;
                for (Object obj : array) {
                    if (obj.equals(invoiceValue)) {
                        return Boolean.FALSE;
                    }
                }
                return Boolean.TRUE;
            } else if (compareValue instanceof List) {
                List<Object> list = (List<Object>) compareValue;
                if(invoiceValue instanceof List){
                    List<Object> invoiceList = (List<Object>) invoiceValue;
                    for (Object o : invoiceList) {
                        // The invoice list passes NOT IN as soon as one of its elements is missing
                        // from the rule list; it does not need every element to be absent. For
                        // example, [a, b] against [a] is true. An empty invoice list gives false.
                        if(!list.contains(o)){
                            return true;
                        }
                    }
                    return false;
                }else{
                    return !list.contains(invoiceValue);
                }
            } else {
                return !invoiceValue.toString().equals(compareValue.toString());
            }
        } else if (CompareTypeEnum.BETWEEN.getId().equals(cp)) {
            if (null == invoiceValue || null == compareValue) {
                return Boolean.FALSE;
            }
            Object startValue = null;
            Object endValue = null;
            if (compareValue.getClass().isArray()) {
                Object[] array = (Object[]) compareValue;
                startValue = getCollectionValue(array, 0);
                endValue = getCollectionValue(array, 1);
            } else if (compareValue instanceof List) {
                List<Object> list = (List<Object>) compareValue;
                startValue = getCollectionValue(list, 0);
                endValue = getCollectionValue(list, 1);
            }
            // BETWEEN is inclusive at both ends. When compareValue is neither an array nor a List,
            // both bounds stay null, the bound checks return false, and so does BETWEEN.
            return (compare(invoiceValue, CompareTypeEnum.GREATEROREQUAL.getId(), startValue, invoiceMap) && compare(
                    invoiceValue, CompareTypeEnum.LESSOREQUAL.getId(), endValue, invoiceMap)) ? true : false;
        } else if (CompareTypeEnum.ISNULL.getId().equals(cp)) {
            // An empty string counts as null here. An empty List does not, because its text is
            // "[]".
            return (null == invoiceValue || "".equals(invoiceValue.toString())) ? true : false;
        } else if (CompareTypeEnum.ISNOTNULL.getId().equals(cp)) {
            return (null != invoiceValue && !"".equals(invoiceValue.toString())) ? true : false;
        } else if (CompareTypeEnum.LIKE.getId().equals(cp)) {
            return compareLike(invoiceValue, compareValue).getLeft();
        } else if (CompareTypeEnum.NOTLIKE.getId().equals(cp)) {
            Object value = getFirst(compareValue);
            if (null == invoiceValue || null == value) {
                return Boolean.FALSE;
            } else {
                // Unlike LIKE, NOT LIKE checks only the first rule value and ignores the remaining
                // ones.
                return (invoiceValue.toString().indexOf(value.toString()) > -1) ? false : true;
            }
        } else if (CompareTypeEnum.LEFTLIKE.getId().equals(cp)) {
            Object value = getFirst(compareValue);
            if (null == invoiceValue || null == value) {
                return Boolean.FALSE;
            } else {
                if(invoiceValue instanceof List){
                    List<Object> invoicelist = (List<Object>) invoiceValue;
                    for (Object obj : invoicelist) {
                        if(String.valueOf(obj).startsWith(value.toString())){
                            return Boolean.TRUE;
                        }
                    }
                }
                return invoiceValue.toString().startsWith(value.toString()) ? true : false;
            }
        } else if (CompareTypeEnum.RIGHTLIKE.getId().equals(cp)) {
            Object value = getFirst(compareValue);
            if (null == invoiceValue || null == value) {
                return Boolean.FALSE;
            } else {
                if(invoiceValue instanceof List){
                    List<Object> invoicelist = (List<Object>) invoiceValue;
                    for (Object obj : invoicelist) {
                        if(String.valueOf(obj).endsWith(value.toString())){
                            return Boolean.TRUE;
                        }
                    }
                }
                return invoiceValue.toString().endsWith(value.toString()) ? true : false;
            }
        } else if (CompareTypeEnum.GREATER.getId().equals(cp)) {
            Object value = getFirst(compareValue);
            if (null == invoiceValue || null == value) {
                return Boolean.FALSE;
            } else {
                Integer result = comare(invoiceValue, value);
                return (null != result && result.intValue() > 0) ? true : false;
            }
        } else if (CompareTypeEnum.LESS.getId().equals(cp)) {
            Object value = getFirst(compareValue);
            if (null == invoiceValue || null == value) {
                return Boolean.FALSE;
            } else {
                Integer result = comare(invoiceValue, value);
                return (null != result && result.intValue() < 0) ? true : false;
            }
        } else if (CompareTypeEnum.GREATEROREQUAL.getId().equals(cp)) {
            Object value = getFirst(compareValue);
            if (null == invoiceValue || null == value) {
                return Boolean.FALSE;
            } else {
                Integer result = comare(invoiceValue, value);
                return (null != result && result.intValue() >= 0) ? true : false;
            }
        } else if (CompareTypeEnum.LESSOREQUAL.getId().equals(cp)) {
            Object value = getFirst(compareValue);
            if (null == invoiceValue || null == value) {
                return Boolean.FALSE;
            } else {
                Integer result = comare(invoiceValue, value);
                return (null != result && result.intValue() <= 0) ? true : false;
            }
        } else if (CompareTypeEnum.TODAY.getId().equals(cp)) {
            // Each date operator needs a Date. Any other invoice value falls through to the final
            // return false.
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                return DateUtils.format(new Date()).equals(DateUtils.format(date));
            }
        } else if (CompareTypeEnum.YESTERDAY.getId().equals(cp)) {
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                Date date2 = DateUtils.addDay(new Date(), -1);
                return DateUtils.format(date2).equals(DateUtils.format(date));
            }
        } else if (CompareTypeEnum.THISWEEK.getId().equals(cp)) {
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                Calendar cale = Calendar.getInstance();
                cale.setTime(new Date());
                // DAY_OF_WEEK runs from Sunday = 1, so adding 1 - week moves back to this week's
                // Sunday. For example, Wednesday (4) moves back 3 days. The range is [Sunday, next
                // Sunday).
                int week = cale.get(Calendar.DAY_OF_WEEK);
                cale.add(Calendar.DATE, 1 - week);
                Date start = DateUtils.trunc(cale.getTime());
                cale.add(Calendar.DATE, 7);
                Date end = DateUtils.trunc(cale.getTime());
                return (date.compareTo(start) >= 0 && date.compareTo(end) < 0) ? true : false;
            }
        } else if (CompareTypeEnum.LASTWEEK.getId().equals(cp)) {
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                Calendar cale = Calendar.getInstance();
                cale.setTime(new Date());
                int week = cale.get(Calendar.DAY_OF_WEEK);
                // -6 - week lands on the previous week's Sunday. For example, Wednesday (4) moves
                // back 10 days. The end is exclusive, at this week's Sunday.
                cale.add(Calendar.DATE, -6 - week);
                Date start = DateUtils.trunc(cale.getTime());
                cale.add(Calendar.DATE, 7);
                Date end = DateUtils.trunc(cale.getTime());
                return (date.compareTo(start) >= 0 && date.compareTo(end) < 0) ? true : false;
            }
        } else if (CompareTypeEnum.THISMONTH.getId().equals(cp)) {
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                Date start = DateUtils.getFirstDateOfMonth(new Date());
                Date end = DateUtils.getLastDateOfMonth(start);
                return (date.compareTo(start) >= 0 && date.compareTo(end) <= 0) ? true : false;
            }
        } else if (CompareTypeEnum.LASTMONTH.getId().equals(cp)) {
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                // The first of this month minus one day always falls in the previous month, and
                // its first day is the start. For example, any day in March gives February 1 up to
                // February's last date.
                Date lastDay = DateUtils.getFirstDateOfMonth(new Date());
                Date start = DateUtils.getFirstDateOfMonth(DateUtils.addDay(lastDay, -1));
                Date end = DateUtils.getLastDateOfMonth(start);
                return (date.compareTo(start) >= 0 && date.compareTo(end) <= 0) ? true : false;

            }
        }else if(CompareTypeEnum.LASTTHREEMONTH.getId().equals(cp)){
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                Date end = new Date();
                // A rolling window from now minus three months up to the current instant, time of
                // day included. It does not follow calendar months.
                Date start = DateUtils.addMonth(end, -3);
                return (date.compareTo(start) >= 0 && date.compareTo(end) <= 0) ? true : false;
            }
        } else if (CompareTypeEnum.THISQUARTER.getId().equals(cp) || CompareTypeEnum.LASTQUARTER.getId().equals(cp)
                || CompareTypeEnum.NEXTQUARTER.getId().equals(cp)) {
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                Date quarter = getQuarter();
                if (CompareTypeEnum.THISQUARTER.getId().equals(cp)) {
                    // The end is the first day of the month three months ahead, exclusive, so no
                    // day of the current quarter is cut off.
                    Date next = DateUtils.addMonth(quarter, 3);
                    Date nextQuarter = DateUtils.getFirstDateOfMonth(next);
                    return (date.compareTo(quarter) >= 0 && date.compareTo(nextQuarter) < 0) ? true : false;
                } else if (CompareTypeEnum.NEXTQUARTER.getId().equals(cp)) {
                    Date start = DateUtils.addMonth(quarter, 3);
                    Date end = DateUtils.addMonth(start, 3);
                    return (date.compareTo(start) >= 0 && date.compareTo(end) < 0) ? true : false;
                } else {  //   上季度
                    // The previous quarter is [quarter start minus 3 months, this quarter start).
                    Date start = DateUtils.addMonth(quarter, -3);
                    return (date.compareTo(start) >= 0 && date.compareTo(quarter) < 0) ? true : false;
                }
            }
        } else if (CompareTypeEnum.THISYEAR.getId().equals(cp)) {
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                Date firstDay = DateUtils.getFirstDateOfYear(new Date());
                Date lastDay = DateUtils.getFirstDateOfYear(DateUtils.addYear(firstDay, 1));
                return (date.compareTo(firstDay) >= 0 && date.compareTo(lastDay) < 0) ? true : false;
            }
        } else if (CompareTypeEnum.LASTYEAR.getId().equals(cp)) {
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                Date lastDay = DateUtils.getFirstDateOfYear(new Date());
                Date firstDay = DateUtils.getFirstDateOfYear(DateUtils.addYear(lastDay, -1));
                return (date.compareTo(firstDay) >= 0 && date.compareTo(lastDay) < 0) ? true : false;
            }
        } else if (CompareTypeEnum.TOMORROW.getId().equals(cp)) {
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                // "today" holds the start of tomorrow here, so the range is [tomorrow, the day
                // after).
                Date today = DateUtils.trunc(DateUtils.addDay(new Date(), 1));
                Date tomorrow = DateUtils.addDay(today, 1);
                return (date.compareTo(today) >= 0 && date.compareTo(tomorrow) < 0);
            }
        } else if (CompareTypeEnum.NEXTWEEK.getId().equals(cp)) {
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                Date today = DateUtils.trunc(DateUtils.addDay(new Date(), 1));
                Date tomorrow = DateUtils.addDay(today, 1);
                return (date.compareTo(today) >= 0 && date.compareTo(tomorrow) < 0);
            }
        } else if (CompareTypeEnum.NEXTMONTH.getId().equals(cp)) {
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                Date nextMonth = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), 1));
                Date nextMonth2 = DateUtils.addMonth(nextMonth, 1);
                return (date.compareTo(nextMonth) >= 0 && date.compareTo(nextMonth2) < 0);
            }
        } else if ("26".equals(cp)) {
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                // A rolling window from the current instant to three months later, end exclusive.
                Date today = new Date();
                Date next = DateUtils.addMonth(today, 3);
                return (date.compareTo(today) >= 0 && date.compareTo(next) < 0);
            }
        } else if (CompareTypeEnum.NEXTYEAR.getId().equals(cp)) {
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                Date nextday = DateUtils.addYear(new Date(), 1);
                Date nextYear = DateUtils.getFirstDateOfYear(nextday);
                Date next2Year = DateUtils.getFirstDateOfYear(DateUtils.addYear(nextYear, 1));
                return (date.compareTo(nextYear) >= 0 && date.compareTo(next2Year) < 0);
            }
        } else if (CompareTypeEnum.TODAYBEFORE.getId().equals(cp) || CompareTypeEnum.LESSTHANOREQUALTODAY.getId().equals(cp)) {

            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                // The start of tomorrow is the exclusive limit, so any time on today still counts
                // as "today or before".
                Date today = DateUtils.trunc(DateUtils.addDay(new Date(), 1));
                return (date.compareTo(today) < 0);
            }

        } else if (CompareTypeEnum.TODAYAFTER.getId().equals(cp) || CompareTypeEnum.MORETHANOREQUALTODAY.getId().equals(cp)) {

            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                Date today = DateUtils.trunc(new Date());
                return (date.compareTo(today) >= 0);
            }

        } else if ("newYearMonth".equals(cp)) {
            if (invoiceValue instanceof Date) {
                Date date = (Date) invoiceValue;
                // The year after the invoice date's year, shifted by compareValue months. An
                // invoice dated in year Y with compareValue 3 starts to pass after April 1 of Y+1.
                // The check uses the current time, not a rule value.
                Date firstDay = DateUtils.getFirstDateOfYear(DateUtils.addYear(date, 1));
                int mon = BigDecimalUtil.transDecimal(compareValue).intValue();
                firstDay = DateUtils.addMonth(firstDay, mon);
                return (new Date().compareTo(firstDay) > 0);
            }
        } else if (CompareTypeEnum.FIELDEQUAL.getId().equals(cp)) {
            Object field = getFirst(compareValue);
            // The rule value names another invoice field. Its value is looked up in invoiceMap and
            // compared with the plain operator. invoiceMap must be non-null for these field
            // operators. A null field name returns false.
            if (field != null) {
                Object compareValue2 = invoiceMap.get(field.toString());
                return compare(invoiceValue, CompareTypeEnum.EQUAL.getId(), compareValue2, invoiceMap);
            }
        } else if (CompareTypeEnum.FIELDNOTEQUAL.getId().equals(cp)) {
            Object field = getFirst(compareValue);
            if (field != null) {
                Object compareValue2 = invoiceMap.get(field.toString());
                return compare(invoiceValue, CompareTypeEnum.NOTEQUAL.getId(), compareValue2, invoiceMap);
            }
        } else if (CompareTypeEnum.FIELDGREATER.getId().equals(cp)) {
            Object field = getFirst(compareValue);
            if (field != null) {
                Object compareValue2 = invoiceMap.get(field.toString());
                return compare(invoiceValue, CompareTypeEnum.GREATER.getId(), compareValue2, invoiceMap);
            }
        } else if (CompareTypeEnum.FIELDGREATEROREQUAL.getId().equals(cp)) {
            Object field = getFirst(compareValue);
            if (field != null) {
                Object compareValue2 = invoiceMap.get(field.toString());
                return compare(invoiceValue, CompareTypeEnum.GREATEROREQUAL.getId(), compareValue2, invoiceMap);
            }
        } else if (CompareTypeEnum.CHECKBOXEQUAL.getId().equals(cp)) {
            // The checkbox and combobox operators use the same rules as their plain counterparts.
            return compare(invoiceValue, CompareTypeEnum.EQUAL.getId(), compareValue, invoiceMap);
        } else if (CompareTypeEnum.CHECKBOXNOTEQUAL.getId().equals(cp)) {
            return compare(invoiceValue, CompareTypeEnum.NOTEQUAL.getId(), compareValue, invoiceMap);
        } else if (CompareTypeEnum.CHECKBOXIN.getId().equals(cp)) {
            return compare(invoiceValue, CompareTypeEnum.IN.getId(), compareValue, invoiceMap);
        } else if (CompareTypeEnum.CHECKBOXNOTIN.getId().equals(cp)) {
            return compare(invoiceValue, CompareTypeEnum.NOTIN.getId(), compareValue, invoiceMap);
        } else if (CompareTypeEnum.COMBOBOXISNULL.getId().equals(cp)) {
            return compare(invoiceValue, CompareTypeEnum.ISNULL.getId(), compareValue, invoiceMap);
        } else if (CompareTypeEnum.COMBOBOXISNOTNULL.getId().equals(cp)) {
            return compare(invoiceValue, CompareTypeEnum.ISNOTNULL.getId(), compareValue, invoiceMap);
        }

        // Unknown operators, and operators whose preconditions were not met, end here as false.
        return Boolean.FALSE;
    }

    /**
     * 模糊匹配<br>
     * 如果compareValue是一个数组或者是一个list，返回是否有值包含于invoiceValue中，以及所有匹配到的值（以逗号分隔）；<br>
     * 否则返回invoiceValue是否包含compareValue的第一个值，以及该值
     *
     * @param invoiceValue 字段
     * @param compareValue 值
     * @return pair
     */
    private static Pair<Boolean, String> compareLike(Object invoiceValue, Object compareValue) {
        // Only the null check uses the first value. For an array or List, every element is tested
        // as a substring of the invoice text, and the matches are joined with commas. For example,
        // "ABC123" against [AB, 12, X] gives (true, "AB,12"). A scalar returns itself as the right
        // side even when it does not match.
        Object value = getFirst(compareValue);

        if (null == invoiceValue || null == value) {
            return Pair.of(Boolean.FALSE, "");
        } else {
            if (compareValue.getClass().isArray()) {
                Object[] array = (Object[]) compareValue;
                StringBuilder sb = new StringBuilder();
                for (Object obj : array) {
                    if (invoiceValue.toString().indexOf(obj.toString()) >= 0) {
                        if (sb.length() > 0) {
                            sb.append(',');
                        }
                        sb.append(obj.toString());
                    }
                }
                return Pair.of(sb.length() > 0 ? true : false, sb.toString());
            } else if (compareValue instanceof List) {
                List<Object> list = (List<Object>) compareValue;
                StringBuilder sb = new StringBuilder();
                for (Object obj : list) {
                    if (invoiceValue.toString().indexOf(obj.toString()) >= 0) {
                        if (sb.length() > 0) {
                            sb.append(',');
                        }
                        sb.append(obj.toString());
                    }
                }
                return Pair.of(sb.length() > 0 ? true : false, sb.toString());
            } else {
                return Pair.of(invoiceValue.toString().indexOf(value.toString()) > -1 ? true : false, value.toString());
            }
        }
    }

    /**
     * 获取当前季度
     *
     * @return 当前季度第一天
     */
    private static Date getQuarter() {
        // Returns the first day of the quarter that contains the current date.
        Calendar cale = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so 0..2 is the first quarter. For example, August (7) maps
        // to July (6).
        int month = cale.get(Calendar.MONTH);
        if (month <= 2) {
            cale.set(Calendar.MONTH, 0);
        } else if (month <= 5) {
            cale.set(Calendar.MONTH, 3);
        } else if (month <= 8) {
            cale.set(Calendar.MONTH, 6);
        } else {
            cale.set(Calendar.MONTH, 9);
        }
        return DateUtils.getFirstDateOfMonth(cale.getTime());
    }

}
