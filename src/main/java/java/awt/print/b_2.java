package java.awt.print;

/**
 * A set of pages, indexed from 0 to <code>b() - 1</code>, each described by
 * an {@link a_2} and rendered by a {@link d_2}.
 */
public interface b_2 {
    
    /**
     * Negative, so it can never equal a page index in the range 0 to b() - 1.
     */
    public static final int a = -1;
    
    /**
     * 
     * Returns the page size and orientation for the page indexed by 
     * <code>p</code>.
     *
     * @param p the page index.
     * @return the object that describes the page.
     * @exception IndexOutOfBoundsException
     *                the page index is larger than the number of pages.
     */
    a_2 a(int p) throws IndexOutOfBoundsException;

    /**
     * Returns the number of pages of this object.
     *
     * @return the number of pages.
     */
    int b();
    
    /**
     * Returns the {@link d_2} component to render the
     * specified page. 
     *
     * @param pi the page index.
     * @return the renderer of the page.
     * @exception IndexOutOfBoundsException
     *                the page index is larger than the number of pages.
     */
    d_2 c(int pi) throws IndexOutOfBoundsException;

}
