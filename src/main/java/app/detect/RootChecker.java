/*
 * Runs a fixed series of root indicators and folds their hits into the three booleans of a
 * CheckResult. The indicators cover build tags, files and writable paths, system property values,
 * shell commands, running processes, recent usage stats, installed packages, native checks and a
 * heuristic for a user-installed app with a particular shape. Each indicator returns true at its
 * first hit and records one event with a short detail; package and process names are swapped for a
 * fixed encoded string unless the reporter is verbose. runCheck wraps the whole run in runTimed
 * and passes the result to super.applyResult. The queued variants use a separate name list and
 * addQueuedEvent, but runChecks calls only the unqueued forms.
 */
package app.detect;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;

public class RootChecker extends AlternateCheck {

    /**
     * Read once from the state at construction. A null level, or any value other than 2 or 3,
     * skips the level-gated command check in runChecks.
     */
    public final Integer apiLevel;
    /**
     * Captured from the listener at construction. It decides whether package, process or command
     * details go into events or are replaced by a fixed encoded string.
     */
    public final boolean verbose;

    public RootChecker(EventReporter eventReporter, BitFlags settings, StateStore state) {
        super(eventReporter, settings, state);
        this.apiLevel = state.getState().getLevel();
        this.verbose  = eventReporter.isEnabled();
    }

    // ── Public entry points ───────────────────────────────────────────────────

    @Override
    public void run2(Context context) {
        runCheck(context);
    }

    public void runCheck(Context context) {
        PackageManager pm = context.getPackageManager();
        // The package manager is fetched once here and shared by the package checks inside the
        // timed run. Whatever runTimed returns is passed unchanged to super.applyResult.
        super.applyResult(
                runTimed(() -> runChecks(context, pm))
        );
    }

    // ── Check orchestration ───────────────────────────────────────────────────

    /**
     * Runs every check (none is skipped after a hit) and combines the hits
     * into three groups. A group is reported as ok only when none of its
     * checks fired.
     */
    private CheckResult runChecks(Context context, PackageManager pm) {
        // Each flag starts false and can only become true, and every check still runs, so each hit
        // gets its own event. For example, if only a mount property matches, the result is
        // CheckResult(true, false, true).
        boolean hasRoot         = false;
        boolean hasSystemRoot   = false;
        boolean hasExtendedRoot = false;

        // First group
        if (checkBuildTags()) hasRoot = true;
        if (checkLibraryPaths(context)) hasRoot = true;
        // Fixed property name and expected value. The hit requires the command output to equal the
        // expected value exactly.
        if (checkSystemProperty(StringDecoder.decode("C849778BF2DF096E91"), StringDecoder.xorWithKey(StringDecoder.hexToBytes("8A")))) hasRoot = true;
        if (checkFilePaths()) hasRoot = true;
        if (checkSuPaths()) hasRoot = true;
        if (checkPathEnvironment()) hasRoot = true;

        // Only for levels 2 and 3
        if (apiLevel != null && (apiLevel == 2 || apiLevel == 3)) {
            if (checkSuCommand(StringDecoder.xorWithKey(StringDecoder.hexToBytes("C953")))) hasRoot = true;
        }

        if (checkReleaseFile()) hasRoot = true;
        if (checkWritableSystemPaths()) hasRoot = true;
        if (checkRunningProcesses(context, false)) hasRoot = true;
        if (checkPropertyNames(false)) hasRoot = true;
        if (checkInstalledPackages(pm, false)) hasRoot = true;
        if (checkUsageStats(context, false)) hasRoot = true;

        // Gated on StringMatcher, where both sides of the comparison are derived from the same hex
        // string.
        if (StringMatcher.matchesEncoded("D8472A91F4", StringDecoder.xorWithKey(StringDecoder.hexToBytes("D8472A91F4"))))
            if (checkSuperUserApps(pm)) hasRoot = true;

        // Second group
        if (checkNativeRoot()) hasSystemRoot = true;
        if (checkBinaryInPaths(StringDecoder.xorWithKey(StringDecoder.hexToBytes("C953")))) hasSystemRoot = true;
        if (checkMountSignals()) hasSystemRoot = true;

        // Third group, only for builds where the encoded flag matches
        if (StringMatcher.matchesEncoded("D8472A91F4", StringDecoder.xorWithKey(StringDecoder.hexToBytes("D8472A91F4")))) {
            if (checkFileInPaths(StringDecoder.xorWithKey(StringDecoder.hexToBytes("D8532A81F5D304")))) hasExtendedRoot = true;
            if (checkSuCommand(StringDecoder.xorWithKey(StringDecoder.hexToBytes("D8532A81F5D304")))) hasExtendedRoot = true;
            if (checkBinaryInPaths(StringDecoder.xorWithKey(StringDecoder.hexToBytes("D8532A81F5D304")))) hasExtendedRoot = true;
            if (checkBuildTagValue()) hasExtendedRoot = true;
        }
        if (StringMatcher.matchesEncoded("D8472A91F4", StringDecoder.xorWithKey(StringDecoder.hexToBytes("D8472A91F4")))) {
            if (isExtraCheckSkipped()) hasExtendedRoot = true;
        }

        // ok=false means DETECTED
        return new CheckResult(
                !hasRoot,
                !hasSystemRoot,
                !hasExtendedRoot
        );
    }

