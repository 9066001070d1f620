/*
 * Holds the program's fixed strings, each rebuilt from a hex literal when the class is first
 * initialized. Almost every field goes through StringDecoder.hexToBytes and then
 * StringDecoder.xorWithKey. ATTR_NAME alone is passed as hex straight to StringDecoder.decode. The
 * results form single attribute strings, several string arrays, a table that pairs each name with
 * its allowed values, and a two-entry source list. All of it is decoded in static initializers, so
 * an exception thrown by StringDecoder shows up as an ExceptionInInitializerError on first use of
 * any field, and the class cannot be used after that.
 */
package app.detect;

/**
 * Only static fields, set in declaration order. A field reading another field here sees it already
 * set only if that field is declared above it.
 */
public final class ConfigStrings {

    /**
     * Unlike every other field in this class, this one decodes the hex text directly instead of
     * converting it to bytes first. Its hex matches the eighth NAME_LIST entry, but the two go
     * through different StringDecoder methods, so whether the results are equal depends on
     * StringDecoder.
     */
    public static final String ATTR_NAME = StringDecoder.decode("FE543691F38824");
    /**
     * Uses the same hex input as the ninth NAME_LIST entry, the fourth MIXED_LIST entry and the
     * last SMALL_LIST entry, all decoded through the same hexToBytes and xorWithKey pair.
     */
    public static final String ATTR_VALUE = StringDecoder.xorWithKey(StringDecoder.hexToBytes("CE520FB5C8F4186E95F0EC3B"));
    public static final String ATTR_PREFIX = StringDecoder.xorWithKey(StringDecoder.hexToBytes("DB483D8AF8D5183196E2EA39D6"));
    public static final String ATTR_SUFFIX = StringDecoder.xorWithKey(StringDecoder.hexToBytes("8B136CCDA28E4D29C1"));
    public static final String ATTR_EXTRA = StringDecoder.xorWithKey(StringDecoder.hexToBytes("821F69C9A38D4C2FC6A6B264838E840D00508760"));

    public static final String ATTR_ID = StringDecoder.xorWithKey(StringDecoder.hexToBytes("891769CAA18C4C2CC4A7B365828681"));
    /**
     * Its hex input starts with the same four bytes as ATTR_SUFFIX and differs from there on.
     */
    public static final String ATTR_TAG = StringDecoder.xorWithKey(StringDecoder.hexToBytes("8B136CCDA58D4B29C4A3BA"));
    /**
     * Uses the same hex input as the first entries of MIXED_LIST and SMALL_LIST and the seventh
     * entry of FULL_LIST.
     */
    public static final String ATTR_TYPE = StringDecoder.xorWithKey(StringDecoder.hexToBytes("DD43379DE5D51F"));

    /**
     * ATTR_KIND, ATTR_LABEL and ATTR_GROUP are decoded from inputs of nine, ten and ten bytes
     * respectively. Nothing else in this class reuses those inputs.
     */
    public static final String ATTR_KIND = StringDecoder.xorWithKey(StringDecoder.hexToBytes("CF483D9DF1D5127990"));
    public static final String ATTR_LABEL = StringDecoder.xorWithKey(StringDecoder.hexToBytes("F44921D8C7D01D6591E5"));
    public static final String ATTR_GROUP = StringDecoder.xorWithKey(StringDecoder.hexToBytes("F84A2C9DC4C81D7F9FE4"));

    /**
     * Ten entries. The eighth and ninth reuse the hex inputs of ATTR_NAME and ATTR_VALUE. Four
     * entries start with the same three hex bytes and differ only after them. Entries keep the
     * order written, so any reader that depends on index positions has to change if entries move.
     */
    public static final String[] NAME_LIST = {
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("DD49369FFBD9236F90FC")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("C94232")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("C94232A7EF844A")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("CC443680AF8A0C")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("C94232A7F0D3137B98F2DC25DAD9DF596F1F8D66")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("C94232A7F0D3137B98F2")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D44921")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("FE543691F38824")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("CE520FB5C8F4186E95F0EC3B")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("FB483D81"))
    };

    /**
     * Five entries, each also in FULL_LIST in the same relative order. FULL_LIST adds one entry
     * after the third and two at the end.
     */
    public static final String[] SHORT_LIST = {
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("CF483296F8CB12")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("FD433781FAD308759BF9")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("FB483D81")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D44921")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("EE4F3896E3D51D72A2DA"))
    };

    /**
     * Eight entries. The seventh reuses the hex input of ATTR_TYPE, and the eighth is that same
     * hex followed by four more bytes.
     */
    public static final String[] FULL_LIST = {
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("CF483296F8CB12")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("FD433781FAD308759BF9")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("FB483D81")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("F76F0D")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D44921")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("EE4F3896E3D51D72A2DA")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("DD43379DE5D51F")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("DD43379DE5D51F438CAFB5"))
    };

