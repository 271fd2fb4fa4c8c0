package org.solvatro.apt.jrider.v1;

/**
 * Represents an image, with some output in the z-buffer, a (possibly-trivial)
 * part in the colour-buffer and other images (possibly-null) to draw after
 * this one.
 */
public abstract class Face {
    
    /**
     * Constructor for parameters of this face class.
     * @param l the leftermost column with an intercepting line.
     * @param t the highest row with an intercepting line.
     * @param r The one-past-the-right column with an intercepting line.
     * @param b The one-past-the-bottom row with an intercepting line.
     * @param order the drawing order, one of the <tt>ORDER_*</tt> constants.
     * @param dist the distance compared against the z-buffer.
     * @param colour the colour to draw, or -1 to darken instead.
     */
    public Face(int l, int t, int r, int b,
            int order, int dist, byte colour) {
        this.l = l;
        this.t = t;
        this.r = r;
        this.b = b;
        this.order = order;
        this.dist = dist;
        this.colour = colour;

        small = null;
        big = null;
        depth = 1;
    }
    
    /**
     * Merge this face into the supplied face list.  The head of the
     * new list is returned.
     * @param that the pointer to the current list.
     * @return the list with this face inserted into <tt>that</tt>.
     */
    public Face merge(Face that) {
        if (that == null) return this;
        // Heap order is l ascending, then order ascending, then dist descending.
        if (this.l < that.l) return this.merge2(that);
        if (this.l == that.l) {
            if (this.order < that.order) return this.merge2(that);
            if (this.order == that.order && this.dist > that.dist) {
                return this.merge2(that);
            }
        }
        return that.merge2(this);
    }

    public static Face merge(Face f1, Face f2) {
        return f1 == null ? f2 : f1.merge(f2);
    }
    
    /**
     * Detaches the subfaces of this face and returns them merged into
     * one list.  This face is left with no subfaces and a depth of 1.
     * @return a list with the subfaces in it.
     */
    public Face next() {
        // Removes the root by merging its two subtrees.
        Face ans = this.small == null ? this.big : this.small.merge(this.big);
        this.big = null;
        this.small = null;
        this.depth = 1;
        return ans;  
    }

    /**
     * Update a colour and z-buffer using merged faces up to a given column.
     * Assumes the tree is well-formed, and returns a well-formed tree with 
     * nodes up to column <tt>u</tt> merged in.  
     * @param u the upper bound on columns to draw to
     * @param zbuf the z buffer (<tt>int[]</tt>, <tt>length = </tt> page height).
     * @param cbuf the colour buff (<tt>byte[]</tt>), <tt>length =</tt>
     * page height+1).
     * @return the well-formed face tree with the drawn faces absent
     */
    public Face drawAll(int u, int[] zbuf, byte[] cbuf) {
        Face queue = this;
        Face ans = null;
        // Pops every face starting at or before column u. Faces reaching past u are drawn and
        // reinserted starting at u+1; the rest are dropped.
        while (queue != null && queue.l <= u) {
            Face f = queue;
            queue = queue.next();
            
            if (f.r > u) {
                f.draw(u, zbuf, cbuf);
                f.l = u + 1;
                ans = f.merge(ans);
            }
        }
        // Faces starting after u stay queued for later columns.
        if (queue != null) ans = queue.merge(ans);
        return ans;
    }

    public String toString() {
        return "Face[" +
            "l=" + l +
            ", t=" + t +
            ", r=" + r +
            ", b=" + b +
            ", colour=" + colour +
            ", dist=" + dist +
            "]";
    }

    /**
     * Draw the parts of this Face within the current column. Called from
     * {@link #drawAll(int,int[],byte[]) drawAll}.
     */
    protected abstract void draw(int u, int[] zbuf, byte[] cbuf);

    /** draw the rows from <tt>t</tt> up to <tt>b</tt> in the current column,
     * stopping at the first row where the z-buffer is not farther than this face.
     * @param t the first row.
     * @param b the one-past-the-last row.
     * @param zbuf the z-buffer (0 is front, huge values are back)
     * @param cbuf the colour buffer.
     */
    protected void vline(int t, int b, int[] zbuf, byte[] cbuf) {
        // Clip to the buffer height.
        if (t < 0) t = 0;
        if (b > zbuf.length) b = zbuf.length;
        // Only pixels whose z-buffer is farther than dist are touched; colour -1 darkens by
        // clearing the low three bits.
        if (colour != -1) while (t < b && zbuf[t] > dist) cbuf[t++] = colour;
        else while (t < b && zbuf[t] > dist) cbuf[t++] &= ~7;
    }
    
    private Face merge2(Face that) {
        that = that.merge(this.small);
        // The deeper subtree is kept in big so that depth, measured along small, stays short and
        // bounds merge cost.
        if (this.big == null || that.depth > this.big.depth) {
            Face t = this.big;
            this.big = that;
            that = t;
        }
        this.small = that;
        this.depth = this.small == null ? 1 : this.small.depth+1;
        return this;
    }
    
    public static final int ORDER_PAINT = 1;
    public static final int ORDER_SHADOW = 2;
    public static final int ORDER_OBJECT = 3;
    private int l,t,r,b;
    private final int order;
    private final int dist;
    private final byte colour;

    private Face big;
    private Face small;
    private int depth;
}
