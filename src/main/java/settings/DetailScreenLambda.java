/*
 * Captures the arguments for SettingsScreens.detailScreen so the call can be made later through
 * the two-argument Function2 interface. The constructor stores sixty-six values. invoke passes all
 * of them in declaration order, followed by the composer and the changed flags it receives. No
 * field is read anywhere else in the class and each is set once, so every invocation repeats the
 * same call with the same captured references.
 */
package settings;

import app.settings.NotificationSettings;

import functions.Function0;
import functions.Function1;
import functions.Function2;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.q1_2;

/**
 * Lambda wrapper for composable function invocations.
 * Captures context and parameters for deferred composable execution.
 */
public final class DetailScreenLambda implements Function2 {
    /**
     * Fields mirror detailScreen's parameter list one for one. The numbered names only count
     * occurrences of each type (twenty q1_2 values, twenty Function0 values and seventeen
     * Function1 values) and say nothing about what each one holds.
     */
    public final q1_2 state1;
    public final Function0 getter1;
    public final Function0 getter2;
    public final Function0 getter3;
    public final Function0 getter4;
    public final q1_2 state2;
    public final Function0 getter5;
    /**
     * From here most q1_2 fields are directly followed by a Function1. The exceptions are state17
     * and state18, which sit next to each other with no handler between them, and state1 and
     * state2, which are followed by Function0 values instead.
     */
    public final q1_2 state3;
    public final Function1 handler1;
    public final q1_2 state4;
    public final Function1 handler2;
    public final q1_2 state5;
    public final Function1 handler3;
    public final q1_2 state6;
    public final Function1 handler4;
    public final Function0 getter6;
    public final q1_2 state7;
    public final Function1 handler5;
    public final q1_2 state8;
    public final Function1 handler6;
    public final q1_2 state9;
    public final Function1 handler7;
    public final q1_2 state10;
    public final Function1 handler8;
    public final Function0 getter7;
    public final q1_2 state11;
    public final Function1 handler9;
    public final q1_2 state12;
    public final Function1 handler10;
    public final q1_2 state13;
    public final Function1 handler11;
    public final q1_2 state14;
    public final Function1 handler12;
    /**
     * The only boolean captured; it sits between handler12 and state15, which is its position in
     * the detailScreen call.
     */
    public final boolean flag;
    public final q1_2 state15;
    public final Function1 handler13;
    public final q1_2 state16;
    public final Function1 handler14;
    public final q1_2 state17;
    public final q1_2 state18;
    /**
     * Passed through unchanged; invoke neither reads nor copies it.
     */
    public final NotificationSettings settings;
    public final Function0 getter8;
    public final Function0 getter9;
    public final Function1 handler15;
    public final Function0 getter10;
    public final Function0 getter11;
    public final Function0 getter12;
    public final Function0 getter13;
    public final Function0 getter14;
    /**
     * The only String captured, forwarded as is.
     */
    public final String text;
    public final Function0 getter15;
    public final Function0 getter16;
    public final q1_2 state19;
    public final Function1 handler16;
    public final Function0 getter17;
    public final Function0 getter18;
    public final Function0 getter19;
    public final q1_2 state20;
    public final Function1 handler17;
    public final Function0 getter20;

    /**
     * The six ints come after all other captured values and just before the composer in the call,
     * so their order must match detailScreen's trailing int parameters.
     */
    public final int intArg1;
    public final int intArg2;
    public final int intArg3;
    public final int intArg4;
    public final int intArg5;
    public final int intArg6;

