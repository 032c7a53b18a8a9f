package com.melsavo.app.modelos;

/**
 * Rating prompt from a reply's "rating" block; delay is in milliseconds before the prompt.
 */
public class Rating {

    private int stars;
    private int trigger;
    /**
     * Already in milliseconds and used without scaling, e.g. 3000 waits three seconds.
     */
    private int delay;

    public int getStars() {
        return stars;
    }

    public void setStars(int stars) {
        this.stars = stars;
    }

    public int getTrigger() {
        return trigger;
    }

    public void setTrigger(int trigger) {
        this.trigger = trigger;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }
}
