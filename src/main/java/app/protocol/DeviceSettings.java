package app.protocol;

/**
 * device settings
 */
public class DeviceSettings {
    /**
     * The explicit zeros here match Java's defaults. The other ints and booleans also start at 0
     * or false.
     */
    private int offset = 0;
    private int volume;
    private int delay;
    private int count = 0;
    private int timeout;
    private int threshold = 0;
    private int interval;
    private int step = 0;
    private int brightness;
    private int limit = 0;
    private int index = 0;
    private boolean ready;
    private boolean muted;
    private boolean lightEnabled;
    private boolean locked;
    private boolean armed;
    private boolean enabled;
    private boolean tamper;
    private boolean alarmOn;
    /**
     * This is the only field that starts non-default, so a fresh instance reports itself as
     * visible until setVisible(false) is called.
     */
    private boolean visible = true;
    private boolean autoLock;
    /**
     * setter
     *
     * @param volume volume
     */
    public void setVolume(int volume) {
        this.volume = volume;
    }

    /**
     * setter
     *
     * @param offset offset
     */
    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * setter
     *
     * @param timeout timeout
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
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
     * @param muted muted
     */
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * setter
     *
     * @param enabled enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * setter
     *
     * @param locked locked
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * setter
     *
     * @param lightEnabled light enabled
     */
    public void setLightEnabled(boolean lightEnabled) {
        this.lightEnabled = lightEnabled;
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
     * @param tamper tamper
     */
    public void setTamper(boolean tamper) {
        this.tamper = tamper;
    }

    /**
     * getter
     *
     * @return delay
     */
    public int getDelay() {
        return delay;
    }

    /**
     * setter
     *
     * @param delay delay
     */
    public void setDelay(int delay) {
        this.delay = delay;
    }

    /**
     * getter
     *
     * @return volume
     */
    public int getVolume() {
        return volume;
    }

    /**
     * getter
     *
     * @return timeout
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * getter
     *
     * @return threshold
     */
    public int getThreshold() {
        return threshold;
    }

    /**
     * setter
     *
     * @param threshold threshold
     */
    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     * getter
     *
     * @return interval
     */
    public int getInterval() {
        return interval;
    }

    /**
     * getter
     *
     * @return step
     */
    public int getStep() {
        return step;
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
     * @return limit
     */
    public int getLimit() {
        return limit;
    }

    /**
     * getter
     *
     * @return count
     */
    public int getCount() {
        return count;
    }

    /**
     * getter
     *
     * @return index
     */
    public int getIndex() {
        return index;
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
     * @return is muted
     */
    public boolean isMuted() {
        return muted;
    }

    /**
     * getter
     *
     * @return is visible
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * getter
     *
     * @return is allow alarm
     */
    public boolean isAlarmOn() {
        return alarmOn;
    }

    /**
     * setter
     *
     * @param alarmOn alarm on
     */
    public void setAlarmOn(boolean alarmOn) {
        this.alarmOn = alarmOn;
    }

    /**
     * getter
     *
     * @return is auto lock
     */
    public boolean isAutoLock() {
        return autoLock;
    }

    /**
     * getter
     *
     * @return is light enabled
     */
    public boolean isLightEnabled() {
        return lightEnabled;
    }

    /**
     * getter
     *
     * @return isLocked
     */
    public boolean isLocked() {
        return locked;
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
     * @return is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * getter
     *
     * @return is tamper
     */
    public boolean isTamper() {
        return tamper;
    }

    /**
     * getter
     *
     * @return offset
     */
    public int getOffset() {
        return offset;
    }

    /**
     * setter
     *
     * @param interval interval
     */
    public void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * setter
     *
     * @param step step
     */
    public void setStep(int step) {
        this.step = step;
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
     * @param limit limit
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * setter
     *
     * @param count count
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * setter
     *
     * @param index index
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * setter
     *
     * @param visible is visible
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * setter
     *
     * @param autoLock is auto lock
     */
    public void setAutoLock(boolean autoLock) {
        this.autoLock = autoLock;
    }
}
