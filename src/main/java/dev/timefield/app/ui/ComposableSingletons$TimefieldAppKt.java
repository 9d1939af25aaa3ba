/*
 * Holds two composable lambdas, each created once in a static field so every use gets the same
 * object. The gate lambda renders CameraPermissionGate and hands it the camera lambda as its
 * content, so CameraScreen is composed through the gate. Both lambdas have the same shape. They
 * record source information, then either run the body or skip it, and they bracket the body with
 * trace events only while tracing is on.
 */
package dev.timefield.app.ui;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import dev.timefield.app.ui.camera.CameraScreenKt;
import dev.timefield.app.ui.permission.CameraPermissionGateKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

// Cached composable lambdas used by TimefieldApp: the camera screen wrapped in the permission gate.
public final class ComposableSingletons$TimefieldAppKt {
    public static final ComposableSingletons$TimefieldAppKt INSTANCE = new ComposableSingletons$TimefieldAppKt();
    /**
     * Wraps CameraScreen; the integer key identifies this lambda's group and is reused in its
     * trace event name.
     */
    private static Function2<Composer, Integer, Unit> cameraScreenContent = (Function2) ComposableLambdaKt.composableLambdaInstance(-1887083768,
            false, (Function2<Composer, Integer, Unit>) (composer, changedArg) -> {
        int changed = (int) changedArg;
        ComposerKt.sourceInformation(composer, "C10@333L14:TimefieldApp.kt#8kyepx");
        // The low bits of changed let the composer skip the body when nothing changed;
        // skipToGroupEnd in the else branch keeps the group structure intact.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-1887083768, changed, -1,
                        "dev.timefield.app.ui.ComposableSingletons$TimefieldAppKt.lambda$-1887083768.<anonymous> (TimefieldApp.kt:10)");
            }
            CameraScreenKt.CameraScreen(composer, 0);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    });
    private static Function2<Composer, Integer, Unit> permissionGateContent = (Function2) ComposableLambdaKt.composableLambdaInstance(-308957484,
            false, (Function2<Composer, Integer, Unit>) (composer, changedArg) -> {
        int changed = (int) changedArg;
        ComposerKt.sourceInformation(composer, "C10@293L57:TimefieldApp.kt#8kyepx");
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(-308957484, changed, -1,
                        "dev.timefield.app.ui.ComposableSingletons$TimefieldAppKt.lambda$-308957484.<anonymous> (TimefieldApp.kt:10)");
            }
            // The gate receives the cached camera lambda rather than a new one, so it gets the
            // same instance on every recomposition.
            CameraPermissionGateKt.CameraPermissionGate(ComposableSingletons$TimefieldAppKt.cameraScreenContent,
                    composer, 6);
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    });

    /**
     * Both getters return the cached instances, so callers reuse them instead of creating new
     * lambdas.
     */
    public final Function2<Composer, Integer, Unit> getLambda$_1887083768$app_debug() {
        return cameraScreenContent;
    }

    public final Function2<Composer, Integer, Unit> getLambda$_308957484$app_debug() {
        return permissionGateContent;
    }
}
