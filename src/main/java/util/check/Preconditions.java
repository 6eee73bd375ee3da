/*
 * Non-instantiable holder for argument checks; requireNonNull returns its argument or throws
 * NullPointerException with the given message.
 */
package util.check;

public final class Preconditions {
    private Preconditions() {
        throw new AssertionError("No instances.");
    }

    public static <T> T requireNonNull(T reference, String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        } else {
            return reference;
        }
    }
}
