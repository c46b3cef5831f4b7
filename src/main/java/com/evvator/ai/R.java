package com.evvator.ai;

public final class R {
    private R() {}

    public static final class color {
        public static int bg = 0x7f050021;
        public static int bg2 = 0x7f050022;
        public static int black = 0x7f050023;
        public static int brand = 0x7f050024;
        public static int brand2 = 0x7f050025;
        public static int card = 0x7f050030;
        public static int card2 = 0x7f050031;
        public static int danger = 0x7f050036;
        public static int gold = 0x7f050065;
        public static int gold_dark = 0x7f050066;
        public static int gold_light = 0x7f050067;
        public static int ic_launcher_background = 0x7f05006a;
        public static int icon_bg = 0x7f05006b;
        public static int line = 0x7f05006c;
        public static int muted = 0x7f0502fb;
        public static int text = 0x7f050313;
        public static int white = 0x7f050316;

        private color() {}
    }

    public static final class drawable {
        public static int bg_app = 0x7f070079;
        public static int bg_avatar = 0x7f07007a;
        public static int bg_badge = 0x7f07007b;
        public static int bg_bottom_dock = 0x7f07007c;
        public static int bg_brand = 0x7f07007d;
        public static int bg_button_dark = 0x7f07007e;
        public static int bg_card = 0x7f07007f;
        public static int bg_card_gold = 0x7f070080;
        public static int bg_card_premium = 0x7f070081;
        public static int bg_chip = 0x7f070082;
        public static int bg_chip_gold = 0x7f070083;
        public static int bg_cover_halo = 0x7f070084;
        public static int bg_cover_small = 0x7f070085;
        public static int bg_dot = 0x7f070086;
        public static int bg_glass_chip = 0x7f070087;
        public static int bg_glass_icon = 0x7f070088;
        public static int bg_gold_button = 0x7f070089;
        public static int bg_gold_outline = 0x7f07008a;
        public static int bg_icon = 0x7f07008b;
        public static int bg_input = 0x7f07008c;
        public static int bg_login = 0x7f07008d;
        public static int bg_mini = 0x7f07008e;
        public static int bg_nav = 0x7f07008f;
        public static int bg_play_button = 0x7f070090;
        public static int bg_player = 0x7f070091;
        public static int bg_player_scrim = 0x7f070092;
        public static int bg_progress = 0x7f070093;
        public static int bg_scene_01 = 0x7f070094;
        public static int bg_scene_01_thumb = 0x7f070095;
        public static int bg_scene_02 = 0x7f070096;
        public static int bg_scene_02_thumb = 0x7f070097;
        public static int bg_scene_03 = 0x7f070098;
        public static int bg_scene_03_thumb = 0x7f070099;
        public static int bg_scene_04 = 0x7f07009a;
        public static int bg_scene_04_thumb = 0x7f07009b;
        public static int bg_scene_05 = 0x7f07009c;
        public static int bg_scene_05_thumb = 0x7f07009d;
        public static int bg_scene_06 = 0x7f07009e;
        public static int bg_scene_06_thumb = 0x7f07009f;
        public static int bg_scene_07 = 0x7f0700a0;
        public static int bg_scene_07_thumb = 0x7f0700a1;
        public static int bg_scene_08 = 0x7f0700a2;
        public static int bg_scene_08_thumb = 0x7f0700a3;
        public static int bg_scene_09 = 0x7f0700a4;
        public static int bg_scene_09_thumb = 0x7f0700a5;
        public static int bg_scene_10 = 0x7f0700a6;
        public static int bg_scene_10_thumb = 0x7f0700a7;
        public static int bg_style_champagne = 0x7f0700a8;
        public static int bg_style_ember = 0x7f0700a9;
        public static int bg_style_ink = 0x7f0700aa;
        public static int bg_style_obsidian = 0x7f0700ab;
        public static int bg_style_starry = 0x7f0700ac;
        public static int bg_style_white = 0x7f0700ad;
        public static int bg_svip_badge = 0x7f0700ae;
        public static int bg_vip_badge = 0x7f0700af;
        public static int bg_wallpaper_item = 0x7f0700b0;
        public static int bg_wallpaper_item_selected = 0x7f0700b1;
        public static int ic_arrow = 0x7f0700bf;
        public static int ic_back = 0x7f0700c1;
        public static int ic_check = 0x7f0700c8;
        public static int ic_clock = 0x7f0700ca;
        public static int ic_crown = 0x7f0700cc;
        public static int ic_crown_small = 0x7f0700cd;
        public static int ic_download = 0x7f0700ce;
        public static int ic_headphone = 0x7f0700cf;
        public static int ic_headset = 0x7f0700d0;
        public static int ic_launcher = 0x7f0700d2;
        public static int ic_launcher_foreground = 0x7f0700d3;
        public static int ic_lock = 0x7f0700d4;
        public static int ic_logo = 0x7f0700d5;
        public static int ic_logout = 0x7f0700d6;
        public static int ic_music = 0x7f0700de;
        public static int ic_next = 0x7f0700df;
        public static int ic_pause = 0x7f0700e0;
        public static int ic_person = 0x7f0700e1;
        public static int ic_play = 0x7f0700e2;
        public static int ic_prev = 0x7f0700e3;
        public static int ic_quality = 0x7f0700e4;
        public static int ic_refresh = 0x7f0700e5;
        public static int ic_settings = 0x7f0700e7;
        public static int ic_star_filled = 0x7f0700e8;
        public static int ic_star_outline = 0x7f0700e9;
        public static int ic_thumb = 0x7f0700ea;
        public static int ic_trash = 0x7f0700eb;
        public static int logo_gem = 0x7f0700ed;