    // ── Build.TAGS ────────────────────────────────────────────────────────────

    public final boolean checkBuildTags() {
        String tags = android.os.Build.TAGS;
        // A null TAGS value counts as no hit; otherwise the test is a substring match on a fixed
        // encoded marker.
        boolean detected = tags != null && tags.contains(StringDecoder.decode("CE432A8CBAD7196587"));
        // The full tags string is recorded as the event detail, not just the matched part.
        if (detected) addEvent(StringDecoder.decode("DB543CACF2CF085791EEF010DCD7D3505503"), tags);
        return detected;
    }

    // ── Binary files under known path prefixes ───────────────────────────────

    public final boolean checkSuPaths() {
        // Tries each name in Keys.binaryNames through checkFileInPaths. The first existing file
        // ends the scan, and that method records the event, so nothing is recorded here.
        for (String binary : Keys.binaryNames) {
            if (checkFileInPaths(binary)) {
                return true;
            }
        }
        return false;
    }

    // ── Runtime command ───────────────────────────────────────────────────────

    public final boolean checkSuCommand(String shell) {
        // Any exception while running the command is already turned into false by commandExists.
        boolean worked = commandExists(shell);
        if (worked) addEvent(StringDecoder.decode("D94737BDEFD91F6980F2C03ADFDBD05254"), shell);
        return worked;
    }

    /**
     * Runs each configured prefix joined with the given name and reports the
     * first one that yields a non-null result.
     */
    public final boolean checkBinaryInPaths(String name) {
        // Each prefix is joined to the name with a one-character separator and run. A null from
        // runSafely means no hit for that prefix. The first non-null output stops the loop and
        // records the exact command string.
        for (String sh : Keys.labelNames) {
            String result = CommandRunner.runSafely(sh + StringDecoder.decode("9A") + name);
            if (result != null) {
                addEvent(StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94737BDEFD91F6980F2C03ADFDBD0525432C6395D7D09AE8D482B")),
                        sh + StringDecoder.xorWithKey(StringDecoder.hexToBytes("9A")) + name);
                return true;
            }
        }
        return false;
    }

    // ── Environment variable directories ──────────────────────────────────────

    public final boolean checkPathEnvironment() {
        // Looks for the file in each directory listed in the environment variable.
        String[] dirs = System.getenv(StringDecoder.decode("EA670DB0")).split(StringDecoder.xorWithKey(StringDecoder.hexToBytes("80")));
        // Directories are probed in the order the variable lists them, and the first one
        // containing the file becomes the detail.
        for (String dir : dirs) {
            if (new File(dir, StringDecoder.xorWithKey(StringDecoder.hexToBytes("C953"))).exists()) {
                String path = dir;
                addEvent(StringDecoder.xorWithKey(StringDecoder.hexToBytes("D3550A8DD8D22C7D80FF")), path);
                return true;
            }
        }
        return false;
    }

