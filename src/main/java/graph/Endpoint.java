package graph;

/**
 * One end of an edge in entries.EntryKey; compared with equals and hashCode.
 */
public interface Endpoint {
}
