package app.teldetia.car;

public final class R {
    public static final class attr {}
    public static final class drawable {
        public static final int ic_stat = 0x7f020000;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }
    public static final class xml {
        public static final int device_filter = 0x7f040000;
    }
}