    // ── System property value ─────────────────────────────────────────────────

    public final boolean checkSystemProperty(String prop, String sValue) {
        // The property name is appended to a fixed command prefix and run. A null output is no
        // hit. The event detail joins the name and the expected value with a short separator.
        String value = CommandRunner.runSafely(StringDecoder.decode("DD432D88E5D30C3C") + prop);
        boolean detected = value != null && value.equals(sValue);
        if (detected) addEvent(StringDecoder.xorWithKey(StringDecoder.hexToBytes("D3550A81E4C81971A4E5EC25D7C4C5457516C0315F4E31")),
                prop + StringDecoder.xorWithKey(StringDecoder.hexToBytes("9A1C79")) + sValue);
        return detected;
    }

    public final boolean checkMountSignals() {
        // Short-circuit OR: the first matching property wins and is the only one recorded, and the
        // properties after it are not queried.
        return checkSystemProperty(StringDecoder.decode("D348308CB9CF0A7FDAFAE232DBC5DA634001C6"), StringDecoder.xorWithKey(StringDecoder.hexToBytes("C9523688E7D918")))
                || checkSystemProperty(StringDecoder.xorWithKey(StringDecoder.hexToBytes("D348308CB9CF0A7FDAFAE232DBC5DA634001C634")), StringDecoder.xorWithKey(StringDecoder.hexToBytes("C9523688E7D918")))
                || checkSystemProperty(StringDecoder.xorWithKey(StringDecoder.hexToBytes("D348308CB9CF0A7FDAFAE232DBC5DA634302C7265A793B")), StringDecoder.xorWithKey(StringDecoder.hexToBytes("C9523688E7D918")))
                || checkSystemProperty(StringDecoder.xorWithKey(StringDecoder.hexToBytes("CA432B8BFECF083299F6E43CC1DD9F545903D0")), StringDecoder.xorWithKey(StringDecoder.hexToBytes("8B")));
    }

    // ── Expected file missing ─────────────────────────────────────────────────

    public final boolean checkReleaseFile() {
        File f = new File(StringDecoder.decode("95432D9BB8CF197F81E5EA21CB99DE485104D022476970BC8D5B"));
        // The test is inverted: the hit is this fixed file being absent, not present.
        boolean detected = !f.exists();
        if (detected) addEvent(StringDecoder.xorWithKey(StringDecoder.hexToBytes("D355168CF6FF196E80FEE53CD1D7C5597D0EC6235A7439")), StringDecoder.xorWithKey(StringDecoder.hexToBytes("95432D9BB8CF197F81E5EA21CB99DE485104D022476970BC8D5B")));
        return detected;
    }

    // ── Files on disk ─────────────────────────────────────────────────────────

    public final boolean checkFilePaths() {
        // Paths from Keys.headerNames are tested for existence in order, and the first one found
        // is the detail.
        for (String path : Keys.headerNames) {
            if (new File(path).exists()) {
                addEvent(StringDecoder.decode("DB543CBEFED0196FA4E5E626D7D8C5"), path);
                return true;
            }
        }
        return false;
    }

    // ── A file under each known path prefix ──────────────────────────────────

    public final boolean checkFileInPaths(String binary) {
        // Prefix and name are concatenated directly with no separator added, so each prefix must
        // already end with one for the path to be well formed.
        for (String path : Keys.pathNames) {
            if (new File(path + binary).exists()) {
                addEvent(StringDecoder.decode("DB543CBAFED21D6E9DF2F005C0D3C2595E13"), path + binary);
                return true;
            }
        }
        return false;
    }

    public final boolean checkWritableSystemPaths() {
        for (String path : Keys.prefixNames) {
            // canWrite is evaluated for this process, so a hit means the app itself can write to
            // the listed path.
            if (new File(path).canWrite()) {
                addEvent(StringDecoder.decode("DB543CBEF8D0187986E4D427DBC2D05E5C02"), path);
                return true;
            }
        }
        return false;
    }

