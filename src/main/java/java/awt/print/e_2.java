package java.awt.print;

/**
 * Signals a printing exception.
 */
public class e_2 extends Exception {

    /**
     * Kept fixed so serialized instances stay compatible while the value is unchanged.
     */
    private static final long serialVersionUID = -3757589981158265819L;

    /**
     * Constructs an instance of <code>e_2</code>.
     */
    public e_2() {
        super();
    }

    /**
     * Constructs an instance of <code>e_2</code> specifying the
     * detail message.
     * 
     * @param msg
     *            the detail message.
     */
    public e_2(String msg) {
        super(msg);
    }
}
