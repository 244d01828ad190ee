package com.ixnetro.cassino;

public final class R {

    public static final class color {
        public static int black = 2131034145;
        public static int blue = 2131034146;
        public static int cyan = 2131034175;
        public static int dark_green = 2131034176;
        public static int green = 2131034223;
        public static int purple_200 = 2131034702;
        public static int purple_500 = 2131034703;
        public static int purple_700 = 2131034704;
        public static int stats_even = 2131034712;
        public static int stats_header = 2131034713;
        public static int stats_odd = 2131034714;
        public static int teal_200 = 2131034721;
        public static int teal_700 = 2131034722;
        public static int tie = 2131034726;
        public static int white = 2131034729;
        public static int yellow = 2131034730;

        private color() {
        }
    }

    public static final class dimen {
        public static int activity_horizontal_margin = 2131099730;
        public static int activity_main_image_size = 2131099731;
        public static int activity_vertical_margin = 2131099732;
        public static int buttonBarTextSize = 2131099736;
        public static int coin_image_size = 2131099741;
        public static int coin_textSize_doubleDigit = 2131099742;
        public static int coin_textSize_singleDigit = 2131099743;
        public static int coin_textSize_tripleDigit = 2131099744;
        public static int daily5DiffWidth = 2131099752;
        public static int daily5ItemTextSize = 2131099753;
        public static int editTextNameSize = 2131099806;
        public static int facebook_invite_button_text_size = 2131099807;
        public static int gameScorePlayerTextSize = 2131099811;
        public static int gameScorePointsTextSize = 2131099812;
        public static int gameScoreWinsTextSize = 2131099813;
        public static int head2head_topTextSize = 2131099814;
        public static int inGameScoreTextSize = 2131099822;
        public static int lastHandTextSize = 2131099826;
        public static int mainButtonMarginTop = 2131099983;
        public static int mainButtonTextSize = 2131099984;
        public static int mainMoreButtonMarginTop = 2131099985;
        public static int on_pause_resume_toast_text_size = 2131100233;
        public static int privacyButtonTextSize = 2131100234;
        public static int statsDiffWidth = 2131100235;
        public static int statsItemHeight = 2131100236;
        public static int statsItemTextSize = 2131100237;
        public static int statsNameWidth = 2131100238;
        public static int statsRankWidth = 2131100239;
        public static int statsWonLostWidth = 2131100240;
        public static int sweepTextSize = 2131100241;
        public static int top100 = 2131100263;
        public static int usernameTextSize = 2131100264;
        public static int username_login_question = 2131100265;
        public static int username_login_question_enter = 2131100266;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int b1fh = 2131165274;
        public static int b1fv = 2131165275;
        public static int b1pb = 2131165276;
        public static int b1pl = 2131165277;
        public static int b1pr = 2131165278;
        public static int b1pt = 2131165279;
        public static int b2fh = 2131165280;
        public static int b2fv = 2131165281;
        public static int b2pb = 2131165282;
        public static int b2pl = 2131165283;
        public static int b2pr = 2131165284;
        public static int b2pt = 2131165285;
        public static int big_casino = 2131165286;
        public static int buck = 2131165295;
        public static int card1c = 2131165296;
        public static int card1c_80 = 2131165297;
        public static int card1c_87 = 2131165298;
        public static int card1c_90 = 2131165299;
        public static int card1d = 2131165300;
        public static int card1h = 2131165301;
        public static int card1s = 2131165302;
        public static int card2c = 2131165303;
        public static int card2d = 2131165304;
        public static int card2h = 2131165305;
        public static int card2s = 2131165306;
        public static int card3c = 2131165307;
        public static int card3d = 2131165308;
        public static int card3h = 2131165309;
        public static int card3s = 2131165310;
        public static int card4c = 2131165311;
        public static int card4d = 2131165312;
        public static int card4h = 2131165313;
        public static int card4s = 2131165314;
        public static int card5c = 2131165315;
        public static int card5d = 2131165316;
        public static int card5h = 2131165317;
        public static int card5s = 2131165318;
        public static int card6c = 2131165319;
        public static int card6d = 2131165320;
        public static int card6h = 2131165321;
        public static int card6s = 2131165322;
        public static int card7c = 2131165323;
        public static int card7d = 2131165324;
        public static int card7h = 2131165325;
        public static int card7s = 2131165326;
        public static int card8c = 2131165327;
        public static int card8d = 2131165328;
        public static int card8h = 2131165329;
        public static int card8s = 2131165330;
        public static int card9c = 2131165331;
        public static int card9d = 2131165332;
        public static int card9h = 2131165333;
        public static int card9s = 2131165334;
        public static int cardjb = 2131165335;
        public static int cardjc = 2131165336;
        public static int cardjd = 2131165337;
        public static int cardjh = 2131165338;
        public static int cardjr = 2131165339;
        public static int cardjs = 2131165340;
        public static int cardkc = 2131165341;
        public static int cardkd = 2131165342;
        public static int cardkh = 2131165343;
        public static int cardks = 2131165344;
        public static int cardqc = 2131165345;
        public static int cardqd = 2131165346;
        public static int cardqh = 2131165347;
        public static int cardqs = 2131165348;
        public static int cardtc = 2131165349;
        public static int cardtd = 2131165350;
        public static int cardth = 2131165351;
        public static int cardts = 2131165352;
        public static int cash_coin = 2131165353;
        public static int cassino_large = 2131165354;
        public static int cassino_small = 2131165355;
        public static int cell_shape = 2131165356;
        public static int coin = 2131165357;
        public static int ic_launcher_background = 2131165386;
        public static int ic_launcher_foreground = 2131165387;
        public static int username_background = 2131165440;
        public static int zcoin_96 = 2131165441;
        public static int zcoin_96_transparent = 2131165442;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_settings = 2131230784;
        public static int activity_head2_head = 2131230788;
        public static int activity_store_view = 2131230789;
        public static int activity_username = 2131230790;
        public static int activity_username_dialog = 2131230791;
        public static int activity_username_dialog_image = 2131230792;
        public static int activity_username_enter = 2131230793;
        public static int activity_username_hint = 2131230794;
        public static int activity_username_hint_enter = 2131230795;
        public static int activity_username_label = 2131230796;
        public static int activity_username_loading = 2131230797;
        public static int activity_username_ok = 2131230798;
        public static int activity_username_splash = 2131230799;
        public static int activity_username_what_is_this = 2131230800;
        public static int animation_speed = 2131230810;
        public static int animation_speed_1x = 2131230811;
        public static int animation_speed_2x = 2131230812;
        public static int animation_speed_3x = 2131230813;
        public static int announceFrame = 2131230814;
        public static int announceOk = 2131230815;
        public static int announceWebView = 2131230816;
        public static int bottom_half = 2131230830;
        public static int build_button = 2131230837;
        public static int build_button2 = 2131230838;
        public static int button_bar = 2131230840;
        public static int capture_button = 2131230842;
        public static int changeReclaim = 2131230848;
        public static int changeReclaimButton = 2131230849;
        public static int changeReclaimCancelButton = 2131230850;
        public static int changeReclaimDialog = 2131230851;
        public static int changeReclaimHint = 2131230852;
        public static int changeUsername = 2131230853;
        public static int changeUsernameButton = 2131230854;
        public static int changeUsernameCancelButton = 2131230855;
        public static int changeUsernameDialog = 2131230856;
        public static int coins_daily = 2131230870;
        public static int coins_extra = 2131230871;
        public static int coins_next = 2131230872;
        public static int computer_aces = 2131230875;
        public static int computer_big = 2131230876;
        public static int computer_cards = 2131230877;
        public static int computer_little = 2131230878;
        public static int computer_match = 2131230879;
        public static int computer_spades = 2131230880;
        public static int computer_sweeps = 2131230881;
        public static int computer_total = 2131230882;
        public static int daily5All = 2131230894;
        public static int daily5Date = 2131230895;
        public static int daily5Explain = 2131230896;
        public static int daily5Group = 2131230897;
        public static int daily5Headers = 2131230898;
        public static int daily5List = 2131230899;
        public static int daily5Next = 2131230900;
        public static int daily5Prev = 2131230901;
        public static int daily5Score = 2131230902;
        public static int daily5Start = 2131230903;
        public static int daily5Text = 2131230904;
        public static int daily5Top20 = 2131230905;
        public static int five_logos = 2131230950;
        public static int flashPlayerBox = 2131230952;
        public static int forfeit_dialog_view = 2131230956;
        public static int forfeit_reason = 2131230957;
        public static int gameMatchSpinner = 2131230959;
        public static int game_score_view = 2131230960;
        public static int head2headFriendUsernames = 2131230969;
        public static int head2headFriendsCheckBox = 2131230970;
        public static int head2headFriendsUpdateButton = 2131230971;
        public static int head2headNotifyMeButton = 2131230972;
        public static int head2headOnePerLine = 2131230973;
        public static int head2headPlayNowButton = 2131230974;
        public static int head2head_coins_buy = 2131230975;
        public static int head2head_daily = 2131230976;
        public static int head2head_dailyimg = 2131230977;
        public static int head2head_dailytext = 2131230978;
        public static int head2head_extra = 2131230979;
        public static int head2head_extra_img = 2131230980;
        public static int head2head_extratext = 2131230981;
        public static int head2head_lower = 2131230982;
        public static int head2head_winnings = 2131230983;
        public static int head2head_winningsamt = 2131230984;
        public static int head2head_winningstext = 2131230985;
        public static int helpCassinoLarge = 2131230987;
        public static int helpEmailAddress = 2131230988;
        public static int helpExample = 2131230989;
        public static int helpHowToPlay = 2131230990;
        public static int helpMainMenu = 2131230991;
        public static int helpPrivacy = 2131230992;
        public static int helpSettings = 2131230993;
        public static int helpStats = 2131230994;
        public static int helpTerms = 2131230995;
        public static int helpText = 2131230996;
        public static int howToPlayWebView = 2131231001;
        public static int hthContinueButton = 2131231002;
        public static int imageView1 = 2131231010;
        public static int inGameScore = 2131231011;
        public static int inGameScoreTextView = 2131231012;
        public static int lastOppTurn = 2131231021;
        public static int lastOppTurnBoardCards = 2131231022;
        public static int lastOppTurnCover = 2131231023;
        public static int lastOppTurnHandCard = 2131231024;
        public static int lastOppTurnText = 2131231025;
        public static int logoImage1 = 2131231035;
        public static int logoImage2 = 2131231036;
        public static int logoImage3 = 2131231037;
        public static int logoImage4 = 2131231038;
        public static int logoImage5 = 2131231039;
        public static int mainButtons = 2131231040;
        public static int mainDaily5 = 2131231041;
        public static int mainHead2Head = 2131231042;
        public static int mainMore = 2131231043;
        public static int mainNewGame = 2131231044;
        public static int mainNewMatch = 2131231045;
        public static int mainStore = 2131231046;
        public static int mainStoreNew = 2131231047;
        public static int mainStoreRel = 2131231048;
        public static int mainTopView = 2131231049;
        public static int matchScore = 2131231051;
        public static int mostCards = 2131231080;
        public static int mostSpades = 2131231081;
        public static int newGameButton = 2131231115;
        public static int newMatchButton = 2131231116;
        public static int oppHandView = 2131231125;
        public static int opponent_action = 2131231126;
        public static int play_ad_free = 2131231141;
        public static int play_ad_free_TextView = 2131231142;
        public static int playerHandView = 2131231143;
        public static int reset_ad_free = 2131231151;
        public static int settings_view = 2131231182;
        public static int statsAvg = 2131231211;
        public static int statsButtons = 2131231212;
        public static int statsFor = 2131231213;
        public static int statsHeaders = 2131231214;
        public static int statsHeaders2 = 2131231215;
        public static int statsList = 2131231216;
        public static int statsTitle = 2131231217;
        public static int statsYou = 2131231218;
        public static int store_10_coins = 2131231220;
        public static int store_25_coins = 2131231221;
        public static int store_50_coins = 2131231222;
        public static int store_buy_10_coins = 2131231223;
        public static int store_buy_25_coins = 2131231224;
        public static int store_buy_50_coins = 2131231225;
        public static int store_buy_no_ads = 2131231226;
        public static int store_no_ads = 2131231227;
        public static int store_price_10_coins = 2131231228;
        public static int store_price_25_coins = 2131231229;
        public static int store_price_50_coins = 2131231230;
        public static int store_price_no_ads = 2131231231;
        public static int store_products = 2131231232;
        public static int store_test_cancel = 2131231233;
        public static int store_test_unavailable = 2131231234;
        public static int store_title = 2131231235;
        public static int strategyTipsButton = 2131231236;
        public static int strategyTipsWebView = 2131231237;
        public static int sweepView = 2131231241;
        public static int sweepsBox = 2131231242;
        public static int timePeriodSpinner = 2131231278;
        public static int topPlayers = 2131231285;
        public static int topView = 2131231286;
        public static int totalOrScore = 2131231287;
        public static int trail_button = 2131231289;
        public static int who_wins = 2131231310;
        public static int you_aces = 2131231316;
        public static int you_big = 2131231317;
        public static int you_cards = 2131231318;
        public static int you_little = 2131231319;
        public static int you_match = 2131231320;
        public static int you_spades = 2131231321;
        public static int you_sweeps = 2131231322;
        public static int you_total = 2131231323;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_anim = 2131427356;
        public static int activity_daily5 = 2131427357;
        public static int activity_game_over = 2131427358;
        public static int activity_head2head = 2131427359;
        public static int activity_help = 2131427360;
        public static int activity_how_to_play = 2131427361;
        public static int activity_hth_game_over = 2131427362;
        public static int activity_main = 2131427363;
        public static int activity_settings = 2131427364;
        public static int activity_stats = 2131427365;
        public static int activity_store = 2131427366;
        public static int activity_strategy_tips = 2131427367;
        public static int activity_username = 2131427368;
        public static int announcement = 2131427370;
        public static int daily5_item = 2131427374;
        public static int forfeit_dialog = 2131427390;
        public static int game_score_view = 2131427391;
        public static int stats_item = 2131427447;
        public static int username_dialog = 2131427464;
        public static int username_reclaim_dialog = 2131427465;

