/*
 * Holds shared single strings and string tables, each produced by StringDecoder when the class is
 * first initialized and then kept in public static final fields. The class has no methods, so
 * callers read the fields directly, and each reader decides whether a table is searched, indexed
 * or iterated. If StringDecoder throws during initialization, the first access to Keys fails with
 * ExceptionInInitializerError and later accesses fail with NoClassDefFoundError.
 */
package app.detect;

/**
 * Final with no declared constructor, so Java supplies a public no-argument one; nothing in the
 * class depends on an instance.
 */
public final class Keys {

    /**
     * Built by StringDecoder.decode directly from the hex text, while every other field here
     * passes hexToBytes output to xorWithKey.
     */
    public static final String k0 = StringDecoder.decode("C9523688E7D918");
    public static final String k1 = StringDecoder.xorWithKey(StringDecoder.hexToBytes("D8532A81F5D304"));
    public static final String k2 = StringDecoder.xorWithKey(StringDecoder.hexToBytes("95432D9BB8CF197F81E5EA21CB99DE485104D022476970BC8D5B"));
    public static final String k3 = StringDecoder.xorWithKey(StringDecoder.hexToBytes("C953299DE5CF09"));
    public static final String k4 = StringDecoder.xorWithKey(StringDecoder.hexToBytes("C953299DE5C90F7986"));
    public static final String k5 = StringDecoder.xorWithKey(StringDecoder.hexToBytes("D7473E91E4D7"));
    /**
     * Three elements, in the order of this initializer, so code that indexes by position depends
     * on it. The third element is built by the same call from the same hex literal as k5.
     */
    public static final String[] kN = {
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("C953")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("C9533D97")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D7473E91E4D7")),
    };