        private drawable() {}
    }

    public static final class id {
        public static int bottomNav = 0x7f080058;
        public static int btnAccountLogin = 0x7f08005a;
        public static int btnCacheBack = 0x7f08005b;
        public static int btnClearCache = 0x7f08005c;
        public static int btnCover = 0x7f08005d;
        public static int btnDelete = 0x7f08005e;
        public static int btnDownload = 0x7f08005f;
        public static int btnDownloadBig = 0x7f080060;
        public static int btnFav = 0x7f080061;
        public static int btnFavBig = 0x7f080062;
        public static int btnLogout = 0x7f080063;
        public static int btnLyricStyle = 0x7f080064;
        public static int btnMiniNext = 0x7f080065;
        public static int btnMiniPlay = 0x7f080066;
        public static int btnNextBig = 0x7f080067;
        public static int btnNowBack = 0x7f080068;
        public static int btnPlayBig = 0x7f080069;
        public static int btnPlayMode = 0x7f08006a;
        public static int btnPrevBig = 0x7f08006b;
        public static int btnQualityNow = 0x7f08006c;
        public static int btnRefresh = 0x7f08006d;
        public static int btnRenew = 0x7f08006e;
        public static int btnScanLogin = 0x7f08006f;
        public static int btnScopeDownload = 0x7f080070;
        public static int btnScopeDownloads = 0x7f080071;
        public static int btnScopeFavorites = 0x7f080072;
        public static int btnSleep = 0x7f080073;
        public static int btnStemBgm = 0x7f080074;
        public static int btnStemOriginal = 0x7f080075;
        public static int btnStemVocal = 0x7f080076;
        public static int btnWallpaper = 0x7f080077;
        public static int btnWallpaperAlbum = 0x7f080078;
        public static int btnWallpaperReset = 0x7f080079;
        public static int cardCacheStat = 0x7f08007d;
        public static int cardFavStat = 0x7f08007e;
        public static int cardProfile = 0x7f08007f;
        public static int coverBig = 0x7f080099;
        public static int coverMini = 0x7f08009a;
        public static int emptyCache = 0x7f0800c0;
        public static int emptyView = 0x7f0800c1;
        public static int etLoginAccount = 0x7f0800c8;
        public static int etLoginPassword = 0x7f0800c9;
        public static int etSearch = 0x7f0800ca;
        public static int gridWallpaper = 0x7f0800e3;
        public static int ivAvatar = 0x7f0800f9;
        public static int ivCover = 0x7f0800fa;
        public static int ivWallpaper = 0x7f0800fb;
        public static int loginWaiting = 0x7f080108;
        public static int lyricsBox = 0x7f080109;
        public static int lyricsScroll = 0x7f08010a;
        public static int mainRoot = 0x7f08010c;
        public static int miniPlayer = 0x7f08012a;
        public static int navListen = 0x7f08014a;
        public static int navListenIcon = 0x7f08014b;
        public static int navListenText = 0x7f08014c;
        public static int navMine = 0x7f08014d;
        public static int navMineIcon = 0x7f08014e;
        public static int navMineText = 0x7f08014f;
        public static int pageCache = 0x7f080171;
        public static int pageListen = 0x7f080172;
        public static int pageLogin = 0x7f080173;
        public static int pageMine = 0x7f080174;
        public static int pageNowPlaying = 0x7f080175;
        public static int progressSongs = 0x7f080185;
        public static int recycler = 0x7f08018b;
        public static int recyclerCache = 0x7f08018c;
        public static int rowAbout = 0x7f080194;
        public static int rowCache = 0x7f080195;
        public static int rowFavorites = 0x7f080196;
        public static int rowLyricStyle = 0x7f080197;
        public static int rowMineWallpaper = 0x7f080198;
        public static int rowQuality = 0x7f080199;
        public static int rowReconnect = 0x7f08019a;
        public static int rowService = 0x7f08019b;
        public static int rowWallpaper = 0x7f08019c;
        public static int seekNow = 0x7f0801b2;
        public static int styleList = 0x7f0801d5;
        public static int tvAccount = 0x7f080209;
        public static int tvAvatar = 0x7f08020a;
        public static int tvCacheSize = 0x7f08020b;
        public static int tvCacheTotal = 0x7f08020c;
        public static int tvCount = 0x7f08020d;
        public static int tvCover = 0x7f08020e;
        public static int tvDownloadBig = 0x7f08020f;
        public static int tvExpire = 0x7f080210;
        public static int tvFavCount = 0x7f080211;
        public static int tvLoginStatus = 0x7f080212;
        public static int tvLyricValue = 0x7f080213;
        public static int tvMemberBadge = 0x7f080214;
        public static int tvMineFooter = 0x7f080215;
        public static int tvMineTitle = 0x7f080216;
        public static int tvMineWallpaperValue = 0x7f080217;
        public static int tvMiniSub = 0x7f080218;
        public static int tvMiniTitle = 0x7f080219;
        public static int tvNickname = 0x7f08021a;
        public static int tvNoLyrics = 0x7f08021b;
        public static int tvNowArtist = 0x7f08021c;
        public static int tvNowCur = 0x7f08021d;
        public static int tvNowDur = 0x7f08021e;
        public static int tvNowQuality = 0x7f08021f;
        public static int tvNowTitle = 0x7f080220;
        public static int tvQuality = 0x7f080221;
        public static int tvQualityValue = 0x7f080222;
        public static int tvSleep = 0x7f080223;
        public static int tvStatus = 0x7f080224;
        public static int tvSub = 0x7f080225;
        public static int tvTitle = 0x7f080226;
        public static int tvVersion = 0x7f080227;
        public static int tvWaiting = 0x7f080228;
        public static int tvWallpaperHint = 0x7f080229;
        public static int tvWallpaperTitle = 0x7f08022a;
        public static int tvWallpaperValue = 0x7f08022b;
        public static int vWallScrim = 0x7f080231;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;
        public static int dialog_mine_styles = 0x7f0b002d;
        public static int dialog_wallpaper = 0x7f0b002e;
        public static int item_cache = 0x7f0b0031;
        public static int item_song = 0x7f0b0032;
        public static int page_cache = 0x7f0b007e;
        public static int page_listen = 0x7f0b007f;
        public static int page_login = 0x7f0b0080;
        public static int page_mine = 0x7f0b0081;
        public static int page_now_playing = 0x7f0b0082;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class raw {
        public static int evvator_ca = 0x7f0f0000;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        public static int connect_failed = 0x7f100030;
        public static int empty_cache = 0x7f100033;
        public static int empty_favorites = 0x7f100034;
        public static int empty_list = 0x7f100035;
        public static int member_expired = 0x7f10008d;
        public static int no_permission = 0x7f1000cc;
        public static int pc_offline = 0x7f1000d2;
        public static int realtime = 0x7f1000d3;
        public static int scan = 0x7f1000d4;
        public static int scan_prompt = 0x7f1000d5;
        public static int session_expired = 0x7f1000da;
        public static int status_disconnected = 0x7f1000de;
        public static int svip_flagship = 0x7f1000df;

        private string() {}
    }

    public static final class style {
        public static int ShapeAppearance_CoverCircle = 0x7f110155;
        public static int Theme_EvvaTorAI = 0x7f11027a;

        private style() {}
    }

    public static final class xml {
        public static int update_file_paths = 0x7f130000;

        private xml() {}
    }
}
