package com.samsung.android.sdk.camera.processor;

/**
 * The parameters of a processor, each under its Key.
 */
public abstract class SCameraProcessorParameter {

    public abstract <T> T get(Key<T> key);

    public abstract <T> void set(Key<T> key, T value);

    /**
     * A parameter's name and the type of its value; keys with the same name are the same key.
     */
    public static final class Key<T> {
        private final String name;

        public Key(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key && ((Key<?>) other).name.equals(name);
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
