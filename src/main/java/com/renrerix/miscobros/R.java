package com.renrerix.miscobros;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_green = 2131034176;

        private color() {}
    }

    public static final class drawable {
        public static int ic_bank_balance = 2131165292;
        public static int ic_client_camera = 2131165299;
        public static int ic_client_destination = 2131165300;
        public static int ic_client_edit = 2131165301;
        public static int ic_client_mail = 2131165302;
        public static int ic_client_map = 2131165303;
        public static int ic_client_notes = 2131165304;
        public static int ic_client_origin = 2131165305;
        public static int ic_client_person = 2131165306;
        public static int ic_client_phone = 2131165307;
        public static int ic_client_photo = 2131165308;
        public static int ic_client_pin = 2131165309;
        public static int ic_client_recent = 2131165310;
        public static int ic_launcher_coin = 2131165311;
        public static int ic_logout = 2131165312;
        public static int ic_ride_restart = 2131165313;
        public static int ic_ride_speed = 2131165314;
        public static int ic_schedule_bell = 2131165315;
        public static int ic_schedule_car = 2131165316;
        public static int ic_schedule_repeat = 2131165317;
        public static int ic_scheduled_trip = 2131165318;
        public static int miscobros_fondo_billete = 2131165319;
        public static int miscobros_titulo = 2131165320;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {}
    }

    public static final class xml {
        public static int client_camera_paths = 2131755008;

        private xml() {}
    }
}