        private layout() {
        }
    }

    public static final class menu {
        public static int cassino = 2131492864;
        public static int game_over = 2131492865;
        public static int main = 2131492866;
        public static int menu_match_of_day = 2131492867;
        public static int settings = 2131492868;
        public static int stats = 2131492869;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        public static int zcoin_96 = 2131558402;
        public static int zcoin_96_transparent = 2131558403;

        private mipmap() {
        }
    }

    public static final class string {
        public static int action_settings = 2131755035;
        public static int admobTestDevice = 2131755036;
        public static int admobTestUnitId = 2131755037;
        public static int admobUnitId = 2131755038;
        public static int app_name = 2131755040;
        public static int bad_internet_connection = 2131755042;
        public static int better_internet_connection = 2131755043;
        public static int boardCards = 2131755044;
        public static int cassinoVidImg1 = 2131755047;
        public static int cassinoVidImg2 = 2131755048;
        public static int cassinoVidImg3 = 2131755049;
        public static int fb_app_id = 2131755081;
        public static int hello_world = 2131755082;
        public static int hth_notification_action = 2131755084;
        public static int hth_notification_action_friends = 2131755085;
        public static int hth_notification_expire = 2131755086;
        public static int interstitial1 = 2131755088;
        public static int interstitial2 = 2131755089;
        public static int lastDeal = 2131755091;
        public static int mediated = 2131755137;
        public static int model = 2131755138;
        public static int opponentHand = 2131755188;
        public static int playerHand = 2131755194;
        public static int playerTurn = 2131755195;
        public static int rootUrl = 2131755196;
        public static int rootUrlHttp = 2131755197;
        public static int showOpponentCards = 2131755206;
        public static int title_activity_account = 2131755208;
        public static int title_activity_game_over = 2131755209;
        public static int title_activity_head2head = 2131755210;
        public static int title_activity_how_to_play = 2131755211;
        public static int title_activity_main = 2131755212;
        public static int title_activity_store = 2131755213;

        private string() {
        }
    }

    public static final class style {
        public static int AppBaseTheme = 2131820552;
        public static int AppTheme = 2131820553;
        public static int CassinoTheme = 2131820822;
        public static int Theme_Android = 2131821019;
        public static int buttonInitial = 2131821567;
        public static int buttonPressed = 2131821568;
        public static int windowTitleBackgroundStyle = 2131821569;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951618;
        public static int network_security_config = 2131951621;

        private xml() {
        }
    }

    private R() {
    }
}
