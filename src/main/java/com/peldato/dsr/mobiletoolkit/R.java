package com.peldato.dsr.mobiletoolkit;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int gray = 0x7f070138;
        public static int green = 0x7f070139;
        public static int microphone = 0x7f070176;
        public static int red = 0x7f0701b6;
        public static int yellow = 0x7f0701d7;
    }

    public static final class id {
        private id() {}

        public static int FrameLayout01 = 0x7f080005;
        public static int WaveView = 0x7f080011;
        public static int appNameText = 0x7f08007b;
        public static int cancel_button = 0x7f0800bf;
        public static int line1 = 0x7f0801a7;
        public static int login_button = 0x7f0801b9;
        public static int login_note = 0x7f0801ba;
        public static int microphoneImage = 0x7f0801d9;
        public static int pass_Text = 0x7f08023c;
        public static int progressBar1 = 0x7f08024e;
        public static int progressbar = 0x7f080251;
        public static int promptTextView = 0x7f080252;
        public static int tableRow1 = 0x7f080304;
        public static int tableRow2 = 0x7f080305;
        public static int textView1 = 0x7f08031d;
        public static int updateText = 0x7f080386;
        public static int user_Text = 0x7f080389;
    }

    public static final class layout {
        private layout() {}

        public static int longin = 0x7f0b0062;
        public static int longin2 = 0x7f0b0063;
        public static int recognizerintent = 0x7f0b00bc;
    }

    public static final class raw {
        private raw() {}

        public static int pico_end = 0x7f100003;
        public static int pico_start = 0x7f100004;
    }

    public static final class string {
        private string() {}

        public static int err_cant_connect = 0x7f1100f3;
        public static int login_button = 0x7f110146;
        public static int login_password = 0x7f110147;
        public static int login_prompt = 0x7f110148;
        public static int login_title = 0x7f110149;
        public static int login_userid = 0x7f11014a;
        public static int recognizerintent_btn_end = 0x7f110258;
        public static int recognizerintent_err_audio = 0x7f110259;
        public static int recognizerintent_err_busy = 0x7f11025a;
        public static int recognizerintent_err_client = 0x7f11025b;
        public static int recognizerintent_err_network = 0x7f11025c;
        public static int recognizerintent_err_recognition = 0x7f11025d;
        public static int recognizerintent_err_server = 0x7f11025e;
        public static int recognizerintent_recognition = 0x7f11025f;
        public static int recognizerintent_recordstart = 0x7f110260;
        public static int recognizerintent_recordwait = 0x7f110261;
        public static int recognizerintent_version = 0x7f110262;
    }
}
