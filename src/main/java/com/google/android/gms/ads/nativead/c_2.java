/*
 * Immutable set of nine native ad options, built by the nested builder. The builder starts from
 * defaults, and each setter overwrites fields and returns the builder for chaining. a() copies the
 * current values into a new options object through package-private getters. The builder can be
 * reused, and later changes to it do not affect objects already built.
 */
package com.google.android.gms.ads.nativead;

import media.MediaOptions;

public final class c_2 {

    private final int h;
    private final int d;
    private final int b;
    private final boolean g;
    private final boolean f;
    private final int i;
    private final boolean a;
    private final boolean c;
    private final MediaOptions e;

    /**
     * Field letters differ between the builder and this class; for example builder.c(5) sets
     * builder field e, m() copies it into d here, and a() then returns 5.
     */
    c_2(a_2 builder, byte[] bytes) {
        this.a = builder.i();
        this.b = builder.j();
        this.c = builder.k();
        this.d = builder.m();
        this.e = builder.l();
        this.f = builder.n();
        this.g = builder.o();
        this.h = builder.p();
        this.i = builder.r();
    }

    public int a() {
        return d;
    }

    public int b() {
        return b;
    }

    public MediaOptions c() {
        return e;
    }

    public boolean d() {
        return c;
    }

    public boolean e() {
        return a;
    }

    public final boolean f() {
        return f;
    }

    public final int g() {
        return h;
    }

    public final boolean h() {
        return g;
    }

    public final int i() {
        return i;
    }

    public static final class a_2 {
        private int h;
        private int b;
        private boolean g;
        private int i;
        private boolean a;
        private boolean c;
        private MediaOptions d;
        private boolean f;
        private int e;

        /**
         * The int fields e and i default to 1, h and b to 0, and every flag to false; the media
         * options stay null until h(MediaOptions) is called.
         */
        public a_2() {
            a = false;
            b = 0;
            c = false;
            e = 1;
            f = false;
            g = false;
            h = 0;
            i = 1;
        }

        public a_2 c(int value) {
            e = value;
            return this;
        }

        public a_2 h(MediaOptions value) {
            d = value;
            return this;
        }

        public a_2 f(boolean value) {
            c = value;
            return this;
        }

        public a_2 g(boolean value) {
            a = value;
            return this;
        }

        public a_2 d(int value) {
            b = value;
            return this;
        }

        public a_2 e(boolean value) {
            f = value;
            return this;
        }

        /**
         * The int and the flag are always stored together; in the built object they become h and
         * g, read back through g() and h().
         */
        public a_2 b(int value, boolean flag) {
            g = flag;
            h = value;
            return this;
        }

        public final a_2 q(int value) {
            i = value;
            return this;
        }

        public c_2 a() {
            return new c_2(this, null);
        }

        final boolean i() {
            return a;
        }

        final int j() {
            return b;
        }

        final boolean k() {
            return c;
        }

        final MediaOptions l() {
            return d;
        }

        final int m() {
            return e;
        }

        final boolean n() {
            return f;
        }

        final boolean o() {
            return g;
        }

        final int p() {
            return h;
        }

        final int r() {
            return i;
        }
    }
}
