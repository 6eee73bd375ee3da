package java.awt.print;

import org.apache.harmony.awt.internal.nls.Messages;

/**
 * Describes the size and orientation of a page.
 */
public class a_2 implements Cloneable {
    /**
     * Portrait orientation. This is the default orientation.
     */
    public static final int d = 1;
    /**
     * Landscape orientation.
     */
    public static final int c = 0;
    /**
     * Reverse landscape orientation.
     */
    public static final int e = 2;

    private int b = d;

    private c_2 a;

    /**
     * Constructs an instance with the default orientation and paper.
     */
    public a_2() {
        a = new c_2();
    }

    /**
     * Returns the {@link c_2} object describing the physical size of
     * this page.
     *
     * @return the paper.
     */
    public c_2 i() {
        return a;
    }

    /**
     * Returns the orientation of this page, that is, one of <code>d, c
     * or e</code>.
     *
     * @return the orientation.
     */
    public int h() {
        return b;
    }

    /**
     * Sets the paper of this page.
     *
     * @param paper
     *            the paper to set.
     */
    public void l(c_2 paper) {
        // Stores the given object itself, so later changes to that paper show through this page.
        this.a = paper;
    }

    /**
     * Sets the orientation of this page.
     *
     * @param i
     *            the orientation to set.
     * @exception IllegalArgumentException
     *                if the orientation is not one of the allowed values.
     */
    public void k(int i) throws IllegalArgumentException {
        // Any other value throws and leaves the current orientation unchanged.
        if (i != d && i != c && i != e) {
            throw new IllegalArgumentException(Messages
                    .getString("awt.5F")); //$NON-NLS-1$
        }
        b = i;
    }

    /**
     * Returns the total height of this page.
     * @return the height.
     */
    public double b() {
        // Both landscape orientations swap the paper's sides, so a default 612 by 792 paper gives
        // a page height of 612.
        if (b == a_2.d) {
            return a.b();
        } else {
            return a.g();
        }
    }

    /**
     * Returns the total width of this page.
     * @return the width.
     */
    public double j() {
        if (b == d) {
            return a.g();
        }
        return a.b();
    }

    /**
     * Returns the height of the imageable area of this page.
     * @return the imageable height.
     */
    public double c() {
        if (b == d) {
            return a.c();
        }
        return a.d();
    }

    /**
     * Returns the width of the imageable area of this page.
     * @return the imageable width.
     */
    public double d() {
        if (b == d) {
            return a.d();
        }
        return a.c();
    }

    /**
     * Returns the x coordinate of the upper left point of the imageable area of
     * the paper.
     *
     * @return the x coordinate of the upper left point of the imageable area of
     *         the paper.
     */
    public double e() {
        double value;
        int i = h();
        switch (i) {
        case d:
            value = a.e();
            break;
        case c:
            // Landscape x is the gap between the imageable area's bottom edge and the paper's
            // bottom edge. With the default paper: 792 - (72 + 648) = 72.
            value = a.b()
                    - (a.f() + a.c());
            break;
        case e:
            value = a.f();
            break;
        // Reached only if b held a value outside d, c and e, which k rejects.
        default:
            value = 0.0;
        }
        return value;
    }

    /**
     * Returns the y coordinate of the upper left point of the imageable area of
     * the paper.
     *
     * @return the y coordinate of the upper left point of the imageable area of
     *         the paper.
     */
    public double f() {
        double value;
        int i = h();
        switch (i) {
        case d:
            value = a.f();
            break;
        case c:
            value = a.e();
            break;
        case e:
            // Reverse landscape y is the gap between the imageable area's right edge and the
            // paper's right edge. With the default paper: 612 - (72 + 468) = 72.
            value = a.g()
                    - (a.e() + a.d());
            break;
        default:
            value = 0.0;
        }
        return value;
    }

    /**
     * Returns the transform matrix from the space of this page description
     * to the default user space, which is defined with the portrait
     * orientation.
     *
     * @return the matrix.
     */
    public double[] g() {
        // Portrait sets only entries 0 and 3. The two landscape cases swap the axes with opposite
        // signs and translate by the paper height (c) or width (e).
        double[] matrix = new double[] { 0, 0, 0, 0, 0, 0 };
        switch (b) {
        case d:
            matrix[0] = 1;
            matrix[3] = 1;
            break;
        case c:
            matrix[1] = -1;
            matrix[2] = 1;
            matrix[5] = a.b();
            break;
        case e:
            matrix[1] = 1;
            matrix[2] = -1;
            matrix[4] = a.g();
            break;
        }
        return matrix;
    }

    /**
     * Returns a copy of this object, including a copy of its paper.
     */
    @Override
    public Object clone() {
        Object clone = null;
        try {
            // super.clone is shallow, so the paper is cloned too and the copies never share it.
            clone = super.clone();
            ((a_2) clone).a = (c_2) a.clone();
        } catch (CloneNotSupportedException ex) {
            // Cannot happen, since this class implements Cloneable. Only in that case would null
            // be returned.
            ex.printStackTrace();
        }
        return clone;
    }
}
