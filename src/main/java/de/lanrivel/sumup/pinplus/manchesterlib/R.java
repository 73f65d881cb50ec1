package de.lanrivel.sumup.pinplus.manchesterlib;

public final class R {
    private R() {}

    public static final class raw {
        public static final int silence;

        static {
            silence = 0x7f100002;
        }

        private raw() {}
    }
}
