package androidx.coordinatorlayout;

public final class R {
    private R() {
    }

    public static final class attr {

        public static int coordinatorLayoutStyle = 2130903311;
        public static int keylines = 2130903579;
        public static int layout_anchor = 2130903590;
        public static int layout_anchorGravity = 2130903591;
        public static int layout_behavior = 2130903592;
        public static int layout_dodgeInsetEdges = 2130903637;
        public static int layout_insetEdge = 2130903646;
        public static int layout_keyline = 2130903647;
        public static int statusBarBackground = 2130903942;

        private attr() {
        }
    }

    public static final class id {

        public static int bottom = 2131230806;
        public static int end = 2131230870;
        public static int left = 2131230922;
        public static int none = 2131230997;
        public static int right = 2131231028;
        public static int start = 2131231094;
        public static int top = 2131231139;

        private id() {
        }
    }

    public static final class style {

        public static int Widget_Support_CoordinatorLayout = 2131756114;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] CoordinatorLayout;
        public static int CoordinatorLayout_Layout_android_layout_gravity;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
        public static int[] CoordinatorLayout_Layout;

        public static int CoordinatorLayout_keylines;
        public static int CoordinatorLayout_statusBarBackground = 1;


        private styleable() {
        }

        static {
            CoordinatorLayout = new int[]{2130903579, 2130903942};
            CoordinatorLayout_Layout = new int[]{16842931, 2130903590, 2130903591, 2130903592, 2130903637, 2130903646, 2130903647};
        }
    }
}