    /**
     * Nine entries, mostly reusing inputs found elsewhere in this class, including those of
     * ATTR_TYPE, ATTR_VALUE and ATTR_NAME. The seventh entry is the eighth FULL_LIST input with
     * three more bytes appended.
     */
    public static final String[] MIXED_LIST = {
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("DD43379DE5D51F")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("DD43379DE5D51F438CAFB5")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("FB483D81")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("CE520FB5C8F4186E95F0EC3B")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("FE543691F38824")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D44921")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("DD43379DE5D51F438CAFB50A8482")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("CC443680AF8A0C")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("C94232"))
    };

    /**
     * Seven entries whose last three hex inputs match the last three of OTHER_LIST, in the same
     * order. The sixth input is the fifth with its final three bytes removed.
     */
    public static final String[] PAIR_LIST = {
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("C94232")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("DD49369FFBD9236F90FC")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("FE543691F38824")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("FB483D81")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("FB483D8AF8D5183CA7D3C875D0C3D8504447D33F413A26FED2747583")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("FB483D8AF8D5183CA7D3C875D0C3D8504447D33F413A26FED2")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("FF4B2C94F6C8136E"))
    };

    /**
     * Seven entries. The second input is the fourth NAME_LIST input without its last byte, and
     * that shorter form also appears in SMALL_LIST and in several RULE_TABLE value lists.
     */
    public static final String[] OTHER_LIST = {
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("DD49359CF1D50F74")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("CC443680AF8A")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D44921")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("CE520FB5C8C4442A")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("FB483D8AF8D5183CA7D3C875D0C3D8504447D33F413A26FED2747583")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("FB483D8AF8D5183CA7D3C875D0C3D8504447D33F413A26FED2")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("FF4B2C94F6C8136E"))
    };

    /**
     * Four entries, each reusing a hex input already used in the lists above.
     */
    public static final String[] SMALL_LIST = {
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("DD43379DE5D51F")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("CC443680AF8A")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("FB483D81")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("CE520FB5C8F4186E95F0EC3B"))
    };

    /**
     * Eighteen NamedValues pairs of a name and a value array, in three runs. The first six names
     * each get a single value, all six from the same hex input. The next seven get lists of one to
     * five values. The last five get null instead of an empty array. Any code that walks the
     * values must check for null first, because iterating a null array throws
     * NullPointerException.
     */
    public static final NamedValues[] RULE_TABLE = new NamedValues[]{
            new NamedValues(
                    StringDecoder.xorWithKey(
                            StringDecoder.hexToBytes("D348308CB9CF0A7FDAF0E030EDD0C2635D08DB3947752C")
                    ),
                    new String[]{
                            StringDecoder.xorWithKey(StringDecoder.hexToBytes("C8533796FED21B"))
                    }
            ),
            new NamedValues(
                    StringDecoder.xorWithKey(
                            StringDecoder.hexToBytes("D348308CB9CF0A7FDAF3E638C2D3C7595E13D93F54")
                    ),
                    new String[]{
                            StringDecoder.xorWithKey(StringDecoder.hexToBytes("C8533796FED21B"))
                    }
            ),
            new NamedValues(
                    StringDecoder.xorWithKey(
                            StringDecoder.hexToBytes("D348308CB9CF0A7FDAF3F638C2DFC15F5C08D2")
                    ),
                    new String[]{
                            StringDecoder.xorWithKey(StringDecoder.hexToBytes("C8533796FED21B"))
                    }
            ),
            new NamedValues(
                    StringDecoder.xorWithKey(
                            StringDecoder.hexToBytes("D348308CB9CF0A7FDAF3F638C2DADE5B5306C1")
                    ),
                    new String[]{
                            StringDecoder.xorWithKey(StringDecoder.hexToBytes("C8533796FED21B"))
                    }
            ),
            new NamedValues(
                    StringDecoder.xorWithKey(
                            StringDecoder.hexToBytes("D348308CB9CF0A7FDAF3F638C2DADE5B5306C17D567C2D")
                    ),
                    new String[]{
                            StringDecoder.xorWithKey(StringDecoder.hexToBytes("C8533796FED21B"))
                    }
            ),
            new NamedValues(
                    StringDecoder.xorWithKey(
                            StringDecoder.hexToBytes("D348308CB9CF0A7FDAF1EA39D7DBDE52")
                    ),
                    new String[]{
                            StringDecoder.xorWithKey(StringDecoder.hexToBytes("C8533796FED21B"))
                    }
            ),

            new NamedValues(
                    StringDecoder.xorWithKey(
                            StringDecoder.hexToBytes("C849779EF6DF087386EEF730C1C2")
                    ),
                    new String[]{
                            StringDecoder.xorWithKey(StringDecoder.hexToBytes("CE542C9D")),
                            StringDecoder.xorWithKey(StringDecoder.hexToBytes("8B")),
                            StringDecoder.xorWithKey(StringDecoder.hexToBytes("C3"))
                    }
            ),
            new NamedValues(
                    StringDecoder.xorWithKey(
                            StringDecoder.hexToBytes("C8497790F6CE186B95E5E67BC4DFC3484506D90F577F28AF874E")
                    ),
                    new String[]{
                            StringDecoder.xorWithKey(StringDecoder.hexToBytes("CC443680AF8A")),
                            StringDecoder.xorWithKey(StringDecoder.hexToBytes("DD453CA7EF844A"))
                    }
            ),
            new NamedValues(
                    StringDecoder.xorWithKey(
                            StringDecoder.hexToBytes("C8497793F2CE127998B9E23BD6C4DE555405DA3F473436A7964F34D61430")
                    ),
                    new String[]{
                            StringDecoder.xorWithKey(StringDecoder.hexToBytes("CC443680AF8A")),
                            StringDecoder.xorWithKey(StringDecoder.hexToBytes("DD49359CF1D50F74")),
                            StringDecoder.xorWithKey(StringDecoder.hexToBytes("C847379BFFC9")),
                            StringDecoder.xorWithKey(StringDecoder.hexToBytes("DD453CA7EF844A"))
                    }
            ),
            new NamedValues(
                    StringDecoder.xorWithKey(
                            StringDecoder.hexToBytes("C8497790F6CE186B95E5E6")
                    ),
                    new String[]{
                            StringDecoder.xorWithKey(StringDecoder.hexToBytes("DD49359CF1D50F74")),
                            StringDecoder.xorWithKey(StringDecoder.hexToBytes("C847379BFFC9")),
                            StringDecoder.xorWithKey(StringDecoder.hexToBytes("CC443680AF8A"))
                    }
            ),
            new NamedValues(
                    StringDecoder.xorWithKey(
                            StringDecoder.hexToBytes("C8497790F6CE186B95E5E67BD3C3D5555F49C5225A773FB49D")
                    ),
                    new String[]{
                            StringDecoder.xorWithKey(StringDecoder.hexToBytes("DD49359CF1D50F74"))
                    }
            ),
            new NamedValues(
                    StringDecoder.xorWithKey(
                            StringDecoder.hexToBytes("C849779AF8D308329CF6F131C5D7C359")
                    ),
                    new String[]{
                            StringDecoder.xorWithKey(StringDecoder.hexToBytes("CC443680AF8A")),
                            StringDecoder.xorWithKey(StringDecoder.hexToBytes("DD453CA7EF844A")),
                            StringDecoder.xorWithKey(StringDecoder.hexToBytes("DD49359CF1D50F74")),
                            StringDecoder.xorWithKey(StringDecoder.hexToBytes("C847379BFFC9"))
                    }
            ),
            new NamedValues(
                    StringDecoder.xorWithKey(
                            StringDecoder.hexToBytes("C849779AE2D51078DAE7F13AD6C3D248")
                    ),
                    new String[]{
                            StringDecoder.xorWithKey(StringDecoder.hexToBytes("DD49369FFBD9236F90FC")),
                            StringDecoder.xorWithKey(StringDecoder.hexToBytes("FE543691F38804")),
                            StringDecoder.xorWithKey(StringDecoder.hexToBytes("C94232A7EF844A")),
                            StringDecoder.xorWithKey(StringDecoder.hexToBytes("C94232A7F0D3137B98F2")),
                            StringDecoder.xorWithKey(StringDecoder.hexToBytes("CC443680AF8A0C"))
                    }
            ),

            new NamedValues(
                    StringDecoder.xorWithKey(
                            StringDecoder.hexToBytes("D348308CB9CF0A7FDAE1E13ACA8E87114302C12543")
                    ),
                    null
            ),
            new NamedValues(
                    StringDecoder.xorWithKey(
                            StringDecoder.hexToBytes("CB43348DB9CF1A3292F6E830EDD5D0515515D4")
                    ),
                    null
            ),
            new NamedValues(
                    StringDecoder.xorWithKey(
                            StringDecoder.hexToBytes("D348308CB9CF0A7FDAF0EC39D6D0D84F584AD93F54793FB2")
                    ),
                    null
            ),
            new NamedValues(
                    StringDecoder.xorWithKey(
                            StringDecoder.hexToBytes("D348308CB9CF0A7FDAF0EC39D6D0D84F584AC635476F2E")
                    ),
                    null
            ),
            new NamedValues(
                    StringDecoder.xorWithKey(
                            StringDecoder.hexToBytes("D348308CB9CF0A7FDAE6E638C7D2")
                    ),
                    null
            )
    };

    /**
     * Two entries, built in the last initializer of the class, so they are decoded after
     * everything above it when the class loads.
     */
    public static final String[] SOURCE_LIST = new String[]{
            StringDecoder.xorWithKey(
                    StringDecoder.hexToBytes("95553D9BF6CE183383FEED31DDC1C2137214C1035B7B2CA3806D2CDB02309F")
            ),
            StringDecoder.xorWithKey(
                    StringDecoder.hexToBytes("954B378CB8CB157290F8F4269DF4C248630FD422567E18A9884F26C5")
            )
    };
}
