package com.company.product.utils;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class Utils {

    /**
     * Sleeps for the given time; an interruption ends the sleep early and keeps the thread's interrupted flag.
     */
    public static void sleepPeacefully(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Catching the exception cleared the flag; setting it again lets callers still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * @return the class and message of the throwable and of each of its causes
     */
    public static String getDescription(Throwable t) {
        StringBuilder description = new StringBuilder();
        // Outermost first, so "IOException: a <- EOFException: b" reads from wrapper to cause; a
        // throwable without message gives just its class name.
        for (Throwable item : ExceptionUtils.getThrowableList(t)) {
            if (description.length() > 0) {
                description.append(" <- ");
            }
            description.append(item.getClass().getSimpleName());
            if (item.getMessage() != null) {
                description.append(": ").append(item.getMessage());
            }
        }
        return description.toString();
    }

    /**
     * @return the innermost cause, or the throwable itself when it has none
     */
    public static Throwable getRootCause(Throwable t) {
        Throwable root = ExceptionUtils.getRootCause(t);
        // Falls back to t when the library gives null, so a throwable without cause is its own
        // root.
        return root == null ? t : root;
    }
}
