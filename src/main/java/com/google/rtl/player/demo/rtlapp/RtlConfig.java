/*
 * Public static fields that the app reads and assigns from anywhere: service addresses, contact
 * links, contest settings, analytics handles and player flags. The derived addresses are joined
 * once, when the class is first loaded, so assigning BaseUrl later leaves them on the old server
 * and each one would have to be reassigned.
 */
package com.google.rtl.player.demo.rtlapp;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseUser;
import com.nielsen.app.sdk.AppSdk;

/**
 * App-wide settings and shared objects. Every service address derives from one base address, read
 * once from the Java system property "rtl.api", so a run can point the whole app at another server.
 * SplashScreen overwrites some of these with the remote config values.
 */
public class RtlConfig {
    public static String BaseUrl = System.getProperty("rtl.api", "https://api.radio.example/");

    // Content services
    public static String ExtraList = BaseUrl + "extra";
    public static String EventCategoriesService = BaseUrl + "events/categories";
    public static String NewsArticleListBreaking = BaseUrl + "news/breaking";
    public static String MainMenuList = BaseUrl + "menu";
    public static String StreamingChannelList = BaseUrl + "stations";
    /**
     * Addresses ending in "/" are prefixes that take a further path segment after them.
     */
    public static String PodcastProgramsList = BaseUrl + "podcast/programs/";
    public static String PodcastHighlightsList = BaseUrl + "podcast/highlights/";
    public static String NewsArticleList = BaseUrl + "news/categories/";
    public static String RubricheArticleList = BaseUrl + "rubriche/";
    public static String ScheduleService = BaseUrl + "schedule";
    public static String TrafficList = BaseUrl + "traffic";
    public static String GOService = BaseUrl + "news/hourly";
    public static String MediaService = BaseUrl + "media/";
    public static String StationMetadataUrl = BaseUrl + "metadata/";
    public static String vastUrl = BaseUrl + "vast";

    // Community
    public static String TokenService = BaseUrl + "auth/token";
    public static String CommunityDetailService = BaseUrl + "community/me";
    public static String WebSiteUserRegistration = BaseUrl + "register";

    // Contest
    public static String ContestUploadUrl = BaseUrl + "contest/upload";
    public static String ContestTermsUrl = BaseUrl + "contest/terms";
    public static String ContestButtonIconUrl = BaseUrl + "images/contest.png";
    public static boolean ContestButtonEnabled = false;
    public static int ContestEnabledVersion = 5200;
    public static String ContestFileName = "";

    // Bundled assets
    public static String PalinsestoList = "palinsesto.json";
    /**
     * Like PalinsestoList, this has no "://", so CallAPI.execute puts BaseUrl before it and it is
     * fetched from the same server as the services.
     */
    public static String ComeascoltarciList = "comeascoltarci.json";

    // Contact links
    public static String fbUrl = "https://m.me/radio.example";
    public static String whUrl = "";
    /**
     * Dial and SMS URIs for the same number.
     */
    public static String phoneUrl = "tel:02123456";
    public static String smsUrl = "sms:02123456";
    public static String twUrl = "https://twitter.com/radio.example";
    public static String igUrl = "https://instagram.com/radio.example";
    public static String tgUrl = "https://t.me/radio.example";

    // Analytics and ads
    public static String ThronHookDeviceUrl = BaseUrl + "devices/register";
    public static String ThronEmitterUrl = BaseUrl.replaceFirst("^[a-z]+://", "").replaceFirst("/$", "");
    public static String ThronClientId = "rtl";
    public static String ThronContactId = "";
    public static String ThronDeviceId = "";
    public static Thron ThronAnalytics;
    public static AppSdk nielsenAppSdk;
    public static boolean nielsenHomeTraced = false;
    /**
     * Null until assigned; Utils drops each Firebase event while it is null instead of failing.
     */
    public static FirebaseAnalytics firebaseAnalytics;
    public static FirebaseUser firebaseUser;
    public static String youTubeApiKey = "";
    public static String skinUnitId = "/radio/player_skin";

    // Player and car
    public static String notificationChannelId = "RTL1025";
    public static String carplayLabels = "Dirette|Podcast";
    public static int MetadataDelay = 1000;
    public static boolean IsSongChangeNotified = true;
    public static boolean isCarConnected = false;
}
