/*
 * A ResultBase with a mutable name and an enabled flag that starts true.
 */
package app.data.model;

public class FlaggedData extends ResultBase {

    public boolean enabled = true;

    public String name;

}
