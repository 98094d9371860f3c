package com.ralladex.app;

public final class R {
    private R() {}
    public static final class layout { public static int activity_main = 2131427356; private layout() {} }
    public static final class xml { public static int file_paths = 2131755009; public static int config = 2131755008; public static int regles_extraction = 2131755010; private xml() {} }
    public static final class mipmap {
        public static int ic_icone_silence = 2131492864;
        public static int ic_icone_sirene = 2131492865;
        public static int ic_launcher = 2131492866;
        public static int ic_launcher_foreground = 2131492867;
        public static int ic_launcher_round = 2131492868;
        public static int ic_leurre_boussole = 2131492869;
        public static int ic_leurre_horloge = 2131492870;
        private mipmap() {}
    }
    public static final class drawable {
        public static int ic_launcher_foreground = 2131165305;
        public static int splash = 2131165330;
        public static int ic_stat_oria = 2131165310;
        // Icônes flottantes
        public static int icone_sirene = 2131165314;
        public static int icone_silence = 2131165313;
        public static int icone_sourd = 2131165315;
        public static int icone_sourd_actif = 2131165316;
        // Fonds + calques d'icônes personnalisées
        public static int ic_icone_fond = 2131165301;
        public static int ic_icone_sirene_avant = 2131165303;
        public static int ic_icone_silence_avant = 2131165302;
        public static int ic_leurre_horloge_fond = 2131165309;
        public static int ic_leurre_horloge_avant = 2131165308;
        public static int ic_leurre_boussole_fond = 2131165307;
        public static int ic_leurre_boussole_avant = 2131165306;
        public static int ic_launcher_background = 2131165304;
        private drawable() {}
    }
    public static final class style {
        public static int AppTheme_NoActionBarLaunch = 2131623943;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme = 2131623941;
        public static int OriaInvisible = 2131624107;
        private style() {}
    }
    public static final class color { public static int ic_launcher_background = 2131034179; private color() {} }
    public static final class string {
        public static int title_activity_main = 2131558463;
        public static int package_name = 2131558460;
        public static int custom_url_scheme = 2131558454;
        public static int app_name = 2131558428;
        public static int icone_sirene = 2131558456;
        public static int icone_silence = 2131558455;
        public static int leurre_horloge = 2131558458;
        public static int leurre_boussole = 2131558457;
        private string() {}
    }
}
