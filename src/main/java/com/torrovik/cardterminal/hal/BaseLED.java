package com.torrovik.cardterminal.hal;

public interface BaseLED {

    void controlLED(int ledIndex, int color);

    void controlLED(LED_TYPE ledType, LED_COLOR ledColor);

    boolean hasLED();

    /** LED types. */
    enum LED_TYPE {
        /** Main LED type. */
        LED_MAIN(0),
        /** CTLS LED type. 1. */
        LED_CTLS_1(1),
        /** CTLS LED type. 2. */
        LED_CTLS_2(2),
        /** CTLS LED type. 3. */
        LED_CTLS_3(3),
        /** CTLS LED type. 4. */
        LED_CTLS_4(4);

        /**
         * Lookups use this stored code, not the ordinal, so reordering the constants does not
         * change how integers map.
         */
        private final int value;

        LED_TYPE(int value) {
            this.value = value;
        }

        /**
         * Find enum value by integer value.
         *
         * @param value integer value
         * @return desired enum
         */
        public static LED_TYPE fromIntValue(int value) {
            // This is a linear search that returns null for an unknown value. For example,
            // fromIntValue(5) is null, so check before use.
            for (LED_TYPE type : LED_TYPE.values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }

        /**
         * Integer value.
         *
         * @return integer value
         */
        public int getValue() {
            return value;
        }
    }

    /** LED colors. */
    enum LED_COLOR {
        /** LED off. */
        LED_OFF(0),
        /** Green LED. */
        LED_GREEN(1),
        /** Red LED. */
        LED_RED(2),
        /** Yellow LED. */
        LED_YELLOW(3),
        /** Blue LED. */
        LED_BLUE(4);

        private final int value;

        LED_COLOR(int value) {
            this.value = value;
        }

        /**
         * Find enum value by integer value.
         *
         * @param value integer value
         * @return desired enum
         */
        public static LED_COLOR fromIntValue(int value) {
            // Returns null when no color matches. For example, fromIntValue(-1) is null.
            for (LED_COLOR color : LED_COLOR.values()) {
                if (color.value == value) {
                    return color;
                }
            }
            return null;
        }

        /**
         * Integer value.
         *
         * @return integer value
         */
        public int getValue() {
            return value;
        }
    }
}
