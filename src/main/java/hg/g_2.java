/*
 * Gathers static entry points that each pass their arguments, unchanged and in the same order, to
 * one static method of another class in package hg and, except for the void method p, return that
 * method's result. The class has no fields, so these calls share no state here and may come in any
 * order; any ordering or threading rules belong to the target methods. Methods with a trailing
 * Ff.d_2 parameter return Object rather than a typed value.
 */
package hg;

public final class g_2 {
    /**
     * The wildcards accept a source of any subtype of T and a transform that takes any supertype
     * of T, while the returned e_2 is typed exactly R.
     */
    public static final <T, R> e_2<R> A(e_2<? extends T> source,
            Nf.p_2<? super T, ? super Ff.d_2<? super R>, ? extends Object> transform) {
        return s_2.d(source, transform);
    }

    public static final <T> gg.w_2<T> B(e_2<? extends T> source, app.coroutines.N_2 scope) {
        return i_2.d(source, scope);
    }

    /**
     * initialValue has type T, the same T the returned L_2 carries, while the source may produce
     * any subtype of T.
     */
    public static final <T> L_2<T> C(e_2<? extends T> source, app.coroutines.N_2 scope, H_2 sharing, T initialValue) {
        return u_2.e(source, scope, sharing, initialValue);
    }

    /**
     * timeout is not checked here, so zero or negative values reach l_2.a unchanged.
     */
    public static final <T> e_2<T> D(e_2<? extends T> source, long timeout) {
        return l_2.a(source, timeout);
    }

    public static final <T, R> e_2<R> E(e_2<? extends T> source,
            Nf.q_2<? super f_2<? super R>, ? super T, ? super Ff.d_2<? super Af.D_2>, ? extends Object> transform) {
        return s_2.e(source, transform);
    }

    public static final <T> B_2<T> a(w_2<T> mutable) {
        return u_2.a(mutable);
    }

    public static final <T> L_2<T> b(x_2<T> mutable) {
        return u_2.b(mutable);
    }

    public static final <T> e_2<T> c(e_2<? extends T> source, int capacity, gg.a_2 overflow) {
        return k_2.a(source, capacity, overflow);
    }

    /**
     * Raw-typed form of c with two more arguments, mask and marker, passed through to k_2.b; its
     * result is a raw e_2, so assigning it to a parameterized type is an unchecked conversion.
     */
    public static e_2 d(e_2 source, int capacity, gg.a_2 overflow, int mask, Object marker) {
        return k_2.b(source, capacity, overflow, mask, marker);
    }

    /**
     * e, h and v each build an e_2 from a block alone, with no source, through h_2.a, h_2.b and
     * h_2.c; the block of v receives an f_2 where the other two receive a gg.u_2.
     */
    public static final <T> e_2<T> e(Nf.p_2<? super gg.u_2<? super T>, ? super Ff.d_2<? super Af.D_2>, ? extends Object> block) {
        return h_2.a(block);
    }

    public static final <T> e_2<T> f(e_2<? extends T> source,
            Nf.q_2<? super f_2<? super T>, ? super Throwable, ? super Ff.d_2<? super Af.D_2>, ? extends Object> action) {
        return q_2.a(source, action);
    }

    public static final <T> Object g(e_2<? extends T> source, f_2<? super T> collector, Ff.d_2<? super Throwable> completion) {
        return q_2.b(source, collector, completion);
    }

    public static final <T> e_2<T> h(Nf.p_2<? super gg.u_2<? super T>, ? super Ff.d_2<? super Af.D_2>, ? extends Object> block) {
        return h_2.b(block);
    }

    public static final Object i(e_2<?> source, Ff.d_2<? super Af.D_2> completion) {
        return j_2.a(source, completion);
    }

    public static final <T> Object j(e_2<? extends T> source,
            Nf.p_2<? super T, ? super Ff.d_2<? super Af.D_2>, ? extends Object> action, Ff.d_2<? super Af.D_2> completion) {
        return j_2.b(source, action, completion);
    }

    public static final <T> e_2<T> k(e_2<? extends T> source) {
        return o_2.e(source);
    }

    /**
     * count is passed on unchecked, so how zero or negative counts behave is decided by r_2.a.
     */
    public static final <T> e_2<T> l(e_2<? extends T> source, int count) {
        return r_2.a(source, count);
    }

    public static final <T> e_2<T> m(e_2<? extends T> source,
            Nf.p_2<? super T, ? super Ff.d_2<? super Boolean>, ? extends Object> predicate) {
        return r_2.b(source, predicate);
    }

    public static final <T> Object n(f_2<? super T> collector, gg.w_2<? extends T> channel, Ff.d_2<? super Af.D_2> completion) {
        return i_2.b(collector, channel, completion);
    }

    public static final <T> Object o(f_2<? super T> collector, e_2<? extends T> source, Ff.d_2<? super Af.D_2> completion) {
        return j_2.c(collector, source, completion);
    }

    public static final void p(f_2<?> collector) {
        p_2.a(collector);
    }

    public static final <T> Object q(e_2<? extends T> source,
            Nf.p_2<? super T, ? super Ff.d_2<? super Boolean>, ? extends Object> predicate, Ff.d_2<? super T> completion) {
        return t_2.a(source, predicate, completion);
    }

    public static final <T> Object r(e_2<? extends T> source, Ff.d_2<? super T> completion) {
        return t_2.b(source, completion);
    }

    public static final <T> e_2<T> s(e_2<? extends e_2<? extends T>> source) {
        return s_2.a(source);
    }

    public static final <T> e_2<T> t(e_2<? extends e_2<? extends T>> source, int concurrency) {
        return s_2.b(source, concurrency);
    }

    /**
     * Raw-typed form of t, with mask and marker passed through to s_2.c.
     */
    public static e_2 u(e_2 source, int concurrency, int mask, Object marker) {
        return s_2.c(source, concurrency, mask, marker);
    }

    public static final <T> e_2<T> v(Nf.p_2<? super f_2<? super T>, ? super Ff.d_2<? super Af.D_2>, ? extends Object> block) {
        return h_2.c(block);
    }

    public static final <T1, T2, R> e_2<R> w(e_2<? extends T1> first, e_2<? extends T2> second,
            Nf.q_2<? super T1, ? super T2, ? super Ff.d_2<? super R>, ? extends Object> transform) {
        return v_2.b(first, second, transform);
    }

    public static final <T> e_2<T> x(T value) {
        return h_2.d(value);
    }

    /**
     * Called with no arguments, y passes an empty array to h_2.e; x instead passes its single
     * value.
     */
    public static final <T> e_2<T> y(T... values) {
        return h_2.e(values);
    }

    public static final <T> e_2<T> z(e_2<? extends T> source, Ff.g_2 context) {
        return k_2.d(source, context);
    }
}
