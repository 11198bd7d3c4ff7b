package com.google.firebase.l;

public interface f_2 {
    /**
     * Codes 0-3; COMBINED's 3 equals SDK's 1 plus GLOBAL's 2.
     */
    public enum a_2 {
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);

        private final int u;

        a_2(int val) {
            this.u = val;
        }

        public int a() {
            return this.u;
        }
    }

    a_2 a(String str);
}
