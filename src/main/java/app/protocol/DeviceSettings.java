package app.protocol;

/**
 * device settings
 */
public class DeviceSettings {
    /**
     * The explicit zeros here match Java's defaults. The other ints and booleans also start at 0
     * or false.
     */
    private int year = 0;
    private int batteryLevel;
    private int motionLevel;
    private int month = 0;
    private int remoteMode;
    private int day = 0;
    private int dualInterval;
    private int hour = 0;
    private int brightness;
    private int minute = 0;
    private int second = 0;
    private boolean ready;
    private boolean charging;
    private boolean soundEnabled;
    private boolean fingerEnabled;
    private boolean armed;
    private boolean tamperAlarm;
    private boolean dualEnabled;
    private boolean openAlarm;
    /**
     * This is the only field that starts non-default, so a fresh instance reports the door as
     * enabled until setDoorEnabled(false) is called.
     */
    private boolean doorEnabled = true;
    private boolean motionAlarm;
    /**
     * setter
     *
     * @param batteryLevel batteryLevel
     */
    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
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
     * @param remoteMode remoteMode
     */
    public void setRemoteMode(int remoteMode) {
        this.remoteMode = remoteMode;
    }

    /**
     * setter
     *
     * @param ready ready
     */
    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * setter
     *
     * @param charging charging
     */
    public void setCharging(boolean charging) {
        this.charging = charging;
    }

    /**
     * setter
     *
     * @param tamperAlarm tamperAlarm
     */
    public void setTamperAlarm(boolean tamperAlarm) {
        this.tamperAlarm = tamperAlarm;
    }

    /**
     * setter
     *
     * @param fingerEnabled fingerEnabled
     */
    public void setFingerEnabled(boolean fingerEnabled) {
        this.fingerEnabled = fingerEnabled;
    }

    /**
     * setter
     *
     * @param soundEnabled sound enabled
     */
    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    /**
     * setter
     *
     * @param armed are armed
     */
    public void setArmed(boolean armed) {
        this.armed = armed;
    }

    /**
     * setter
     *
     * @param dualEnabled dualEnabled
     */
    public void setDualEnabled(boolean dualEnabled) {
        this.dualEnabled = dualEnabled;
    }

    /**
     * getter
     *
     * @return motionLevel
     */
    public int getMotionLevel() {
        return motionLevel;
    }

    /**
     * setter
     *
     * @param motionLevel motionLevel
     */
    public void setMotionLevel(int motionLevel) {
        this.motionLevel = motionLevel;
    }

    /**
     * getter
     *
     * @return batteryLevel
     */
    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * getter
     *
     * @return remoteMode
     */
    public int getRemoteMode() {
        return remoteMode;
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
     * setter
     *
     * @param day day
     */
    public void setDay(int day) {
        this.day = day;
    }

    /**
     * getter
     *
     * @return dualInterval
     */
    public int getDualInterval() {
        return dualInterval;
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
     * @return brightness
     */
    public int getBrightness() {
        return brightness;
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
     * @return second
     */
    public int getSecond() {
        return second;
    }

    /**
     * getter
     *
     * @return are ready
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * getter
     *
     * @return is charging
     */
    public boolean isCharging() {
        return charging;
    }

    /**
     * getter
     *
     * @return is door enabled
     */
    public boolean isDoorEnabled() {
        return doorEnabled;
    }

    /**
     * getter
     *
     * @return is open alarm
     */
    public boolean isOpenAlarm() {
        return openAlarm;
    }

    /**
     * setter
     *
     * @param openAlarm open alarm
     */
    public void setOpenAlarm(boolean openAlarm) {
        this.openAlarm = openAlarm;
    }

    /**
     * getter
     *
     * @return is motion alarm
     */
    public boolean isMotionAlarm() {
        return motionAlarm;
    }

    /**
     * getter
     *
     * @return is sound enabled
     */
    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * getter
     *
     * @return isFingerEnabled
     */
    public boolean isFingerEnabled() {
        return fingerEnabled;
    }

    /**
     * getter
     *
     * @return is armed
     */
    public boolean isArmed() {
        return armed;
    }

    /**
     * getter
     *
     * @return is tamper alarm
     */
    public boolean isTamperAlarm() {
        return tamperAlarm;
    }

    /**
     * getter
     *
     * @return is dual enabled
     */
    public boolean isDualEnabled() {
        return dualEnabled;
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
     * @param dualInterval dualInterval
     */
    public void setDualInterval(int dualInterval) {
        this.dualInterval = dualInterval;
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
     * @param brightness brightness
     */
    public void setBrightness(int brightness) {
        this.brightness = brightness;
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
     * @param second second
     */
    public void setSecond(int second) {
        this.second = second;
    }

    /**
     * setter
     *
     * @param doorEnabled is door enabled
     */
    public void setDoorEnabled(boolean doorEnabled) {
        this.doorEnabled = doorEnabled;
    }

    /**
     * setter
     *
     * @param motionAlarm is motion alarm
     */
    public void setMotionAlarm(boolean motionAlarm) {
        this.motionAlarm = motionAlarm;
    }
}
