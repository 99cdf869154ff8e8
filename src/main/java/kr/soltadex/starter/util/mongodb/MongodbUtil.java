package kr.soltadex.starter.util.mongodb;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.apache.commons.lang.StringUtils;

/**
 * MongoDB update building and the reminder recurrence rules.
 * A recurrence is {"type", "cycle" (number of reminders, "0" or missing: no end), "value" ("unit,n" with unit
 * seconds/minutes/hours/day/week/month/year, or "not": once), "start_time" (empty: now), "end_time"
 * (wins over cycle), "order_time"}; times are "yyyy-MM-dd HH:mm:ss".
 */
public class MongodbUtil {
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Update document {"$set": data}; a document whose keys are all update operators ("$...") is kept as it is.
     */
    public static BasicDBObject checkMongoUpdate(JSONObject data) {
        boolean operators = !data.isEmpty() && data.keySet().stream().allMatch(key -> key.startsWith("$"));
        return operators ? new BasicDBObject(data) : new BasicDBObject("$set", data);
    }

    /**
     * Quartz cron firing every n units on the grid through start_time; "not" (or an unknown unit) fires once,
     * at start_time. A week recurs on start_time's weekday; an n too large for its cron field recurs once
     * per enclosing period.
     */
    public static String cron_expression(JSONObject recurrence) {
        LocalDateTime t = parse(recurrence.getString("start_time"));
        int n = amount(recurrence);
        String s = t.getSecond() + " ", m = t.getMinute() + " ", h = t.getHour() + " ";
        String d = t.getDayOfMonth() + " ", mon = t.getMonthValue() + " ";
        switch (unit(recurrence)) {
            case "seconds":
                return grid(t.getSecond(), n, 0, 60) + " * * * * ?";
            case "minutes":
                return s + grid(t.getMinute(), n, 0, 60) + " * * * ?";
            case "hours":
                return s + m + grid(t.getHour(), n, 0, 24) + " * * ?";
            case "day":
                return s + m + h + grid(t.getDayOfMonth(), n, 1, 31) + " * ?";
            case "week":
                return s + m + h + "? * " + (t.getDayOfWeek().getValue() % 7 + 1);
            case "month":
                return s + m + h + d + grid(t.getMonthValue(), n, 1, 12) + " ?";
            case "year":
                return s + m + h + d + mon + "? " + t.getYear() + "/" + n;
            default:
                return s + m + h + d + mon + "? " + t.getYear();
        }
    }

    /**
     * end_time if set; else the time of the cycle-th reminder from start_time, or one interval later for a simple
     * trigger (type "1"), which Quartz fires only before its end (a cron trigger also at it); null when there is
     * no end.
     */
    public static LocalDateTime getEndTime(JSONObject recurrence) {
        String end_time = recurrence.getString("end_time");
        if (StringUtils.isNotBlank(end_time)) {
            return parse(end_time);
        }
        int cycle = recurrence.getIntValue("cycle");
        int intervals = "1".equals(recurrence.getString("type")) ? cycle : cycle - 1;
        return cycle > 0 ? plus(parse(recurrence.getString("start_time")), recurrence, intervals) : null;
    }

    /**
     * First reminder: order_time (or start_time, or now) plus one "value" interval.
     */
    public static LocalDateTime getStartTime(JSONObject recurrence) {
        String base = recurrence.getString("order_time");
        return plus(parse(StringUtils.isNotBlank(base) ? base : recurrence.getString("start_time")), recurrence, 1);
    }

    private static LocalDateTime plus(LocalDateTime time, JSONObject recurrence, long times) {
        ChronoUnit unit;
        switch (unit(recurrence)) {
            case "seconds": unit = ChronoUnit.SECONDS; break;
            case "minutes": unit = ChronoUnit.MINUTES; break;
            case "hours": unit = ChronoUnit.HOURS; break;
            case "day": unit = ChronoUnit.DAYS; break;
            case "week": unit = ChronoUnit.WEEKS; break;
            case "month": unit = ChronoUnit.MONTHS; break;
            case "year": unit = ChronoUnit.YEARS; break;
            default: return time;
        }
        return time.plus(amount(recurrence) * times, unit);
    }

    /** "a/n" with a = value's place on the grid of step n from base; just the value when n covers the range. */
    private static String grid(int value, int n, int base, int range) {
        return n < range ? ((value - base) % n + base) + "/" + n : String.valueOf(value);
    }

    private static String unit(JSONObject recurrence) {
        return StringUtils.defaultString(recurrence.getString("value")).split(",")[0].trim().toLowerCase();
    }

    private static int amount(JSONObject recurrence) {
        String[] value = StringUtils.defaultString(recurrence.getString("value")).split(",");
        return value.length > 1 ? Math.max(1, Integer.parseInt(value[1].trim())) : 1;
    }

    private static LocalDateTime parse(String time) {
        return StringUtils.isBlank(time) ? LocalDateTime.now() : LocalDateTime.parse(time.trim(), FORMAT);
    }
}
