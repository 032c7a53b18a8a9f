package com.melsavo.app.componentes.dialog;

/** How long a Crouton stays on screen. */
public class Configuration {

    final int duration;

    private Configuration(int duration) {
        this.duration = duration;
    }

    public static class Builder {

        /**
         * Used when setDuration is never called.
         */
        private int duration = 3000;

        /** Milliseconds the message is shown. */
        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public Configuration build() {
            return new Configuration(duration);
        }
    }
}
