/*
 * Base for result objects: a priority starting at DEFAULT_PRIORITY plus two untyped value slots.
 */
package app.data.model;

public class ResultBase {

    public static final int DEFAULT_PRIORITY = 10000;

    /**
     * Works out to -10000.
     */
    public static final int LOWEST_PRIORITY = -DEFAULT_PRIORITY;

    public int priority = DEFAULT_PRIORITY;

    public Object primaryValue;

    public Object secondaryValue;

}
