package app.detect

import android.os.Build
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.Scanner

class CheckRegistry {
    val rules = listOf(
        DeviceRule(deviceName = decode("DF4B2C94F6C8136E"), label = decode("F44921D8C7D01D6591E5")),
        DeviceRule(productName = decode("DD49369FFBD95C4C9DEFE6399284"), releaseName = decode("8D0868D6A5"), label = decode("F44921D8C7D01D6591E5")),
        DeviceRule(deviceName = decode("C952388AA5D00879"), releaseName = decode("8D0868D6A5"), label = decode("F44921D8C7D01D6591E5")),
        DeviceRule(modelName = decode("E96B74BFAE8A4952"), abiName = decode("C21E6F"), label = decode("F44921D8C7D01D6591E5")),
        DeviceRule(productName = decode("F66114D5C18F4C2CBF"), releaseName = decode("8D0868D6A5"), label = decode("F44921D8C7D01D6591E5")),
        DeviceRule(productName = decode("ED7106B1A78C4D58"), releaseName = decode("8D0868D6A5"), label = decode("F44921D8C7D01D6591E5")),
        DeviceRule(modelName = decode("E96B74BFAE844D2C"), releaseName = decode("8D0868D6A5"), label = decode("F44921D8C7D01D6591E5")),
        DeviceRule(modelName = decode("E96B74BFAE8B4F52"), releaseName = decode("8D0868D6A5"), label = decode("F44921D8C7D01D6591E5")),
        DeviceRule(modelName = decode("E96B74BFAE894952"), abiName = decode("C21E6F"), label = decode("F44921D8C7D01D6591E5")),
        DeviceRule(modelName = decode("E96B74BFAE8B4A52"), abiName = decode("C21E6F"), label = decode("F44921D8C7D01D6591E5")),
        DeviceRule(modelName = decode("E96B74BFAE8B4B52"), abiName = decode("C21E6F"), label = decode("F44921D8C7D01D6591E5")),
        DeviceRule(modelName = decode("E96B74BFAE844452"), abiName = decode("C21E6F"), label = decode("F44921D8C7D01D6591E5")),
        DeviceRule(modelName = decode("E96B74B9AF8C4952"), abiName = decode("C21E6F"), label = decode("F84A2C9DC4C81D7F9FE4")),
        DeviceRule(modelName = decode("E96974C8A6F6"), abiName = decode("C21E6F"), label = decode("F84A2C9DC4C81D7F9FE4")),
        DeviceRule(modelName = decode("E96B74BFAE89495A"), abiName = decode("C21E6F"), label = decode("F84A2C9DC4C81D7F9FE4")),
        DeviceRule(modelName = decode("E96B74BFAE85445E"), abiName = decode("C21E6F"), label = decode("F84A2C9DC4C81D7F9FE4")),
        DeviceRule(modelName = decode("E9651EC8A5"), abiName = decode("C21E6F"), label = decode("F84A2C9DC4C81D7F9FE4")),
        DeviceRule(modelName = decode("E96B74BFAE8B4B5E"), abiName = decode("C21E6F"), label = decode("F84A2C9DC4C81D7F9FE4")),
        DeviceRule(modelName = decode("E96B74BFAE8B4F5A"), abiName = decode("C21E6F"), label = decode("F84A2C9DC4C81D7F9FE4")),
        DeviceRule(modelName = decode("F1646BC8A78D"), abiName = decode("C21E6F"), label = decode("F84A2C9DC4C81D7F9FE4")),
        DeviceRule(modelName = decode("F5681CA8DBE92F3CB5A2B36582"), abiName = decode("C21E6F"), label = decode("F84A2C9DC4C81D7F9FE4")),
        DeviceRule(modelName = decode("F5681CA8DBE92F3CB5A4B36482"), abiName = decode("C21E6F"), label = decode("F84A2C9DC4C81D7F9FE4")),
        DeviceRule(modelName = decode("F66174B0AE8F4C"), abiName = decode("C21E6F"), label = decode("F84A2C9DC4C81D7F9FE4")),
        DeviceRule(modelName = decode("EA6F01BDDB9C4E3CACDB"), abiName = decode("C21E6F"), label = decode("F84A2C9DC4C81D7F9FE4")),
        DeviceRule(modelName = decode("FB750CABC8E64C2DA5D3"), abiName = decode("C21E6F"), label = decode("F84A2C9DC4C81D7F9FE4")),
        DeviceRule(cpuInfoValue = decode("FD43378DFED219559AE3E639"), hardwareName = decode("CB453695"), label = decode("CF483D9DF1D5127990")),
        DeviceRule(cpuInfoValue = decode("FB532D90F2D2087597D6CE11"), hardwareName = decode("CB453695"), label = decode("CF483D9DF1D5127990")),
        DeviceRule(cpuInfoValue = decode("FD43378DFED219559AE3E639"), hardwareName = decode("DF5E2096F8CF"), label = decode("CF483D9DF1D5127990")),
        DeviceRule(cpuInfoValue = decode("FB532D90F2D2087597D6CE11"), hardwareName = decode("DF5E2096F8CF"), label = decode("CF483D9DF1D5127990")),
        DeviceRule(cpuInfoValue = decode("FD43378DFED219559AE3E639"), boardName = decode("DF5E2096F8CF"), label = decode("CF483D9DF1D5127990")),
        DeviceRule(cpuInfoValue = decode("FB532D90F2D2087597D6CE11"), boardName = decode("DF5E2096F8CF"), label = decode("CF483D9DF1D5127990")),
    )

