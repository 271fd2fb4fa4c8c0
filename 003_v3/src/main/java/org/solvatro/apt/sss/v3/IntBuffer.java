package org.solvatro.apt.sss.v3;

/** A very simple class to allow a list of integers to be appended to
 *  in some sense efficiently.
 */
public class IntBuffer {

    /** Append an integer to the list of integers.
     */
    public IntBuffer append(int n) {
        // Capacity starts at 8 and doubles, so it is never zero and doubling always grows it.
        if (used >= buffer.length) {
            int[] old = buffer;
            buffer = new int[old.length * 2];
            System.arraycopy(old, 0, buffer, 0, used);
        }
        buffer[used++] = n;
        return this;
    }

    /** Return the array containing all of the buffer elements as an array.
     */
    public int[] toArray() {
        // Returns a fresh array trimmed to the used length. Later appends don't affect it.
        int[] ans = new int[used];
        System.arraycopy(buffer, 0, ans, 0, used);
        return ans;
    }


    private int[] buffer = new int[8];
    private int used = 0;
}
