/*
 * A serializable type with no fields and only a no-argument constructor.
 */
package app.model;

import java.io.Serializable;

public class EmptyRecord implements Serializable {

    public EmptyRecord() {
    }

}
