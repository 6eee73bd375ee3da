/*
 * Holds one mutable int state; the no-argument constructor leaves it 0, equal to STATE_IDLE, and
 * any int is accepted, not only the two constants.
 */
package app.data.model;

public class StatusHolder {

    public static final int STATE_IDLE = 0;
    public static final int STATE_ACTIVE = 1;

    public int state;

    public StatusHolder(){}

    public StatusHolder(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }


    public void setState(int state) {
        this.state = state;
    }
}
