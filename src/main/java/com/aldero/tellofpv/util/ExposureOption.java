package com.aldero.tellofpv.util;

/**
 * One choice of a slider or option list: the name shown to the user and the value it stands for.
 */
public class ExposureOption<T> {
    private final Object name;
    private final T value;

    public ExposureOption(Object name, T value) {
        this.name = name;
        this.value = value;
    }

    public Object getName() {
        return name;
    }

    public T getValue() {
        return value;
    }

    public String getLabel() {
        // String.valueOf gives "null" for a null name instead of throwing.
        return String.valueOf(name);
    }

    /**
     * One option per label; the values are the label indices (0 for the first label).
     */
    @SuppressWarnings("unchecked")
    public static ExposureOption<Integer>[] buildOptions(boolean centered, String[] labels) {
        // Generic arrays cannot be created directly, hence the raw array and the suppressed
        // warning.
        ExposureOption<Integer>[] options = new ExposureOption[labels.length];
        for (int i = 0; i < labels.length; i++) {
            options[i] = new ExposureOption<>(labels[i], i);
        }
        return options;
    }
}