    /**
     * Every call evaluates every rule, and each rule that sets cpuInfoValue reads the cpuinfo file
     * again.
     */
    fun getMatchingRules(): List<DeviceRule> {
        return rules.filter { it.matchesDevice() }
    }

    class DeviceRule(
        val productName: String? = null,
        val hardwareName: String? = null,
        val boardName: String? = null,
        val abiName: String? = null,
        val deviceName: String? = null,
        val modelName: String? = null,
        val releaseName: String? = null,
        val cpuInfoValue: String? = null,
        var label: String? = null
    ) {
        /**
         * This is fixed when the rule is built and counts only the criteria that are set. A rule
         * with every criterion null has a count of zero.
         */
        val fieldCount: Int
        /**
         * This count is kept on the instance and grows each time matchesDevice finds a criterion
         * that matches.
         */
        var matchCount: Int = 0

        init {
            var count = 0
            if (productName != null) count++
            if (hardwareName != null) count++
            if (boardName != null) count++
            if (abiName != null) count++
            if (deviceName != null) count++
            if (modelName != null) count++
            if (releaseName != null) count++
            if (cpuInfoValue != null) count++
            this.fieldCount = count
        }

        // A rule matches when every field it sets matches the current device.
        fun matchesDevice(): Boolean {
            if (productName != null && productMatches(productName)) {
                matchCount++
            }
            if (hardwareName != null && hardwareMatches(hardwareName)) {
                matchCount++
            }
            if (boardName != null && boardMatches(boardName)) {
                matchCount++
            }
            if (abiName != null && abiMatches(abiName)) {
                matchCount++
            }
            if (deviceName != null && deviceMatches(deviceName)) {
                matchCount++
            }
            if (modelName != null && modelMatches(modelName)) {
                matchCount++
            }
            if (releaseName != null && releaseMatches(releaseName)) {
                matchCount++
            }
            if (cpuInfoValue != null && cpuInfoMatches(cpuInfoValue)) {
                matchCount++
            }
            // For example, a rule with a model and an ABI has a fieldCount of 2. If both checks
            // succeed, matchCount becomes 2 and the rule matches.
            return matchCount == fieldCount
        }

        fun productMatches(value: String): Boolean {
            return try {
                // This is a substring test. If the field is null, the comparison "== true" makes
                // the result false instead of throwing.
                Build.PRODUCT?.contains(value) == true
            } catch (e: NoSuchFieldError) {
                decode("F4490A8DF4D43A7591FBE710C0C4DE4E")
                xorWithKey(hexToBytes("FF542B97E59C0B749DFBE675D3D5D2594314DC3E543A1CB38D4727993607A2A1EF650DD8F1D5197090"))
                false
            }
        }

        fun hardwareMatches(value: String): Boolean {
            return try {
                // This is a substring test. A null field gives false.
                Build.HARDWARE?.contains(value) == true
            } catch (e: NoSuchFieldError) {
                decode("F4490A8DF4D43A7591FBE710C0C4DE4E")
                xorWithKey(hexToBytes("FF542B97E59C0B749DFBE675D3D5D2594314DC3E543A1CB38D4727992E14BFA1ED670BBDB7DA157998F3"))
                false
            }
        }

        fun boardMatches(value: String): Boolean {
            return try {
                // This is a substring test. A null field gives false.
                Build.BOARD?.contains(value) == true
            } catch (e: NoSuchFieldError) {
                decode("F4490A8DF4D43A7591FBE710C0C4DE4E")
                xorWithKey(hexToBytes("FF542B97E59C0B749DFBE675D3D5D2594314DC3E543A1CB38D472799241AACB7FE063F91F2D018"))
                false
            }
        }

        fun abiMatches(value: String): Boolean {
            return try {
                // Unlike the substring tests above, each ABI entry in the array must equal the
                // value exactly.
                Build.SUPPORTED_ABIS?.contains(value) == true
            } catch (e: NoSuchFieldError) {
                decode("F4490A8DF4D43A7591FBE710C0C4DE4E")
                xorWithKey(hexToBytes("FF542B97E59C0B749DFBE675D3D5D2594314DC3E543A1CB38D4727993500BDB5F5740DBDD3E33D5EBDC4A333DBD3DD58"))
                false
            }
        }

        fun deviceMatches(value: String): Boolean {
            return try {
                // The device name must match exactly, not by substring.
                value == Build.DEVICE
            } catch (e: NoSuchFieldError) {
                decode("F4490A8DF4D43A7591FBE710C0C4DE4E")
                xorWithKey(hexToBytes("FF542B97E59C0B749DFBE675D3D5D2594314DC3E543A1CB38D4727992210BBACF963799EFED91078"))
                false
            }
        }

        fun modelMatches(value: String): Boolean {
            return try {
                // The model must match exactly, not by substring.
                value == Build.MODEL
            } catch (e: NoSuchFieldError) {
                decode("F4490A8DF4D43A7591FBE710C0C4DE4E")
                xorWithKey(hexToBytes("FF542B97E59C0B749DFBE675D3D5D2594314DC3E543A1CB38D4727992B1AA9A0F6063F91F2D018"))
                false
            }
        }

        fun releaseMatches(value: String): Boolean {
            return try {
                // The release string must match exactly. A null release never equals a non-null
                // value.
                Build.VERSION.RELEASE == value
            } catch (e: NoSuchFieldError) {
                decode("F4490A8DF4D43A7591FBE710C0C4DE4E")
                xorWithKey(hexToBytes("FF542B97E59C0B749DFBE675D3D5D2594314DC3E543A1CB38D4727993010BFB6F36917D6C5F93059B5C4C675D4DFD45054"))
                false
            }
        }

        fun cpuInfoMatches(value: String): Boolean {
            // The file is parsed fresh on every call and is not cached.
            val cpuInfo = readCpuInfo()
            // A substring match under any of the three keys is enough. Keys that are absent give
            // false.
            return cpuInfo[primaryCpuKey]?.contains(value) == true ||
                cpuInfo[secondaryCpuKey]?.contains(value) == true ||
                cpuInfo[tertiaryCpuKey]?.contains(value) == true
        }

        // Reads "key: value" lines; on any error the entries read so far are returned.
        fun readCpuInfo(): Map<String, String> {
            val result = mutableMapOf<String, String>()
            try {
                // If the file is missing or unreadable, the map is empty and cpuInfoMatches
                // returns false.
                val scanner = Scanner(File(cpuInfoPath))
                while (scanner.hasNextLine()) {
                    val line = scanner.nextLine()
                    // Only the first two pieces are kept, so any text after a second separator is
                    // dropped. Lines without a separator are skipped.
                    val parts = line.split(fieldSeparator)
                    if (parts.size > 1) {
                        // Trimming with "<= ' '" removes control characters as well as spaces.
                        val name = parts[0].trim { it <= ' ' }
                        val value = parts[1].trim { it <= ' ' }
                        // If a key appears more than once, the last line wins.
                        result[name] = value
                    }
                }
            } catch (e: Exception) {
            }
            return result
        }

        fun toJson(): JSONObject {
            val json = JSONObject()
            // Only the criteria that are set appear in the object. If a put fails, the fields
            // added so far are kept.
            try {
                if (productName != null) json.put(productKey, productName)
                if (hardwareName != null) json.put(hardwareKey, hardwareName)
                if (boardName != null) json.put(boardKey, boardName)
                if (abiName != null) json.put(abiKey, abiName)
                if (deviceName != null) json.put(deviceKey, deviceName)
                if (modelName != null) json.put(modelKey, modelName)
                if (releaseName != null) json.put(releaseKey, releaseName)
                if (cpuInfoValue != null) json.put(cpuInfoKey, cpuInfoValue)
            } catch (e: JSONException) {
            }
            return json
        }

        companion object {
            /**
             * These values are computed once, when the companion object is first used.
             */
            val productKey = decode("CA54369CE2DF08")
            val hardwareKey = decode("D2472B9CE0DD0E79")
            val boardKey = decode("D849388AF3")
            val abiKey = decode("D9562CB9F5D5")
            val deviceKey = decode("DE432F91F4D9")
            val modelKey = decode("D7493D9DFB")
            val releaseKey = decode("C843359DF6CF19")
            val cpuInfoKey = decode("D9562CAEF2D2187386")
            /**
             * All lookups in readCpuInfo use this path and these keys. Changing any of them
             * changes every cpuinfo rule.
             */
            val cpuInfoPath = xorWithKey(hexToBytes("95562B97F4931F6C81FEED33DD"))
            val fieldSeparator = xorWithKey(hexToBytes("8006"))
            val primaryCpuKey = xorWithKey(hexToBytes("F2472B9CE0DD0E79"))
            val secondaryCpuKey = xorWithKey(hexToBytes("D7493D9DFB9C127D99F2"))
            val tertiaryCpuKey = xorWithKey(hexToBytes("CC43379CF8CE237590"))
        }
    }
}
