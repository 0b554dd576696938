/*
 * Holds the app's shared settings as static fields of Config and builds the navigation drawer's
 * contents. The fields are public and static, and many are not final, so any class can read them
 * and many can also be changed at run time. No Config instance is ever created here. The two menu
 * builders fill a SimpleMenu from lists of NavItem objects. Each NavItem pairs a title with the
 * fragment class to show, a type string and an argument array, and each list is added either
 * straight to the menu or under a SimpleSubMenu heading. menuOnline builds the full drawer and
 * menuOffline a smaller one, and both call the callback's configLoaded once every entry is in
 * place.
 */
package com.talderix.hijrahapp;

import android.content.Context;

import com.talderix.hijrahapp.drawer.NavItem;
import com.talderix.hijrahapp.drawer.SimpleMenu;
import com.talderix.hijrahapp.drawer.SimpleSubMenu;
import com.talderix.hijrahapp.providers.about.AboutHijrahApp;
import com.talderix.hijrahapp.providers.amalharian.AmalHarianFragment;
import com.talderix.hijrahapp.providers.beatifulquran.BookmarkFragment;
import com.talderix.hijrahapp.providers.beatifulquran.JuzFragment;
import com.talderix.hijrahapp.providers.beatifulquran.SuraFragment;
import com.talderix.hijrahapp.providers.dzikir.DzikirViewerFragment;
import com.talderix.hijrahapp.providers.fav.ui.FavFragment;
import com.talderix.hijrahapp.providers.fus.FatwaUlama;
import com.talderix.hijrahapp.providers.hisnulmuslim.HisnulFragment;
import com.talderix.hijrahapp.providers.inbox.MessageListFragment;
import com.talderix.hijrahapp.providers.kuis.fragment.LoginFragment;
import com.talderix.hijrahapp.providers.kuis.fragment.QuisFragment;
import com.talderix.hijrahapp.providers.kuis.helper.Session;
import com.talderix.hijrahapp.providers.maps.MapsFragment;
import com.talderix.hijrahapp.providers.murattal.view.MurattalFragment;
import com.talderix.hijrahapp.providers.ngajikitab.KajianTematik;
import com.talderix.hijrahapp.providers.overview.ui.OverviewFragment;
import com.talderix.hijrahapp.providers.photos.ui.PhotosFragment;
import com.talderix.hijrahapp.providers.alarm.ui.MainFragmentAlarm;
import com.talderix.hijrahapp.providers.qibla.FragmentSholat;
import com.talderix.hijrahapp.providers.videos.ui.VideosFragment;
import com.talderix.hijrahapp.providers.web.WebviewFragment;
import com.talderix.hijrahapp.providers.wordpress.ui.WordpressFragment;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Config {
    /**
     * Static final primitives and strings with constant initialisers, like this one and the flags
     * below, are compile-time constants that Java copies into each class that reads them, so a
     * change here takes effect only once those classes are recompiled too.
     */
    public final static int NUMBER_OF_CATEGORIES_WP = 15;
    public final static boolean AVOID_SEPERATE_ATTACHMENT_REQUESTS = true; // use false, if attachment source is not your own site!
    public final static String NOTIFICATION_ID = "ha253"; //please randomize to differentiate another appsWP
    public final static String NOTIFICATION_IDX= "hat253";
    public final static int NOTIF_ID_FIXED=1001;
    public final static int RSS_ROW_MODE = 1; //0 for LinearLayout - 1 for GridView
    public final static int VIDEOS_ROW_MODE = 1; //0 for LinearLayout - 1 for GridView
    public final static int WP_ROW_MODE = 1; //0 for LinearLayout - 1 for GridView
    public final static boolean WP_CHIPS = true;

    public final static boolean WP_ATTACHMENTS_BUTTON = false;
    public static final boolean OPEN_INLINE_EXTERNAL = false; // whether open full external url inline or external browser
    public static final boolean OPEN_EXPLICIT_EXTERNAL = true; // whether open explicit external url inline or external browser
    /**
     * Unlike the neighbouring flags this one is not final, so it can be switched at run time and
     * is not copied into other classes as a constant.
     */
    public static boolean LIGHT_TOOLBAR_THEME = true; // sets drawer/main toolbar theme to white/black

    public static final boolean HIDING_TOOLBAR = true; // whether hide or show main toolbar when scrolling

    public static final boolean HIDE_DRAWER = false; // remove drawer if only one menu item left

    public static final boolean DRAWER_OPEN_START = false; // whether drawer open on each start

    public static final boolean FORCE_HIDE_NAVIGATION = true; // to hide action navigation bar below or no bar

    public static final boolean TABLET_LAYOUT = true;// enables tablet layout for certain fragments

    public static final boolean WEBVIEW_GEOLOCATION = false; // enable webview geolocation,show dialog and get cookie

    public static final String BERANDA_BASEURL = "portal.example";

    /**
     * Not final, so other code may replace this base address at run time, and readers get whatever
     * value was set last.
     */
    public static String API_BASEURL = "https://public-api.wordpress.com/rest/v1.1/sites/";

    public static final boolean EDITABLE_VIEWMODE = false;

    /**
     * Has no initialiser, so it starts as false until some code sets it.
     */
    public static boolean IS_PROXY;




    /**
     * Entries are pieces of addresses and scheme prefixes such as mailto: and tel:. The trailing
     * comma after the last one is allowed by Java and adds no empty element.
     */
    public static final String[] OPEN_OUTSIDE_WEBVIEW = {"docs.google.com/forms",
            "chat.whatsapp.com/",
            "market://","play.google.com",
            "plus.google.com",
            "mailto:",
            "tel:","vid:","geo:","whatsapp:","sms:","intent://",

    };

    /**
     * An empty array rather than null, so it can be looped over without a null check and yields no
     * elements.
     */
    public static final String[] OPEN_ALL_OUTSIDE_EXCEPT = {};
    /**
     * Starts null, so any read before some code assigns a context gets null.
     */
    public static Context appContext = null;
    public static int QURANPAGING = 0;
    public static boolean FIREBASE_ANALYTICS = true;

    /**
     * The mutable flags and counters from here on start with the values shown and keep whatever
     * other code last set, since nothing in this class resets them.
     */
    public static boolean isNewuser = false;

    public static String SUPERADMIN = "[superadmin@example.com]";
    public static boolean playattachments = false;
    public static int BERANDA = 0;
    public static int WORDPRESSTYPE = 0; // 0 : wordpress; 1: next.js

    public static boolean MODEMALAM = false;
    public static int TEMA = 3;
    public static boolean isPria = true; // buat chatting
    public static boolean ischatting = false;
    public static boolean isFTAlarm = true;
    public static boolean isKonsultasi = false;
    public static int homevid = 30;

    public static int buildModel = 0; // 0 : IPA; 1: IPAF; 2: IPAMOSQUE; 3: FUSNEW; ; 7:dev;

    public static String IPAF ="IPAF";
    public static String IPAMOSQUE = "IPAMOSQUE";
        public static String IPA ="IPA";
    public static String JUDULKAJIAN = "audio";

    public static int U_M_DARI1 = 0;
    public static int U_M_DARI2 = 0;

    public static int U_M_SAMPAI1 = 113;
    public static int U_M_SAMPAI2 = 5;

    public static String EBOOK_CATEGORY = "Semua,Aqidah,Fiqih";
    public static String IS_CHATTING_ON = "chatting9";
    public static String SHARED_LINK = "https://portal.example/wp-content/uploads/2023/01/shareha.jpg";
    public static String ytthumbnailf = "https://i.ytimg.com/vi/";
    public static String ytthumbnaile = "/oar2.jpg";
    public static String ytthumbnaile2 = "/hqdefault.jpg";

    public static String ytdownloader = "https://ripyoutube.com/watch?v=";
    public static boolean isWaktushalat= false;
    public static boolean PrayTimeFromMainActivity = false;
    public static boolean isEbook = false;

    public static boolean isAudiokajian = false;
    public static boolean isNavbarShalatChange = false;
    public static int K_SUBUH = 0;
    public static int K_ZUHUR = 1;
    public static int K_ASHAR = 0;
    public static int K_MAGHRIB = 0;
    public static int K_ISYA = 0;
    public static int person1 = 4321;
    public static int person2 = 5432;

    public static boolean isTafsir = false;


    public static int HASIL_PENCARIAN = 0;

    /**
     * Left null here, and it holds an instance only after other code assigns one.
     */
    public static FirebaseAuth mAuth;

    public static boolean isSettingProfile = false;
    public static boolean isWakafVisible = false;
    public static String TransCribe = "";
    public static int PesanAI = 0;
    public static int quranAiError = 3;
    public static boolean modehafal = false;
    public static int ayatQuranAI = 0;
    public static int modequran = 1;
    public static String beras1 ="0";
    public static String beras2 ="0";
    public static String beras3 ="0";
    public static boolean quranAi;
    public static boolean resumeRmsdb = false;
    /**
     * These lists are created empty when the class loads, so they start empty rather than null.
     * Being static and not final, they keep their contents for the life of the process and can
     * also be replaced outright.
     */
    public static ArrayList<String> urlVideoShorts = new ArrayList<>();
    public static ArrayList<Date> urlDateShorts = new ArrayList<>();
    public static ArrayList<String> urlTitleShorts = new ArrayList<>();
    public static ArrayList<String> listQari = new ArrayList<>();
    public static List<String> listServer = new ArrayList<>();
    public static ArrayList<String> listSurah = new ArrayList<>();
    public static int posisimurattal1 = 1;
    public static int posisimurattal2 = 1;
    public static boolean isShorts = false;
    public static boolean isSuperAdmin = false;
    public static boolean isDzikirMinimal = false;
    public static int tipeFragment = 0;

    public static String threadIdPesan = "";
    // for online menu structure
    public static void menuOnline(SimpleMenu menu, ConfigParser.CallBack callBack) {

        {
        // Each top-level entry is built by filling a list of NavItem objects and handing it to
        // menu.add with a title and an icon, in the order written here. NavItem takes a title, the
        // fragment class to open, a type string and a String array, and entries with nothing to
        // pass use one empty string.
        List<NavItem> items = new ArrayList<>();
        // The home entry opens WordpressFragment with BERANDA_BASEURL as its only argument, the
        // same base later paired with category names in the gallery entries.
        items.add(new NavItem("Beranda", WordpressFragment.class, "wordpress", new String[]{BERANDA_BASEURL}));

            menu.add( "Beranda", R.drawable.ic_action_home, items);
        // The Quran section keeps its own list variable, so items still refers to the home list
        // until it is reassigned below.
        List<NavItem> subMenu = new ArrayList<>();

            subMenu.add(new NavItem("Surah", SuraFragment.class, "surah", new String[]{""}));
            subMenu.add(new NavItem("Juz", JuzFragment.class, "juz", new String[]{""}));
            subMenu.add(new NavItem("Bookmark", BookmarkFragment.class, "bookmark", new String[]{""}));
            // OverviewFragment is reused by many entries and only the argument differs: a bundled
            // name ending in .json here, and a remote address in the audio, radio, TV and article
            // entries.
            subMenu.add(new NavItem("Lainnya", OverviewFragment.class, "overview", new String[]{"quranopsi.json"}));
            menu.add("Alquran", R.drawable.ic_navbar_quran, subMenu);

        // A new list is created before each entry, so a list already handed to menu.add is never
        // appended to afterwards.
        items = new ArrayList<>();
            // Session.isLogin() is checked only while the menu is being built. If it is false the
            // entry opens LoginFragment instead of QuisFragment, and that choice stays fixed until
            // this method runs again. The support and chatting entries below follow the same rule.
            items.add(new NavItem("kuis", Session.isLogin() ? QuisFragment.class: LoginFragment.class, "quiz", new String[]{""}));
            menu.add("Kuis Muslim+", R.drawable.ic_action_kuis, items);

            items = new ArrayList<>();
            items.add(new NavItem("Amal Harian", AmalHarianFragment.class, "amalharian", new String[]{""}));
            menu.add("Amal Harian", R.drawable.ic_action_amalan, items);


            items = new ArrayList<>();
            items.add(new NavItem("shalat", FragmentSholat.class, "shalat", new String[]{""}));
            items.add(new NavItem("Alarm", MainFragmentAlarm.class, "alarm", new String[]{""}));
            menu.add("Waktu Shalat & Qiblat", R.drawable.ic_action_clock, items);

            items = new ArrayList<>();
            // The online Arabic entry passes arabic.json, while menuOffline passes arabic2.json to
            // the same fragment and type.
            items.add(new NavItem("Bahasa Arab", OverviewFragment.class, "overview", new String[]{"arabic.json"}));
            menu.add("Bahasa Arab", R.drawable.ic_action_translate, items);

            items = new ArrayList<>();
            items.add(new NavItem("Hisnul Muslim", HisnulFragment.class, "hisnulmuslim", new String[]{""}));
            menu.add( "Hisnul Muslim", R.drawable.ic_navbar_book, items);



            items = new ArrayList<>();
            items.add(new NavItem("Tim Support", Session.isLogin() ? MessageListFragment.class: LoginFragment.class, "inbox", new String[]{""}));
            // Only this entry uses the four-argument add, which passes a custom layout resource
            // along with the title, icon and items.
            menu.add("Tim Support", R.drawable.ic_action_mail, items, R.layout.custom_menu_badge);


          // At most one chatting entry is added. With ischatting true, isPria picks the page: true
          // adds the first entry and false the second. With ischatting false, its starting value,
          // neither branch runs and the drawer has no chatting entry. For example, isPria false
          // and ischatting true fails the first test and adds the second entry.
          if(isPria&&ischatting) {
             items = new ArrayList<>();
           items.add(new NavItem("Chatting", Session.isLogin() ? WebviewFragment.class: LoginFragment.class, "webview", new String[]{"https://content.example/chat-ikhwan.html"}));
         menu.add("Chatting", R.drawable.ic_navbar_chat, items);
          } else if(ischatting){
              items = new ArrayList<>();
              items.add(new NavItem("Chatting (Akhwat)", Session.isLogin() ? WebviewFragment.class: LoginFragment.class, "webview", new String[]{"https://content.example/chat-akhwat.html"}));
              menu.add("Chatting (Akhwat)", R.drawable.ic_navbar_chat, items);
          }

            // A SimpleSubMenu is given the menu and a heading, and its entries are added through
            // the sub-menu rather than through menu.add. The variable is reassigned at each later
            // heading, and the earlier object is not referenced again in this method.
            SimpleSubMenu simpleSubMenu = new SimpleSubMenu(menu, "Audio / Video");


            items = new ArrayList<>();
            items.add(new NavItem("Tematik", KajianTematik.class, "ngajikitab", new String[]{""}));
            items.add(new NavItem("Kajian Kitab", OverviewFragment.class, "overview", new String[]{"https://content.example/dataaudiokajian/audiokajianopsi"}));
            simpleSubMenu.add("Audio Kajian", R.drawable.ic_action_ngajikitab, items);

            // Murattal and radio use their own list variables instead of reusing items, which has
            // the same effect of one new list per entry.
            List<NavItem> murattalItems = new ArrayList<>();
            murattalItems.add(new NavItem("Murratal Quran", MurattalFragment.class, "murattal", new String[]{""}));
            simpleSubMenu.add("Murratal Quran", R.drawable.ic_action_quran, murattalItems);

            List<NavItem> radioItems = new ArrayList<>();
            radioItems.add(new NavItem("Radio Steaming", OverviewFragment.class, "overview", new String[]{"https://content.example/radio/radio_links_updated"}));
            simpleSubMenu.add("Radio Streaming", R.drawable.ic_navbar_radio, radioItems);

            items = new ArrayList<>();
            items.add(new NavItem("TV Streaming", OverviewFragment.class, "overview", new String[]{"https://content.example/tv/tv_links_updated"}));
            simpleSubMenu.add("TV Streaming", R.drawable.ic_navbar_live, items);


        //////////////  Channel
            items = new ArrayList<>();
            // Unlike the other entries, this one passes three strings to VideosFragment: an
            // address, the word channel and an identifier.
            items.add(new NavItem("Home", VideosFragment.class, "youtube2", new String[]{"https://content.example/ytapi3/homevid", "channel", "UCX-4mrOc5r691SzDhHtkOgw"}));
            items.add(new NavItem("Channel", OverviewFragment.class, "overview", new String[]{"https://content.example/ytapi4/channel"}));
            items.add(new NavItem("Playlist", OverviewFragment.class, "overview", new String[]{"https://content.example/ytapi4/playlist"}));

        // The video entries join the same sub-menu object that already holds the audio, murattal,
        // radio and TV entries, because the variable has not been reassigned since then.
        simpleSubMenu.add("Hijrah Tube", R.drawable.ic_shortcut_hijrahtube, items);

        //////////////  Maktabah
        simpleSubMenu = new SimpleSubMenu(menu, "Maktabah");
        items = new ArrayList<>();
        // The four dzikir entries differ only in the single word passed to DzikirViewerFragment,
        // which matches each entry's title.
        items.add(new NavItem("Dzikir Pagi", DzikirViewerFragment.class, "zikir", new String[]{"pagi"}));
        simpleSubMenu.add("Dzikir Pagi", R.drawable.ic_action_pagi, items);
        items = new ArrayList<>();
        items.add(new NavItem("Dzikir Petang", DzikirViewerFragment.class, "zikir", new String[]{"petang"}));
        simpleSubMenu.add("Dzikir Petang", R.drawable.ic_action_malam, items);
        items = new ArrayList<>();
        items.add(new NavItem("Dzikir Sebelum tidur", DzikirViewerFragment.class, "zikir", new String[]{"tidur"}));
        simpleSubMenu.add("Dzikir Sebelum tidur", R.drawable.ic_bedroom, items);
        items = new ArrayList<>();
        items.add(new NavItem("Dzikir Setelah Shalat", DzikirViewerFragment.class, "zikir", new String[]{"shalat"}));
        simpleSubMenu.add("Dzikir Setelah Shalat", R.drawable.ic_action_dzikirshalat, items);
        items = new ArrayList<>();
        // All four items go into one list, so the Fatwa Ulama entry carries four NavItems that are
        // told apart by their argument.
        items.add(new NavItem("Syaikh Albani", FatwaUlama.class, "fatwaulama", new String[]{"albani"}));
        items.add(new NavItem("Syaikh Binbaaz", FatwaUlama.class, "fatwaulama", new String[]{"binbaaz"}));
        items.add(new NavItem("Syaikh Utsaimin", FatwaUlama.class, "fatwaulama", new String[]{"utsaimin"}));
        items.add(new NavItem("Ensiklopedia Wanita", FatwaUlama.class, "fatwaulama", new String[]{"wanita"}));
        simpleSubMenu.add("Fatwa Ulama", R.drawable.ic_action_kitab, items);

        items = new ArrayList<>();
        items.add(new NavItem("Waris & Zakat", OverviewFragment.class, "overview", new String[]{"waris.json"}));
        simpleSubMenu.add("Waris & Zakat", R.drawable.ic_navbar_waris, items);

        items = new ArrayList<>();
        items.add(new NavItem("Baca Artikel", OverviewFragment.class, "overview", new String[]{"https://content.example/artikel/wordpress_links_updated"}));
        simpleSubMenu.add("Baca Artikel", R.drawable.ic_navbar_baca, items);
        items = new ArrayList<>();
        // The saved-items entry uses the type custom and a two-element array, an empty first
        // string and fav. menuOffline builds the same entry with an empty type and a single empty
        // string.
        items.add(new NavItem("save", FavFragment.class, "custom", new String[]{"", "fav"}));
        simpleSubMenu.add("Item tersimpan", R.drawable.ic_navbar_save, items);

        items = new ArrayList<>();
        items.add(new NavItem("Ebook", PhotosFragment.class, "ebook", new String[]{""}));
        simpleSubMenu.add("Baca/Download Kitab", R.drawable.ic_action_download, items);

        ////////////// lainnya

            simpleSubMenu = new SimpleSubMenu(menu, "Lainnya");


            items = new ArrayList<>();
            // The maps entry passes the address of a GeoJSON file as its only argument.
            items.add(new NavItem("Majelis Ilmu & Sekolah", MapsFragment.class, "maps", new String[]{"https://content.example/apimap.geojson"}));
            simpleSubMenu.add("Majelis Ilmu & Sekolah", R.drawable.ic_gps, items);


            items = new ArrayList<>();
            items.add(new NavItem("Wallpaper", PhotosFragment.class, "wallpaper", new String[]{"wallpapers.example"}));
            // Each gallery item after the first uses PhotosFragment with the wordpress_images type
            // and a two-element array of BERANDA_BASEURL and a category name. A category may
            // contain a space, as komik muslim does.
            items.add(new NavItem("Renungan", PhotosFragment.class, "wordpress_images", new String[]{BERANDA_BASEURL, "renungan"}));
            items.add(new NavItem("Aqidah", PhotosFragment.class, "wordpress_images", new String[]{BERANDA_BASEURL, "aqidah"}));
            items.add(new NavItem("Mufradat", PhotosFragment.class, "wordpress_images", new String[]{BERANDA_BASEURL, "mufradat"}));
            items.add(new NavItem("Adab", PhotosFragment.class, "wordpress_images", new String[]{BERANDA_BASEURL, "adab"}));
            items.add(new NavItem("Komik Muslim", PhotosFragment.class, "wordpress_images", new String[]{BERANDA_BASEURL, "komik muslim"}));
            simpleSubMenu.add("Galeri", R.drawable.ic_action_wallpaper, items);


            items = new ArrayList<>();
            // The three information entries share AboutHijrahApp and are told apart only by their
            // type string and argument.
            items.add(new NavItem("Tentang Kami", AboutHijrahApp.class, "about", new String[]{"default"}));
            simpleSubMenu.add("Tentang Kami", R.drawable.ic_action_about, items);

            items = new ArrayList<>();
            items.add(new NavItem("Privasi", AboutHijrahApp.class, "privasi", new String[]{"privacy"}));
            simpleSubMenu.add("Kebijakan Privasi", R.drawable.ic_action_lock, items);

            items = new ArrayList<>();
            items.add(new NavItem("Daftar Pustaka", AboutHijrahApp.class, "dapus", new String[]{"references"}));
            simpleSubMenu.add("Daftar Pustaka", R.drawable.ic_action_dapus, items);

            items = new ArrayList<>();
            // SettingsFragment has no import, so it resolves from this class's own package. Its
            // type string is empty.
            items.add(new NavItem("Pengaturan", SettingsFragment.class, "", new String[]{""}));
            simpleSubMenu.add("Pengaturan", R.drawable.ic_settings, items);


        // The callback runs last, after every entry has been added, so whatever it triggers sees
        // the finished menu. The argument is false here, as in menuOffline.
        callBack.configLoaded(false);
    }
    }




    // for offline menu structure
    static void menuOffline(SimpleMenu menu, ConfigParser.CallBack callBack) {
        // Builds the same kind of drawer from fewer entries. No home, quiz, support, chatting,
        // audio, video, map, gallery, e-book or article entries are added, and some of the
        // remaining entries take different arguments from menuOnline. It is package-private,
        // unlike menuOnline, so only classes in this package can call it.
        List<NavItem> items = new ArrayList<>();
        items.add(new NavItem("Surah", SuraFragment.class, "surah", new String[]{""}));
        items.add(new NavItem("Juz", JuzFragment.class, "juz", new String[]{""}));
        items.add(new NavItem("Bookmark", BookmarkFragment.class, "bookmark", new String[]{""}));
        items.add(new NavItem("Lainnya", OverviewFragment.class, "overview", new String[]{"quranopsi.json"}));
        // Here the Quran items form the first top-level entry, since the home entry that comes
        // before them in menuOnline is absent.
        menu.add("Alquran", R.drawable.ic_navbar_quran, items);


        List<NavItem> amalHarianItems = new ArrayList<>();
        amalHarianItems.add(new NavItem("Amal Harian", AmalHarianFragment.class, "amalharian", new String[]{""}));
        menu.add("Amal Harian", R.drawable.ic_action_amalan, amalHarianItems);

        items = new ArrayList<>();
            items.add(new NavItem("shalat", FragmentSholat.class, "shalat", new String[]{""}));
            items.add(new NavItem("Alarm", MainFragmentAlarm.class, "alarm", new String[]{""}));
            menu.add("Waktu Shalat & Qiblat", R.drawable.ic_action_clock, items);

            items = new ArrayList<>();
            // Uses the same fragment and type as the online Arabic entry, but with arabic2.json
            // and the item title Arabic.
            items.add(new NavItem("Arabic", OverviewFragment.class, "overview", new String[]{"arabic2.json"}));
            menu.add("Bahasa Arab", R.drawable.ic_action_translate, items);

            items = new ArrayList<>();
            items.add(new NavItem("Hisnul Muslim", HisnulFragment.class, "hisnulmuslim", new String[]{""}));
            menu.add( "Hisnul Muslim", R.drawable.ic_navbar_book, items);


            // The Maktabah heading is held in subMenu here rather than simpleSubMenu, and it
            // receives the dzikir, fatwa, waris and saved-items entries.
            SimpleSubMenu subMenu = new SimpleSubMenu(menu, "Maktabah");
            items = new ArrayList<>();
            items.add(new NavItem("Dzikir Pagi", DzikirViewerFragment.class, "zikir", new String[]{"pagi"}));
            subMenu.add("Dzikir Pagi", R.drawable.ic_action_pagi, items);
            items = new ArrayList<>();
            items.add(new NavItem("Dzikir Petang", DzikirViewerFragment.class, "zikir", new String[]{"petang"}));
            subMenu.add("Dzikir Petang", R.drawable.ic_action_malam, items);
            items = new ArrayList<>();
            items.add(new NavItem("Dzikir Sebelum tidur", DzikirViewerFragment.class, "zikir", new String[]{"tidur"}));
            subMenu.add("Dzikir Sebelum tidur", R.drawable.ic_bedroom, items);
            items = new ArrayList<>();
            items.add(new NavItem("Dzikir Setelah Shalat", DzikirViewerFragment.class, "zikir", new String[]{"shalat"}));
            subMenu.add("Dzikir Setelah Shalat", R.drawable.ic_action_dzikirshalat, items);
        items = new ArrayList<>();
        items.add(new NavItem("Syaikh Albani", FatwaUlama.class, "fatwaulama", new String[]{"albani"}));
        items.add(new NavItem("Syaikh Binbaaz", FatwaUlama.class, "fatwaulama", new String[]{"binbaaz"}));
        items.add(new NavItem("Syaikh Utsaimin", FatwaUlama.class, "fatwaulama", new String[]{"utsaimin"}));
        items.add(new NavItem("Ensiklopedia Wanita", FatwaUlama.class, "fatwaulama", new String[]{"wanita"}));
        subMenu.add("Fatwa Ulama", R.drawable.ic_action_kitab, items);
        items = new ArrayList<>();
            items.add(new NavItem("Waris & Zakat", OverviewFragment.class, "overview", new String[]{"waris.json"}));
            subMenu.add("Waris & Zakat", R.drawable.ic_navbar_waris, items);
        items = new ArrayList<>();
        // The saved-items entry has an empty type and one empty string, unlike the custom type and
        // fav argument used in menuOnline.
        items.add(new NavItem("save", FavFragment.class, "", new String[]{""}));
        subMenu.add("Item tersimpan", R.drawable.ic_navbar_save, items);


            // Reassigning subMenu starts the last heading, and its four entries match the last
            // four entries of menuOnline one for one.
            subMenu = new SimpleSubMenu(menu, "Lainnya");
            // urlfaq holds the same single default argument that menuOnline writes inline for this
            // entry.
            String[] urlfaq = new String[]{"default"};
            items = new ArrayList<>();
            items.add(new NavItem("Tentang Kami", AboutHijrahApp.class, "about", urlfaq));
            subMenu.add("Tentang Kami", R.drawable.ic_action_about, items);
            items = new ArrayList<>();
            items.add(new NavItem("Privasi", AboutHijrahApp.class, "privasi", new String[]{"privacy"}));
            subMenu.add("Kebijakan Privasi", R.drawable.ic_action_lock, items);
            items = new ArrayList<>();
            items.add(new NavItem("Daftar Pustaka", AboutHijrahApp.class, "dapus", new String[]{"references"}));
            subMenu.add("Daftar Pustaka", R.drawable.ic_action_dapus, items);
            items = new ArrayList<>();
            items.add(new NavItem("Pengaturan", SettingsFragment.class, "", new String[]{""}));
            subMenu.add("Pengaturan", R.drawable.ic_settings, items);

        // Called only after the last entry is added, with false as in menuOnline, so the callback
        // sees the complete offline menu.
        callBack.configLoaded(false);
    }


}
