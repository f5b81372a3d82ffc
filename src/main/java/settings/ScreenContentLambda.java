/*
 * Captures the fifteen arguments of SettingsScreens.screenContent so it can be called later
 * through Function2. invoke appends the composer and changed flags it receives and returns
 * screenContent's result.
 */
package settings;

import ui.ComposerHandle;

import functions.Function0;
import functions.Function1;
import functions.Function2;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.q1_2;

/**
 * Lambda wrapper for composable function invocations.
 * Captures context and parameters for deferred composable execution.
 */
public final class ScreenContentLambda implements Function2 {
    /**
     * A ComposerHandle, forwarded unchanged as screenContent's first argument.
     */
    public final ComposerHandle resourceIds;
    /**
     * Five q1_2 fields each precede a Function1, and screenContent receives them in that paired
     * order; titleProvider and contentProvider are the two Function0 values.
     */
    public final q1_2 headerState;
    public final Function1 onAction;
    public final q1_2 footerState;
    public final Function1 onDismiss;
    public final Function0 titleProvider;
    public final q1_2 bodyState;
    public final Function1 onClick;
    public final q1_2 extraState;
    public final Function1 onSelect;
    public final q1_2 contentState;
    public final Function1 onRefresh;
    public final Function0 contentProvider;

    /**
     * The two ints are passed last before the composer, flagsA then flagsB.
     */
    public final int flagsA;
    public final int flagsB;

    /**
     * Creates a lambda with the given context and parameters.
     */
    public ScreenContentLambda(
            ComposerHandle resourceIds,
            q1_2 headerState,
            Function1 onAction,
            q1_2 footerState,
            Function1 onDismiss,
            Function0 titleProvider,
            q1_2 bodyState,
            Function1 onClick,
            q1_2 extraState,
            Function1 onSelect,
            q1_2 contentState,
            Function1 onRefresh,
            Function0 contentProvider,
            int flagsA,
            int flagsB) {
        // Each argument is stored once under the field of the same name, with no checks.
        this.resourceIds = resourceIds;
        this.headerState = headerState;
        this.onAction = onAction;
        this.footerState = footerState;
        this.onDismiss = onDismiss;
        this.titleProvider = titleProvider;
        this.bodyState = bodyState;
        this.onClick = onClick;
        this.extraState = extraState;
        this.onSelect = onSelect;
        this.contentState = contentState;
        this.onRefresh = onRefresh;
        this.contentProvider = contentProvider;
        this.flagsA = flagsA;
        this.flagsB = flagsB;
    }

    /**
     * Invokes the composable function with configured parameters.
     *
     * @param composer Composer instance
     * @param changedFlags Changed flags
     */
    @Override
    public final Object invoke(Object composer, Object changedFlags) {
        // The casts throw ClassCastException unless the composer is a Composer and changedFlags an
        // Integer. Any change to the captured values must be mirrored here and in screenContent,
        // in the same order.
        return SettingsScreens.screenContent(resourceIds, headerState, onAction, footerState, onDismiss,
                titleProvider, bodyState, onClick, extraState, onSelect, contentState, onRefresh, contentProvider,
                flagsA, flagsB, (Composer) composer, (Integer) changedFlags);
    }
}
