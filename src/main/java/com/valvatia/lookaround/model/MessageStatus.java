/*
 * Delivery state of a message. toInt and valueOf(int) map 0, 1 and 2 both ways, and valueOf turns
 * any other number into NOT_DELIVERED.
 */
package com.valvatia.lookaround.model;

public enum MessageStatus {
    SENDING,
    DELIVERED,
    NOT_DELIVERED;

    public static MessageStatus valueOf(int type) {
        return type == 0 ? SENDING : type == 1 ? DELIVERED : NOT_DELIVERED;
    }

    public int toInt() {
        if (this == SENDING) {
            return 0;
        } else if (this == DELIVERED) {
            return 1;
        } else {
            return 2;
        }
    }
}