    /**
     * Three elements. Each array field is a final reference to a shared, mutable array, so writing
     * an element changes it for every reader in the process.
     */
    public static final String[] ksh = {
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("9555208BE3D911338CF5EA3B9DC1D955530F")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("9555208BE3D9113396FEED7AC5DED85F58")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("CD4E309BFF")),

    };

    /**
     * Six elements, each decoded once at class initialization. An element that fails to decode
     * stops the whole class from initializing, not just this array.
     */
    public static final String[] ksl = {
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("9555208BE3D9113395E7F37AE1C3C1594212C63541343FB68F")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("9555208BE3D9113391E3E07ADBD8D8481E039A690A492BB6815910E222348888D548")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("95423C8EB8DF1371DAFCEC20C1DED8575412C12452342DB3944E31C215309FCBDE473C95F8D253")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("9555208BE3D911338CF5EA3B9DD2D0595D08DB2346")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("9555208BE3D9113381E4F17AC5D39C525502D17D417531B2CB58369A04348E8ECF56")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("9555208BE3D911338CF5EA3B9DDBC4")),

    };
    /**
     * Sixteen elements, kept in the order written here.
     */
    public static final String[] entries = {
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("9542388CF693107397F6EF7A")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("9542388CF693107397F6EF7AD0DFDF13")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("9542388CF693107397F6EF7ACAD4D8521F")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("95553B91F993")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("95552CD7F5D51233")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("95552CD7E4C91873DB")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("9555208BE3D9113396FEED7A")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("9555208BE3D9113396FEED7A9CD3C9481F")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("9555208BE3D9113396FEED7AD4D7D8504306D3351C")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("9555208BE3D9113387F3AC2DD0DFDF13")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("9555208BE3D9113381E4F17AC5D39C525502D17D417531B2CB")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("9555208BE3D911338CF5EA3B9D")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("9545389BFFD953")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("9542388CF693")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("95423C8EB8")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("9555208BE3D91133")),
    };
    /**
     * Twelve elements of varying length; the last literal has two hex digits, the shortest in this
     * class, so readers cannot assume a minimum length.
     */
    public static final String[] ks = {
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("9542388CF6")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("9555208BE3D911")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("9555208BE3D9113396FEED")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("9555208BE3D9113387F5EA3B")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("9555208BE3D911338CF5EA3B")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("95503C96F3D30E3396FEED")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("95553B91F9")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("95432D9B")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("9555208B")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("95562B97F4")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("95423C8E")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("95")),
    };

    /**
     * Fifty-two elements, the largest table here. All of them are decoded eagerly when Keys
     * initializes, even if a caller only needs k0, because Java initializes every static field of
     * a class together.
     */
    public static final String[] records = {
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("DF53779BFFDD157292FEF1309CC5C44C5515C625")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("E953299DE5C90F7986B9E225D9")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("F14F379FF8EE137380B9E225D9")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("F14F379FE5D31368DAF6F33E")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("CE492E9DFBCE137380B9E225D9")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6FCD5127B9BF6F3259CC4DE5344")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6FCD5127B86F8EC219CDDD8525712C63541")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6F0D913749BE3AD21DDC1D4504208DA24")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6E5D3136884FBF6269CDDD85257")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6E4D5187DDAF9E622D9DFDF5B4208DA245A742DB285472FD214308C96C3")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6FFD9047D99F8E17BDAD9C6485F15DA3F47")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6F3D90A7597F2F13ADDC29F575909D223527632A2815D2AD4037B8980CC4F3A9DE5D313689FFEED32")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6E4DF123286F8EC21D3D8D54E5F10DC245B752BB29448")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6E0C6197986F8EC21ED82830B095686611D7B2EAD")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6EDD4156D81E7E87BC0D9DE481E00D93F517B32")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6F6D0196C9CEDE23CDC98D74E510AD4225C752A")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6E4D31A6890EFAD27DDD9C559540FDC3456")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6F3D90A7D90E1E23BD1D39F4E5F08C1335F753FAD")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6F3D90A7D90E1E23BD1D39F4E5F08C1335F753FAD944736C4")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("DE43778AF8DE0A3295F9E727DDDFD5124817DA23567E70AF8A5837D60A398897")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6E4DD096E9DFCAD26C7D4C2484206C135")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6EDDD1F7487E7EC3BD598C5595D17C73F5C6E2CA3894435D20C37")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6F6D10C749BE5E2269CDED858550ACC225C752A")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6F6D10C749BE5E2269CDED858550ACC225C752AA7804D31D203")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6F1D30E718DFFEE7BDADFD5594208DA2463683BAB8D5E2E")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6F1D30E718DFFEE7BDADFD5594208DA24")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6F9D30F7481F1EC209CD7DF584208DC341D692B")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6F9D30F7481F1EC209CD7DF584208DC341D692BE881472AC303")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6FCD3096F9CFEE831C7C2C55D1E14C02056682BB58159")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6E3D4156E90E7E227C6CF9F4F4517D02246693BB4")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6EED910709BE0E6269CC5C4")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6E3D30C769BFFED22C798DC5D570EC63B")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6FCD3096F9CFEE831C7C2C55D1E15DA3D5E7B30A7834E31")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6FCD3096F9CFEE831C7C2C55D1E15DA3D5E7B30A7834E31990A3C8E80D4553C")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6F3D511739AE1EA31D7D99F504504DE29437B2AA58C4E31")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6F4D4197084E2F07BDED7D2574917D4245072")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6E5DD117886F8EA319CD7C14C4112D42252742AAF8A4E")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6F6D2186E9BFEE77BC4D3DF585909D27E517332AA8D4524992F3BAC95CA643094FBD5127BA7F2F123DBD5D4127328FC1E")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6F4D4197084E2F07BDEC3D2574917D42450723BB4")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6E5DD117886F8EA319CD7C14C4112D42252742AAF8A4E33C509")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6F6D2186E9BFEE77BC1C3C1594212C63541")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D349779FFEC8146996B9F523D084810A0049D83154732DAD")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D349779FFEC8146996B9F523D084810A0049D83154732DADCA472AC303")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D5543ED6FAD9136B97F6F77BD7D2C94C5F14D0341D773FA8854C26C5")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D5543ED6FBCF0C7387F2E77BDFD7DF5D5702C7")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("CE4929D6F4DD12659DF2AD31C0D3D0515C06DB341D773FA8854C26C5")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D743778FF2D50F7481B9E62DC2")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6F6D2186E9BFEE77BC4D3DF585909D3")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D7493CD6E4D4156681FCF67BC0D3D5554202D624406E31B4854C26")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6E3CF127BDAFFEA31D7DBC85D4017D939406E")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D948779FF2D9176895F9E47BC2C4D84A5104CC23437B3DA3")),
            StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94934D6F1D3042E97F8E7309CDBDC51")),
    };

    /**
     * A zero-length array has no elements to overwrite, so it can be handed out as a shared
     * non-null value meaning no entries.
     */
    public static final String[] empty = new String[0];

}
