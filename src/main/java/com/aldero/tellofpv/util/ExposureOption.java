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
        return String.valueOf(name);
    }

    /**
     * One option per label. The values are the label indices (0 for the first label), or, when
     * centered, the steps from the middle label (for labels[] of length 19 the middle one, index
     * 9, is 0, the first is -9 and the last 9).
     */
    @SuppressWarnings("unchecked")
    public static ExposureOption<Integer>[] buildOptions(boolean centered, String[] labels) {
        ExposureOption<Integer>[] options = new ExposureOption[labels.length];
        int offset = centered ? labels.length / 2 : 0;
        for (int i = 0; i < labels.length; i++) {
            options[i] = new ExposureOption<>(labels[i], i - offset);
        }
        return options;
    }
}
