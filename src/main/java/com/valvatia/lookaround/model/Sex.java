/*
 * Sex filter with integer codes MALE 1, FEMALE 0 and ALL -1. valueOf(int) sends unknown codes to
 * ALL, and valueOf(boolean) maps false to MALE and true to FEMALE.
 */
package com.valvatia.lookaround.model;

public enum Sex {
    ALL,
    MALE,
    FEMALE;

    public final int toInt() {
        if (this == MALE) {
            return 1;
        } else if (this == FEMALE) {
            return 0;
        } else {
            return -1;
        }
    }

    public static Sex valueOf(int sex) {
        return (sex == 1 ? MALE : sex == 0 ? FEMALE : ALL);
    }

    public static Sex valueOf(boolean sex) {
        return (sex == false ? MALE : FEMALE);
    }

}
