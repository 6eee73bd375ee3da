package java.awt.print;

import java.awt.geom.Rectangle2D;

/**
 * Describes the size of a sheet of paper and its imageable area.
 */
public class c_2 implements Cloneable {
    
    /**
     * Default margin on each side. e is twice d, the margins of two opposite sides together.
     */
    private static final double d = 72.;
    
    private static final double e = 144.;

    private static final double f = 612.;

    private static final double g = 792.;
    
    /*
     *  width and height of the paper
     */
    private double b = f;
    
    private double a = g;
    
    /**
     * The default imageable area is (72, 72, 468, 648), leaving a margin of d on all four sides of
     * the default paper.
     */
    private Rectangle2D.Double c = new Rectangle2D.Double(
            d,d,f - e,
            g - e);

    /**
     * Constructs a paper object of the default size.
     */
    public c_2() {

    }

    /**
     * Returns the height of this paper.
     * 
     * @return the height.
     */
    public double b() {
        return a;
    }

    /**
     * Returns the height of the imageable area of this paper.
     * 
     * @return the height.
     */
    public double c() {
        return c.getHeight();
    }

    /**
     * Clones this paper object.
     * 
     * @return the cloned instance.
     */
    @Override
    public Object clone() {
        Object clone = null;
        try {
            clone = super.clone();
            // the clone gets its own imageable area
            ((c_2) clone).c = new Rectangle2D.Double(c.getX(), c.getY(),
                    c.getWidth(), c.getHeight());
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
        }
        return clone;
    }

    /**
     * Returns the width of the imageable area of this paper.
     * 
     * @return the width.
     */
    public double d() {
        return c.getWidth();
    }

    /**
     * Returns the x coordinate of the upper left point of the
     * imageable area of the paper.
     * 
     * @return the coordinate.
     */
    public double e() {
        return c.getX();
    }

    /**
     * Returns the y coordinate of the upper left point of the
     * imageable area of the paper.
     * 
     * @return the coordinate.
     */
    public double f() {
        return c.getY();
    }

    /**
     * Returns the width of this paper.
     * 
     * @return the width.
     */
    public double g() {
        return b;
    }

    /**
     * Sets the imageable area of the paper.
     * 
     * @param x
     *            the x coordinate of the upper left corner of the area.
     * @param y
     *            the y coordinate of the upper left corner of the area.
     * @param width
     *            the width of the imageable area.
     * @param height
     *            the height of the imageable area.
     */
    public void h(double x, double y, double width,
            double height) {
        // Stored as given, with no check against the paper size. a_2 subtracts these values, so an
        // area outside the paper gives negative offsets.
        c.setRect(x, y, width, height);
    }

    /**
     * Sets the size of this paper.
     * 
     * @param width
     *            the new width.
     * @param height
     *            the new height.
     */
    public void i(double width, double height) {
        // Resizing neither moves nor shrinks the imageable area.
        this.b = width;
        this.a = height;
    }
}