    /**
     * Creates a lambda with the given context and parameters.
     */
    public DetailScreenLambda(
            q1_2 state1,
            Function0 getter1,
            Function0 getter2,
            Function0 getter3,
            Function0 getter4,
            q1_2 state2,
            Function0 getter5,
            q1_2 state3,
            Function1 handler1,
            q1_2 state4,
            Function1 handler2,
            q1_2 state5,
            Function1 handler3,
            q1_2 state6,
            Function1 handler4,
            Function0 getter6,
            q1_2 state7,
            Function1 handler5,
            q1_2 state8,
            Function1 handler6,
            q1_2 state9,
            Function1 handler7,
            q1_2 state10,
            Function1 handler8,
            Function0 getter7,
            q1_2 state11,
            Function1 handler9,
            q1_2 state12,
            Function1 handler10,
            q1_2 state13,
            Function1 handler11,
            q1_2 state14,
            Function1 handler12,
            boolean flag,
            q1_2 state15,
            Function1 handler13,
            q1_2 state16,
            Function1 handler14,
            q1_2 state17,
            q1_2 state18,
            NotificationSettings settings,
            Function0 getter8,
            Function0 getter9,
            Function1 handler15,
            Function0 getter10,
            Function0 getter11,
            Function0 getter12,
            Function0 getter13,
            Function0 getter14,
            String text,
            Function0 getter15,
            Function0 getter16,
            q1_2 state19,
            Function1 handler16,
            Function0 getter17,
            Function0 getter18,
            Function0 getter19,
            q1_2 state20,
            Function1 handler17,
            Function0 getter20,
            int intArg1,
            int intArg2,
            int intArg3,
            int intArg4,
            int intArg5,
            int intArg6) {
        // Assignments follow the parameter order exactly. Since many parameters share a type,
        // swapping two of the same kind still compiles, so check by name which field each argument
        // lands in when editing this list.
        this.state1 = state1;
        this.getter1 = getter1;
        this.getter2 = getter2;
        this.getter3 = getter3;
        this.getter4 = getter4;
        this.state2 = state2;
        this.getter5 = getter5;
        this.state3 = state3;
        this.handler1 = handler1;
        this.state4 = state4;
        this.handler2 = handler2;
        this.state5 = state5;
        this.handler3 = handler3;
        this.state6 = state6;
        this.handler4 = handler4;
        this.getter6 = getter6;
        this.state7 = state7;
        this.handler5 = handler5;
        this.state8 = state8;
        this.handler6 = handler6;
        this.state9 = state9;
        this.handler7 = handler7;
        this.state10 = state10;
        this.handler8 = handler8;
        this.getter7 = getter7;
        this.state11 = state11;
        this.handler9 = handler9;
        this.state12 = state12;
        this.handler10 = handler10;
        this.state13 = state13;
        this.handler11 = handler11;
        this.state14 = state14;
        this.handler12 = handler12;
        this.flag = flag;
        this.state15 = state15;
        this.handler13 = handler13;
        this.state16 = state16;
        this.handler14 = handler14;
        this.state17 = state17;
        this.state18 = state18;
        this.settings = settings;
        this.getter8 = getter8;
        this.getter9 = getter9;
        this.handler15 = handler15;
        this.getter10 = getter10;
        this.getter11 = getter11;
        this.getter12 = getter12;
        this.getter13 = getter13;
        this.getter14 = getter14;
        this.text = text;
        this.getter15 = getter15;
        this.getter16 = getter16;
        this.state19 = state19;
        this.handler16 = handler16;
        this.getter17 = getter17;
        this.getter18 = getter18;
        this.getter19 = getter19;
        this.state20 = state20;
        this.handler17 = handler17;
        this.getter20 = getter20;
        this.intArg1 = intArg1;
        this.intArg2 = intArg2;
        this.intArg3 = intArg3;
        this.intArg4 = intArg4;
        this.intArg5 = intArg5;
        this.intArg6 = intArg6;
    }

    /**
     * Invokes the composable function with configured parameters.
     *
     * @param composer Composer instance
     * @param changedFlags Changed flags
     */
    @Override
    public final Object invoke(Object composer, Object changedFlags) {
        // The composer must be a Composer and changedFlags an Integer, or the casts throw
        // ClassCastException before detailScreen runs; the result is whatever detailScreen
        // returns. Adding or removing a captured value means changing the field, the constructor,
        // this call and detailScreen together in one shared order. Same-typed neighbours, such as
        // consecutive Function0 arguments, would still compile in the wrong slot.
        return SettingsScreens.detailScreen(state1, getter1, getter2, getter3, getter4, state2, getter5, state3,
                handler1, state4, handler2, state5, handler3, state6, handler4, getter6, state7, handler5, state8,
                handler6, state9, handler7, state10, handler8, getter7, state11, handler9, state12, handler10,
                state13, handler11, state14, handler12, flag, state15, handler13, state16, handler14, state17,
                state18, settings, getter8, getter9, handler15, getter10, getter11, getter12, getter13, getter14,
                text, getter15, getter16, state19, handler16, getter17, getter18, getter19, state20, handler17,
                getter20, intArg1, intArg2, intArg3, intArg4, intArg5, intArg6, (Composer) composer,
                (Integer) changedFlags);
    }
}
