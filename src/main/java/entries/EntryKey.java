/*
 * Immutable key made of two endpoints, a weight and a flag, for use in hashed collections.
 * Equality and hashing use only the endpoints and the weight, so two keys that differ only in the
 * flag are equal. Any of the three may be null, and null matches only null.
 */
package entries;

import graph.Endpoint;
import graph.Weight;

final class EntryKey {

    private final Endpoint left, right;
    private final Weight rank;
    private final boolean flag;

    EntryKey(Endpoint left, Endpoint right, Weight rank, boolean flag) {
        this.left = left;
        this.right = right;
        this.rank = rank;
        this.flag = flag;
    }

    private static boolean equal(Object o1, Object o2) {
        if (o1 == null) return o2 == null;
        else return o1.equals(o2);
    }

    private static int hashOf(Object o) {
        if (o == null) return 0;
        else return o.hashCode();
    }

    Weight getRank() {
        return rank;
    }

    Endpoint getLeft() {
        return left;
    }

    Endpoint getRight() {
        return right;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EntryKey)) return false;
        EntryKey other = (EntryKey) o;
        if (!equal(left, other.left)) return false;
        if (!equal(right, other.right)) return false;
        if (!equal(rank, other.rank)) return false;
        return true;
    }

    public boolean isRightAbsent() {
        return right == null;
    }

    @Override
    public int hashCode() {
        // XOR is symmetric, so keys with left and right swapped hash the same. They are still not
        // equal, because equals compares the endpoints in order.
        return hashOf(left) ^ hashOf(right) ^ hashOf(rank);
    }

    @Override
    public String toString() {
        return "[ " + left + " , " + right + " : " + (rank == null ? "null" : rank.getValue()) + " ]";
    }

}
