package java.awt.print;

/**
 * Gives access to the associated {@link g_2} object.
 */
public interface f_2 {
    /**
     * Returns the associated object.
     *
     * @return the associated object
     */
    g_2 a();
}
