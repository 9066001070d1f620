package app.detect

/**
 * A null values array is allowed. hashCode counts it as 0.
 */
class NamedValues(val name: String, val values: Array<String>?) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NamedValues) return false
        if (name != other.name) return false
        return values == other.values
    }

    override fun hashCode(): Int {
        // The hash is built from the array's contents, so two instances with equal names and equal
        // elements hash the same.
        return 31 * name.hashCode() + (values?.contentHashCode() ?: 0)
    }

    override fun toString(): String {
        // contentToString renders a null array as "null".
        return decode("EA543688F2CE0865DCF9E238D78B") + name + xorWithKey(hexToBytes("96062F99FBC91921")) + values.contentToString() + ")"
    }
}
