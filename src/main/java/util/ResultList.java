package util;

import java.util.ArrayList;

/**
 * A growable list of results, filled page by page.
 */
public class ResultList<E> extends ArrayList<E> {

    public ResultList() {
        super();
    }
}