    public final boolean commandExists(String shell) {
        // Any exception counts as no hit, not just a missing command. Only a non-null result from
        // exec2 counts as found.
        try { return CommandRunner.exec2(shell) != null; }
        catch (Exception e) { return false; }
    }

    // ── Running processes ─────────────────────────────────────────────────────

    public final boolean checkRunningProcesses(Context context, boolean queued) {
        String eventKey = StringDecoder.decode("D3550B8DF9D2157293C4F605C0D9D2594314D02372792AAF924237CE2B348384DD432B");
        // The service is looked up by name string. A null manager or a null process list ends the
        // check with no hit.
        ActivityManager am = (ActivityManager) context.getSystemService(StringDecoder.xorWithKey(StringDecoder.hexToBytes("DB452D91E1D50865")));
        if (am == null) return false;
        java.util.List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo p : processes) {
            // Processes without a name are skipped rather than treated as a match.
            if (p.processName == null) continue;
            // Queued mode matches only Keys.extraPackageNames and records through addQueuedEvent.
            // Normal mode matches Keys.packageNames, then one more fixed name, and records through
            // addEvent.
            if (queued) {
                for (String name : Keys.extraPackageNames) {
                    // Matching is by substring, so a process name that merely contains a listed
                    // package also counts.
                    if (p.processName.contains(name)) {
                        addQueuedEvent(eventKey, verbose ? p.processName : StringDecoder.xorWithKey(StringDecoder.hexToBytes("CE542C9D")));
                        return true;
                    }
                }
            } else {
                for (String pkg : Keys.packageNames) {
                    if (p.processName.contains(pkg)) {
                        addEvent(eventKey, verbose ? p.processName : StringDecoder.xorWithKey(StringDecoder.hexToBytes("CE542C9D")));
                        return true;
                    }
                }
                if (p.processName.contains(StringDecoder.xorWithKey(StringDecoder.hexToBytes("D7473E91E4D7")))) {
                    addEvent(eventKey, verbose ? p.processName : StringDecoder.xorWithKey(StringDecoder.hexToBytes("CE542C9D")));
                    return true;
                }
            }
        }
        return false;
    }

    // ── Usage stats ───────────────────────────────────────────────────────────

    public final boolean checkUsageStats(Context context, boolean queued) {
        String eventKey = StringDecoder.decode("D3550B8DF9D2157293C4F605C0D9D2594314D023606E3FB2976622D907328897");
        UsageStatsManager usm = (UsageStatsManager)
                context.getSystemService(StringDecoder.xorWithKey(StringDecoder.hexToBytes("CF55389FF2CF087D80E4")));
        if (usm == null) return false;
        long now = System.currentTimeMillis();
        // The window ends now and starts 100,000,000 ms earlier (about 27.8 hours), with daily
        // buckets. For example, at now = 1,000,000,000 the query covers 900,000,000 to
        // 1,000,000,000.
        java.util.List<UsageStats> stats = usm.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY, now - 100_000_000L, now);
        // A null list ends with no hit, and an empty list simply falls through to false.
        if (stats == null) return false;
        for (UsageStats s : stats) {
            String pkg = s.getPackageName();
            // Entries without a package name are skipped.
            if (pkg == null) continue;
            if (queued) {
                for (String name : Keys.extraPackageNames) {
                    if (pkg.contains(name)) {
                        addQueuedEvent(eventKey, verbose ? pkg : StringDecoder.xorWithKey(StringDecoder.hexToBytes("CE542C9D")));
                        return true;
                    }
                }
            } else {
                // Same two-stage match as the process check: the listed packages first, then the
                // one fixed extra name, each by substring.
                for (String rootPkg : Keys.packageNames) {
                    if (pkg.contains(rootPkg)) {
                        addEvent(eventKey, verbose ? pkg : StringDecoder.xorWithKey(StringDecoder.hexToBytes("CE542C9D")));
                        return true;
                    }
                }
                if (pkg.contains(StringDecoder.xorWithKey(StringDecoder.hexToBytes("D7473E91E4D7")))) {
                    addEvent(eventKey, verbose ? pkg : StringDecoder.xorWithKey(StringDecoder.hexToBytes("CE542C9D")));
                    return true;
                }
            }
        }
        return false;
    }

    public final ApplicationInfo findApplicationInfo(Context context, String pkg) {
        try {
            // Called with flags 0. An unknown package yields null instead of an exception, and
            // getSourceDirs relies on that to drop it.
            return context.getPackageManager().getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    // ── Command output word-match ─────────────────────────────────────────────

    /**
     * Runs three fixed commands and reports the first output that contains
     * one of the listed package tokens.
     */
    public final boolean checkPropertyNames(boolean queued) {
        String eventKey = StringDecoder.decode("D3550B8DF9D2157293C4F605C0D9D2594314D0236349");
        // Three fixed encoded commands, run in this order, each checked separately.
        String[] props = {
                StringDecoder.xorWithKey(StringDecoder.hexToBytes("CA55")),
                StringDecoder.xorWithKey(StringDecoder.hexToBytes("CA5579D5D6")),
                StringDecoder.xorWithKey(StringDecoder.hexToBytes("CA5579D5F2"))
        };
        for (String prop : props) {
            String value = CommandRunner.runSafely(prop);
            // A command that yields null is skipped, not treated as a hit.
            if (value == null) continue;
            if (queued) {
                for (String token : Keys.extraPackageNames) {
                    if (value.contains(token)) {
                        // The verbose detail is the command and the matched token joined by a
                        // separator; otherwise the detail is the command alone.
                        addQueuedEvent(eventKey, verbose ? prop + StringDecoder.xorWithKey(StringDecoder.hexToBytes("9A")) + token : prop);
                        return true;
                    }
                }
            } else {
                for (String token : Keys.packageNames) {
                    if (value.contains(token)) {
                        addEvent(eventKey, verbose ? prop + StringDecoder.xorWithKey(StringDecoder.hexToBytes("9A")) + token : prop);
                        return true;
                    }
                }
                // After the list, one more fixed token is tried, matching the extra-name step of
                // the process and usage checks.
                if (value.contains(StringDecoder.xorWithKey(StringDecoder.hexToBytes("D7473E91E4D7")))) {
                    addEvent(eventKey, verbose ? prop + StringDecoder.xorWithKey(StringDecoder.hexToBytes("9A")) + StringDecoder.xorWithKey(StringDecoder.hexToBytes("D7473E91E4D7")) : prop);
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isExtraCheckSkipped() {
        return false;
    }

    public final boolean checkNativeRoot() {
        // The detail is a fixed encoded string; nothing returned by the native check is recorded.
        if (NativeRootUtils.isRooted()) {
            addEvent(StringDecoder.decode("C849368CD9DD087582F2"), StringDecoder.xorWithKey(StringDecoder.hexToBytes("CE542C9D")));
            return true;
        }
        return false;
    }

    public final boolean checkBuildTagValue() {
        // The output is trimmed before comparison, and the whole trimmed output must equal the
        // decoded constant, not just contain it.
        String buildTags = CommandRunner.runSafely(StringDecoder.decode("DD432D88E5D30C3C86F8AD31D7D4C45B5706D73C56"));
        if (buildTags != null && StringMatcher.matchesEncoded("8B", buildTags.trim())) {
            addEvent(StringDecoder.xorWithKey(StringDecoder.hexToBytes("D94E3C9BFCEC0E7384F2F121CBF2D45E4500D23151763B")), StringDecoder.xorWithKey(StringDecoder.hexToBytes("CE542C9D")));
            return true;
        }
        return false;
    }

    /** Resolve ApplicationInfo for each package name, skipping unfound ones. */
    public final String[] getSourceDirs(Context context, String[] packageNames) {
        // Found packages keep the input order. Missing ones drop out, so the result can be shorter
        // than packageNames, or empty.
        java.util.List<String> dirs = new java.util.ArrayList<>();
        for (String pkg : packageNames) {
            ApplicationInfo ai = findApplicationInfo(context, pkg);
            if (ai != null) dirs.add(ai.sourceDir);
        }
        return dirs.toArray(new String[dirs.size()]);
    }

    /** Passes the APK paths of the natively listed packages to the native check. */
    public final boolean checkLibraryPaths(Context context) {
        // A null list from the native side means there is nothing to test, so the result is no
        // hit.
        String[] pkgPaths = NativeRootUtils.getSourcePaths();
        if (pkgPaths == null) {
            return false;
        }
        // The native check receives only the source directories of packages that are installed;
        // the event detail is a fixed encoded string.
        boolean detected = NativeRootUtils.containsModified(getSourceDirs(context, pkgPaths));
        if (detected) {
            addEvent(StringDecoder.decode("DB543CB9E7D70F5D82F6EA39D3D4DD59"), StringDecoder.xorWithKey(StringDecoder.hexToBytes("D4472D91E1D9")));
        }
        return detected;
    }

    /** Reports the first listed package that is installed. */
    public final boolean checkInstalledPackages(PackageManager pm, boolean queued) {
        String eventKey = StringDecoder.decode("D2472AAAF8D308759AF0D334D1DDD05B5514FC3E406E3FAA884E27");
        // A NameNotFoundException from getApplicationInfo means the package is not installed, and
        // the loop moves on; the first package that resolves is the hit.
        if (queued) {
            for (String pkg : Keys.extraPackageNames) {
                try {
                    pm.getApplicationInfo(pkg, 0);
                    addQueuedEvent(eventKey, verbose ? pkg : StringDecoder.xorWithKey(StringDecoder.hexToBytes("CE542C9D")));
                    return true;
                } catch (PackageManager.NameNotFoundException ignored) {}
            }
        } else {
            for (String pkg : Keys.packageNames) {
                try {
                    pm.getApplicationInfo(pkg, 0);
                    addEvent(eventKey, verbose ? pkg : StringDecoder.xorWithKey(StringDecoder.hexToBytes("CE542C9D")));
                    return true;
                } catch (PackageManager.NameNotFoundException ignored) {}
            }
        }
        return false;
    }

    /**
     * Looks among apps answering the intent for a user-installed package with
     * a fixed component layout, a fixed set of requested permissions and an
     * APK size in one of two ranges.
     */
    public final boolean checkSuperUserApps(PackageManager pm) {
        // Candidates are the activities that answer a fixed encoded intent action.
        Intent intent = new Intent(StringDecoder.decode("DB483D8AF8D518329DF9F730DCC29F5D5313DC3F5D341387AD65"));
        java.util.List<android.content.pm.ResolveInfo> resolveInfos;
        try {
            // MATCH_ALL is passed so every matching activity is returned. Any exception or a null
            // list ends the check with no hit.
            resolveInfos = pm.queryIntentActivities(intent,
                    android.content.pm.PackageManager.MATCH_ALL);
            if (resolveInfos == null) return false;
        } catch (Exception e) {
            return false;
        }

        for (android.content.pm.ResolveInfo resolveInfo : resolveInfos) {
            // Each candidate is examined in its own try, so a package that fails to load is
            // skipped without stopping the scan.
            try {
                // Components and requested permissions are fetched in one call, because all four
                // component arrays and the permission list are tested below.
                android.content.pm.PackageInfo packageInfo = pm.getPackageInfo(
                        resolveInfo.activityInfo.packageName,
                        android.content.pm.PackageManager.GET_ACTIVITIES
                                | android.content.pm.PackageManager.GET_SERVICES
                                | android.content.pm.PackageManager.GET_RECEIVERS
                                | android.content.pm.PackageManager.GET_PROVIDERS
                                | android.content.pm.PackageManager.GET_PERMISSIONS);
                if (packageInfo == null) continue;

                android.content.pm.ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                // Only non-system (user-installed) APKs.
                if (applicationInfo == null
                        || (applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0)
                    continue;

                android.content.pm.ActivityInfo[] activities = packageInfo.activities;
                android.content.pm.ServiceInfo[] services = packageInfo.services;
                android.content.pm.ActivityInfo[] receivers = packageInfo.receivers;
                android.content.pm.ProviderInfo[] providers = packageInfo.providers;
                // A package that declares no component of some kind has a null array and is
                // rejected, since the shape test needs exact counts.
                if (activities == null || services == null || receivers == null || providers == null) continue;

                // Exactly 2 activities, 2 services, 1 receiver, 1 provider.
                if (activities.length == 2 && services.length == 2
                        && receivers.length == 1 && providers.length == 1) {
                    // All of these permissions must be requested.
                    java.util.HashSet<String> permissionSet = new java.util.HashSet<>(
                            java.util.Arrays.asList(StringDecoder.xorWithKey(StringDecoder.hexToBytes("DB483D8AF8D5183284F2F138DBC5C2555F099B197D4E1B94AA6E17")), StringDecoder.xorWithKey(StringDecoder.hexToBytes("DB483D8AF8D5183284F2F138DBC5C2555F099B167C481B81B66416F9220ABEA0E87010BBD2")), StringDecoder.xorWithKey(StringDecoder.hexToBytes("DB483D8AF8D5183284F2F138DBC5C2555F099B05605F0184AD640EF23207A4A6")), StringDecoder.xorWithKey(StringDecoder.hexToBytes("DB483D8AF8D5183284F2F138DBC5C2555F099B01665F0C9FBB6A0FFB3905ACA6F1671EBDC4")), StringDecoder.xorWithKey(StringDecoder.hexToBytes("DB483D8AF8D5183284F2F138DBC5C2555F099B1170591B95B7740DF23202A2B7F1790AACD6E839")), StringDecoder.xorWithKey(StringDecoder.hexToBytes("DB483D8AF8D5183284F2F138DBC5C2555F099B187A5E1B99AB7D06E52A14B4BAED6F17BCD8EB2F")), StringDecoder.xorWithKey(StringDecoder.hexToBytes("DB483D8AF8D5183284F2F138DBC5C2555F099B05605F0180AD6504F23405BFACF472")), StringDecoder.xorWithKey(StringDecoder.hexToBytes("DB483D8AF8D5183284F2F138DBC5C2555F099B05635E1F92A17413F6251EACA2FF7506AFDEE83453A1C3DC00E1F3E3637124E1197C54")), StringDecoder.xorWithKey(StringDecoder.hexToBytes("DB483D8AF8D5183284F2F138DBC5C2555F099B02764B0B83B77F1CFE2806B9A4F66A06A8D6FF375DB3D2D0"))));

                    String[] permissions = packageInfo.requestedPermissions;
                    // The length comparison is only a cheap pre-filter; containsAll on the set
                    // below makes the actual decision.
                    if (permissions != null && permissions.length >= permissionSet.size()) {
                        java.util.HashSet<String> granted = new java.util.HashSet<>(
                                java.util.Arrays.asList(packageInfo.requestedPermissions));
                        if (granted.containsAll(permissionSet)) {
                            // APK size in KB: 20–40 or 9216–20480.
                            long fileSizeKB = new java.io.File(applicationInfo.sourceDir).length() / 1024;
                            // Both bands include their bounds, and the size is whole KB rounded
                            // down. For example, 41,984 bytes gives 41 KB and misses the lower
                            // band, while 9,437,184 bytes gives exactly 9216 KB and hits the upper
                            // band. A missing file has length 0 and matches neither band.
                            if ((fileSizeKB >= 20 && fileSizeKB <= 40)
                                    || (fileSizeKB >= 9 * 1024 && fileSizeKB <= 20 * 1024)) {
                                addEvent(StringDecoder.xorWithKey(StringDecoder.hexToBytes("D2472AB5F6DB156F9FC4F720D0")),
                                        verbose ? packageInfo.packageName : StringDecoder.xorWithKey(StringDecoder.hexToBytes("CE542C9D")));
                                return true;
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}
        }
        return false;
    }
}
