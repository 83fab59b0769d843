/*
 * Connects the application to the install4j update API while still letting it run where that
 * runtime is absent. Availability is probed once, at class initialization, by loading an install4j
 * class. Every public method first checks isUpdaterSupported, which also excludes store builds,
 * and only then enters NativeCalls, where the install4j calls are made. Schedules are translated
 * between the app's enum and install4j's by ordinal position, and update checks run on the Swing
 * event thread.
 */
package de.soldetia.code.stammbaum.util;

import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.api.launcher.Variables;
import com.install4j.api.update.ApplicationDisplayMode;
import com.install4j.api.update.UpdateChecker;
import com.install4j.api.update.UpdateDescriptor;
import com.install4j.api.update.UpdateDescriptorEntry;
import com.install4j.api.update.UpdateSchedule;
import com.install4j.api.update.UpdateScheduleRegistry;

import de.soldetia.code.stammbaum.App;
import de.soldetia.code.stammbaum.model.Install4jUpdateSchedule;
import de.soldetia.code.stammbaum.ui.StammbaumFrame;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class Install4jBridge {

    /**
     * Computed once when the class is initialized and fixed for the lifetime of the JVM.
     */
    private static final boolean RUNTIME_AVAILABLE = detectRuntime();

    private Install4jBridge() {}

    private static boolean detectRuntime() {
        try {
            Class.forName("com.install4j.api.update.UpdateScheduleRegistry");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isUpdaterSupported() {
        return !App.isStoreBuild() && RUNTIME_AVAILABLE;
    }

    public static Install4jUpdateSchedule getUpdateSchedule() {
        if (!isUpdaterSupported()) {
            return Install4jUpdateSchedule.NEVER;
        }
        try {
            // Any failure inside install4j, including linkage errors, is reported as NEVER instead
            // of propagating.
            return NativeCalls.getSchedule();
        } catch (Throwable ex) {
            return Install4jUpdateSchedule.NEVER;
        }
    }

    public static void setUpdateSchedule(Install4jUpdateSchedule schedule) {
        if (!isUpdaterSupported() || schedule == null) {
            return;
        }
        NativeCalls.setSchedule(schedule);
    }

    public static void checkForUpdate(StammbaumFrame parent, boolean explicitCheck) {
        if (!isUpdaterSupported()) {
            return;
        }
        NativeCalls.checkForUpdate(parent, explicitCheck);
    }

    private static final class NativeCalls {
        static Install4jUpdateSchedule getSchedule() {
            final UpdateSchedule nativeSchedule = UpdateScheduleRegistry.getUpdateSchedule();
            if (nativeSchedule == null) {
                return Install4jUpdateSchedule.NEVER;
            }
            // Relies on both enums listing their constants in the same order: native ordinal 2
            // becomes Install4jUpdateSchedule.values()[2], and an ordinal outside the app enum
            // falls back to NEVER.
            final int ord = nativeSchedule.ordinal();
            final Install4jUpdateSchedule[] values = Install4jUpdateSchedule.values();
            return (ord >= 0 && ord < values.length) ? values[ord] : Install4jUpdateSchedule.NEVER;
        }

        static void setSchedule(Install4jUpdateSchedule schedule) {
            final UpdateSchedule[] nativeValues = UpdateSchedule.values();
            final int ord = schedule.ordinal();
            // An app value without a native counterpart at the same position is ignored, leaving
            // the stored schedule unchanged.
            if (ord >= 0 && ord < nativeValues.length) {
                UpdateScheduleRegistry.setUpdateSchedule(nativeValues[ord]);
            }
        }

        static void checkForUpdate(StammbaumFrame parent, boolean explicitCheck) {
            // Deferred to the Swing event thread because it shows dialogs and opens a dialog-mode
            // window owned by parent.
            SwingUtilities.invokeLater(() -> {
                try {
                    final String updateUrl = Variables.getCompilerVariable("sys.updatesUrl");
                    final UpdateDescriptor descriptor = UpdateChecker.getUpdateDescriptor(updateUrl, ApplicationDisplayMode.GUI);
                    final UpdateDescriptorEntry entry = descriptor.getPossibleUpdateEntry();
                    if (entry != null) {
                        // Open data must be saved before the updater starts; if saveAll returns
                        // false, the update is abandoned without a message.
                        if (!parent.saveAll()) {
                            return;
                        }
                        ApplicationLauncher.launchApplicationInProcess("173", null, null, ApplicationLauncher.WindowMode.DIALOG, parent);
                    } else if (explicitCheck) {
                        JOptionPane.showMessageDialog(parent, I18n.t("frame.update.none"));
                    }
                } catch (Exception ex) {
                    // Errors are shown to the user even for background checks, because this branch
                    // ignores explicitCheck.
                    JOptionPane.showMessageDialog(parent, I18n.t("frame.update.errorMsg"), I18n.t("frame.update.errorTitle"), JOptionPane.ERROR_MESSAGE);
                    ex.printStackTrace();
                }
            });
        }
    }
}
