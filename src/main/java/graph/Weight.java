package graph;

/**
 * The weight of an edge in entries.EntryKey.
 */
public interface Weight {

    Object getValue();
}
