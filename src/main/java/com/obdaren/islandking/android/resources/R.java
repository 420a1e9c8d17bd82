package com.obdaren.islandking.android.resources;

public final class R {
    private R() {}

      public static final class xml {
        private xml() {}

        public static final int file_paths = 2131689472;
        public static final int network_security_config = 2131689473;
    }

      public static final class string {
        private string() {}

        public static final int app_name = 2131492903;
    }

      public static final class raw {
        private raw() {}

        public static final int attack = 2131427328;

        public static final int back = 2131427329;
    }
}
