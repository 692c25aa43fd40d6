package app.protocol;

/**
 * device status
 */
public class DeviceStatus {
    /**
     * properties
     */
    private int year;
    /**
     * Every field is 0 until set.
     */
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int weekday;
    private int second;
    private int mode;

    /**
     * getter
     *
     * @return year
     */
    public int getYear() {
        return year;
    }

    /**
     * getter
     *
     * @return day
     */
    public int getDay() {
        return day;
    }

    /**
     * getter
     *
     * @return hour
     */
    public int getHour() {
        return hour;
    }

    /**
     * getter
     *
     * @return month
     */
    public int getMonth() {
        return month;
    }

    /**
     * getter
     *
     * @return minute
     */
    public int getMinute() {
        return minute;
    }

    /**
     * getter
     *
     * @return week day
     */
    public int getWeekday() {
        return weekday;
    }

    /**
     * getter
     *
     * @return second
     */
    public int getSecond() {
        return second;
    }

    /**
     * getter
     *
     * @return mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * setter
     *
     * @param year year
     */
    public void setYear(int year) {
        this.year = year;
    }

    /**
     * setter
     *
     * @param day day
     */
    public void setDay(int day) {
        this.day = day;
    }

    /**
     * setter
     *
     * @param hour hour
     */
    public void setHour(int hour) {
        this.hour = hour;
    }

    /**
     * setter
     *
     * @param month month
     */
    public void setMonth(int month) {
        this.month = month;
    }

    /**
     * setter
     *
     * @param minute minute
     */
    public void setMinute(int minute) {
        this.minute = minute;
    }

    /**
     * setter
     *
     * @param weekday week day
     */
    public void setWeekday(int weekday) {
        this.weekday = weekday;
    }

    /**
     * setter
     *
     * @param second second
     */
    public void setSecond(int second) {
        this.second = second;
    }

    /**
     * setter
     *
     * @param mode mode
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
}
