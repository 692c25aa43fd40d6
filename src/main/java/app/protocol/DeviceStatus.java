package app.protocol;

/**
 * device status
 */
public class DeviceStatus {
    /**
     * properties
     */
    private int day;
    /**
     * Every field is 0 until set.
     */
    private int month;
    private int hour;
    private int minute;
    private int eventCode;
    private int userId;
    private int second;
    private int year;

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
     * @return minute
     */
    public int getMinute() {
        return minute;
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
     * @return eventCode
     */
    public int getEventCode() {
        return eventCode;
    }

    /**
     * getter
     *
     * @return user id
     */
    public int getUserId() {
        return userId;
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
     * @return year
     */
    public int getYear() {
        return year;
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
     * @param minute minute
     */
    public void setMinute(int minute) {
        this.minute = minute;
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
     * @param eventCode eventCode
     */
    public void setEventCode(int eventCode) {
        this.eventCode = eventCode;
    }

    /**
     * setter
     *
     * @param userId user id
     */
    public void setUserId(int userId) {
        this.userId = userId;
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
     * @param year year
     */
    public void setYear(int year) {
        this.year = year;
    }
}
