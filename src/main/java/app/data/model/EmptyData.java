/*
 * A ResultBase adding nothing; only the inherited priority and values apply.
 */
package app.data.model;

public class EmptyData extends ResultBase {

}
