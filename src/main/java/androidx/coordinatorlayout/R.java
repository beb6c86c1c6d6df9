package androidx.coordinatorlayout;

public final class R {

    public static final class attr {
        public static final int keylines = 2130969223;
        public static final int layout_anchor = 2130969235;
        public static final int layout_anchorGravity = 2130969236;
        public static final int layout_behavior = 2130969237;
        public static final int layout_dodgeInsetEdges = 2130969286;
        public static final int layout_insetEdge = 2130969296;
        public static final int layout_keyline = 2130969297;
        public static final int statusBarBackground = 2130969661;
        public static final int coordinatorLayoutStyle = 2130968918;

        private attr() {
        }
    }

    public static final class id {
        public static final int bottom = 2131296355;
        public static final int end = 2131296448;
        public static final int left = 2131296518;
        public static final int none = 2131296603;
        public static final int right = 2131296656;
        public static final int start = 2131296718;
        public static final int top = 2131296767;

        private id() {
        }
    }

    public static final class style {
        public static final int Widget_Support_CoordinatorLayout = 2131821732;

        private style() {
        }
    }

    public static final class styleable {
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;
        public static final int[] CoordinatorLayout = {2130969223, 2130969661};
        public static final int[] CoordinatorLayout_Layout = {16842931, 2130969235, 2130969236, 2130969237, 2130969286, 2130969296, 2130969297};

        private styleable() {
        }
    }

    private R() {
    }
}
