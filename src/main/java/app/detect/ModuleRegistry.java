/*
 * Builds every detection module once from a shared context, flag set, event reporter,
 * configuration, app source and state store, then hands them out as a list in a fixed order. Most
 * modules receive the same BitFlags and StateStore, so their results land in shared state.
 * keyCheck is created only when KeyguardChecker.create returns a checker.
 */
package app.detect;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Creates the detection modules and returns them as a list.
 */
public final class ModuleRegistry {
  public final SignatureCheck storageCheck;
  public final RootChecker emulatorCheck;
  public final DebuggerDetector debugCheck;
  public final IntegrityChecker overlayCheck;
  public final InstallerCheck timeCheck;
  public final EmulatorDetector hookCheck;
  public final PassiveReporter appCheck;
  public final KeyStoreChecker networkCheck;
  public final RootCheckModule rootCheck;
  public ValidationController keyCheck = null;
  public StateModule keyStoreCheck = null;

  public ModuleRegistry(
    Context context, BitFlags flags, EventReporter reporter, SecurityConfig config,
    AppSource source, StateStore store
  ) {
    KeyguardChecker creator = KeyguardChecker.create(context);

    this.emulatorCheck = new RootChecker(reporter, flags, store);
    this.debugCheck = new DebuggerDetector(reporter, flags, store);
    this.hookCheck = new EmulatorDetector(reporter, flags, store);
    this.overlayCheck = new IntegrityChecker(reporter, flags, store);
    this.storageCheck = new SignatureCheck(reporter, flags, store, config.getHashConfig(), source);
    this.timeCheck = new InstallerCheck(reporter, flags, store, config.getHashConfig());
    this.appCheck = new PassiveReporter(reporter, context);
    this.networkCheck = new KeyStoreChecker(reporter, store, context, config.getReporter());
    this.keyStoreCheck = new StateModule(context, flags, store);
    this.rootCheck = new RootCheckModule(reporter, store);
    // Without a keyguard checker keyCheck stays null, and getModules then holds a null element in
    // its place.
    if (creator != null) this.keyCheck = new ValidationController(creator, flags, store);
  }

  /**
   * Each call returns a new modifiable list in the order given here, so removing entries from it
   * does not affect later calls.
   */
  public List<ProtectionModule> getModules() {
    return new ArrayList<>(Arrays.<ProtectionModule>asList(
      storageCheck,
      debugCheck,
      timeCheck,
      hookCheck,
      emulatorCheck,
      overlayCheck,
      rootCheck,
      keyStoreCheck,
      keyCheck,
      networkCheck,
      appCheck
    ));
  }
}
