package com.mirino.appsettings;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int button_radio=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int loading2=0x7f020002;
        public static final int radio_off=0x7f020003;
        public static final int radio_off_pressed=0x7f020004;
        public static final int radio_on=0x7f020005;
        public static final int radio_on_pressed=0x7f020006;
        public static final int trashcan2=0x7f020007;
    }
    public static final class id {
        public static final int box1=0x7f060000;
        public static final int box2=0x7f060004;
        public static final int box4=0x7f06000a;
        public static final int button1=0x7f06000f;
        public static final int deleted=0x7f06000d;
        public static final int full=0x7f060007;
        public static final int imageButton1=0x7f06000c;
        public static final int imageView1=0x7f060002;
        public static final int listView1=0x7f060010;
        public static final int radioGroup1=0x7f060006;
        public static final int sep1=0x7f060003;
        public static final int sep2=0x7f060009;
        public static final int system=0x7f060008;
        public static final int textView1=0x7f060001;
        public static final int textView2=0x7f060005;
        public static final int textView3=0x7f06000b;
        public static final int top=0x7f06000e;
    }
    public static final class layout {
        public static final int item=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int cancel=0x7f040004;
        public static final int choose_app_size=0x7f040003;
        public static final int continue_string=0x7f040002;
        public static final int default_string=0x7f040006;
        public static final int delete=0x7f04000c;
        public static final int delete_string=0x7f04000b;
        public static final int done=0x7f040009;
        public static final int hello=0x7f040000;
        public static final int large_phone=0x7f040007;
        public static final int msg=0x7f04000d;
        public static final int phone=0x7f040008;
        public static final int restart=0x7f040005;
        public static final int tablet=0x7f04000a;
    }
    public static final class style {
        public static final int themeB=0x7f050000;
    }
}
