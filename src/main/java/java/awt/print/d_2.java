package java.awt.print;

import java.awt.w_2;

/**
 * Used to render a page of data, it returns an int, which may be one the
 * values a or b. 
 *
 */
public interface d_2 {
    
    /**
     * a and b are the only two values the method a is documented to return.
     */
    public static final int a = 1;
    
    public static final int b = 0;

    /**
     * Renders the specified page using the given graphics
     * object and page settings.
     * 
     * @param graphics
     *            the graphics to be used to render the page.
     * @param pageSetup
     *            the object that is describing the page.
     * @param pageIndex
     *            the 0 based index of the page to be printed.
     * @return one of the values a or b.
     * @exception e_2
     *                thrown if the printing operation fails.
     */
    int a(w_2 graphics, a_2 pageSetup, int pageIndex)
            throws e_2;

}
